/*
 * Section coordinates plus tick; inbox entries with equal keys merge together.
 */
package cn.tallenia.spark_core.physics.terrain

internal data class TerrainMutationKey(
    val sectionX: Int,
    val sectionY: Int,
    val sectionZ: Int,
    val gameTick: Long
)
