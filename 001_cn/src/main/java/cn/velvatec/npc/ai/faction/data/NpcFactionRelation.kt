/*
 * Three relations; a stored name that matches none loads as NEUTRAL.
 */
package cn.velvatec.npc.ai.faction.data

/**
 * 阵营之间（或阵营对玩家）的关系。
 */
enum class NpcFactionRelation {
    FRIENDLY,
    NEUTRAL,
    HOSTILE,
}
