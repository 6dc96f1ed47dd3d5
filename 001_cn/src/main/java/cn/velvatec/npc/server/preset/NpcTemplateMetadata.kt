/*
 * Serializable metadata for a saved NPC template, where every field has a default.
 */
package cn.velvatec.npc.server.preset

import kotlinx.serialization.Serializable

@Serializable
data class NpcTemplateMetadata(
    val schemaVersion: Int = 1,
    val id: String = "",
    val displayName: String = "",
    val savedBy: String = "",
    val savedAtEpochMillis: Long = 0L,
)
