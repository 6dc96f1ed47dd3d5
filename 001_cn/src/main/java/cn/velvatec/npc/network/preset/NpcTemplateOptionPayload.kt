package cn.velvatec.npc.network.preset

/** One saved NPC template as listed to clients: file id, shown name and last change (epoch millis). */
data class NpcTemplateOptionPayload(
    val id: String,
    val displayName: String,
    val lastModified: Long,
)
