package cn.tallenia.spark_core.physics.terrain

import net.minecraft.world.phys.AABB

/**
 * 一次更新中单个玩家对两级地形范围的需求。
 */
data class PlayerTerrainDemand(
    val buildBox: AABB,
    val activationBox: AABB
)
