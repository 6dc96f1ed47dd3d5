/*
 * Pairs an effector with its world-space support contact point.
 */
package cn.tallenia.spark_core.animation.predictik

import net.minecraft.world.phys.Vec3

data class PredictIkSupportContact(
    val effectorId: EffectorId,
    val pointWorld: Vec3
)
