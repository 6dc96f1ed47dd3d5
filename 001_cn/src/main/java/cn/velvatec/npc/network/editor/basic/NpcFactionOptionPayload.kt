package cn.velvatec.npc.network.editor.basic

/**
 * One faction offered by the editor: its id, shown name, default relation to players and its
 * relation to every other faction (never to itself).
 */
data class NpcFactionOptionPayload(
    val id: String,
    val displayName: String,
    val defaultPlayerRelation: String,
    val relations: List<NpcFactionRelationOptionPayload>,
)
