/*
 * Keeps Minecraft Vec3 snapshots of the joint and effector before and after solving, plus the
 * processed target and pole target.
 */
package cn.tallenia.spark_core.animation.ik.virtual

import net.minecraft.world.phys.Vec3

data class VirtualIkTrace(
    val base: Vec3,
    val jointBefore: Vec3,
    val effectorBefore: Vec3,
    val processedTarget: Vec3,
    val jointAfterSolve: Vec3,
    val effectorAfterSolve: Vec3,
    val poleTarget: Vec3
)
