/*
 * Builds new jME vectors from JOML and Minecraft vectors, narrowing Vec3's doubles to float.
 */
package cn.tallenia.spark_core.physics

import net.minecraft.world.phys.Vec3

/** Converts to Bullet's (jME) vector. */
fun org.joml.Vector3f.toBVector3f(): com.jme3.math.Vector3f = com.jme3.math.Vector3f(x, y, z)

fun Vec3.toBVector3f(): com.jme3.math.Vector3f = com.jme3.math.Vector3f(x.toFloat(), y.toFloat(), z.toFloat())
