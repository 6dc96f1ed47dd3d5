package cn.velvatec.npc.ai.faction.data

/**
 * 一个阵营：显示名、对玩家的默认关系，以及它对其他阵营的关系（按目标阵营 id）。
 */
data class NpcFactionDef(
    val id: String,
    val displayName: String,
    val defaultPlayerRelation: NpcFactionRelation = NpcFactionRelation.NEUTRAL,
    val relations: Map<String, NpcFactionRelation> = emptyMap(),
)
