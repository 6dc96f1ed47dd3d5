package cn.velvatec.action.runtime.blueprint

/**
 * The section (in one playback cycle) in which hitbox windows are opened.
 */
data class ActionHitboxSectionScope(
    val cycle: Long,
    val sectionName: String,
)
