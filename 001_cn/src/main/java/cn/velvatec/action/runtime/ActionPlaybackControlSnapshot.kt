package cn.velvatec.action.runtime

/**
 * Control snapshot of a single playback.
 *
 * `requestToken` identifies the control request that produced this state.
 * The `clockSessionId + clockDiscontinuityRevision` pair identifies the
 * playback clock instance; both default to `Long.MIN_VALUE` when absent.
 */
data class ActionPlaybackControlSnapshot(
    val packId: String,
    val actionId: String,
    val requestSequence: Long,
    val requestToken: String,
    val authoritative: Boolean,
    val status: ActionPlaybackStatus,
    val position: Double,
    val animationLength: Double,
    val sectionTimesByName: Map<String, Double> = emptyMap(),
    val currentSectionName: String? = null,
    val clockSessionId: Long = Long.MIN_VALUE,
    val clockDiscontinuityRevision: Long = Long.MIN_VALUE,
    /**
     * Authoritative section jump target time, or null when there is none.
     */
    val authoritativeSectionJumpTargetTime: Double? = null,
    /**
     * Identity of the playback slot; empty when not set.
     */
    val slotId: String = "",
)
