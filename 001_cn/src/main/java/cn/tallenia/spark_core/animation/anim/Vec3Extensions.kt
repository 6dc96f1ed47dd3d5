/*
 * Exposes a zero Vec3; the getter builds a new instance on every read.
 */
package cn.tallenia.spark_core.animation.anim

import net.minecraft.world.phys.Vec3

val ZERO: Vec3 get() = Vec3(0.0, 0.0, 0.0)
