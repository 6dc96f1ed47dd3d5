package cn.tallenia.spark_core.physics.terrain

import net.minecraft.core.BlockPos

/** One changed block, numbered in the order changes arrived. */
data class TerrainMutation(
    val pos: BlockPos,
    val sequence: Long,
    val gameTick: Long,
)
