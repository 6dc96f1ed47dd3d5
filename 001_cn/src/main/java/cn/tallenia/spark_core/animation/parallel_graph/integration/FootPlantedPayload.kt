/*
 * Carries one planted foot: its side, lock alpha, hit point, ground height, height delta and
 * optional normal.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import net.minecraft.world.phys.Vec3

data class FootPlantedPayload(
    val isLeft: Boolean,
    val lockAlpha: Float,
    val worldHitPoint: Vec3,
    val groundHeight: Float,
    val heightDelta: Float,
    val groundNormal: Vec3?,
)
