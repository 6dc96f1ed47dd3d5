package cn.velvatec.npc.entity.data.snapshot

/**
 * 战斗配置的值拷贝。
 */
data class NpcCombatConfigSnapshot(
    val meleeRange: Double,
    val baseMeleeInterval: Int,
    val replanBackoffTicks: Int,
    val attackCooldownTicks: Int,
)
