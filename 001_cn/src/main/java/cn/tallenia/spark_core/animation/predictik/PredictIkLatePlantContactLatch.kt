/*
 * Immutable contact-latch state: two flags, the remaining hold time in seconds, and nullable gap
 * distances and reference ground point.
 */
package cn.tallenia.spark_core.animation.predictik

import net.minecraft.world.phys.Vec3

data class PredictIkLatePlantContactLatch(
    val forceGrounded: Boolean,
    val freshContact: Boolean,
    val holdRemainingSec: Float,
    val verticalGap: Double?,
    val planarGap: Double?,
    val referenceGround: Vec3?,
)
