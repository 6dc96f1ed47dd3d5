package cn.velvatec.npc.network.editor.basic

/** A faction's relation (a relation enum name) to the faction targetFactionId. */
data class NpcFactionRelationOptionPayload(
    val targetFactionId: String,
    val relation: String,
)
