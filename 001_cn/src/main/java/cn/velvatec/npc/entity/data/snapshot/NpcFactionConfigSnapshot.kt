package cn.velvatec.npc.entity.data.snapshot

/**
 * 阵营配置的值拷贝。
 */
data class NpcFactionConfigSnapshot(
    val factionId: String,
)
