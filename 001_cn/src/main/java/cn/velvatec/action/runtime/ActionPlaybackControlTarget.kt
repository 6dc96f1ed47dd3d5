package cn.velvatec.action.runtime

/**
 * Callbacks through which a playback can be inspected and controlled.
 */
class ActionPlaybackControlTarget(
    val snapshot: () -> ActionPlaybackControlSnapshot,
    val jumpToTime: (ActionPlaybackControlSnapshot, Double) -> ActionPlaybackControlAcceptance,
    /**
     * Sets the next-section candidate; returns `false` when it was not applied.
     * Defaults to a callback that always returns `false`.
     */
    val setNextSection: (ActionPlaybackControlSnapshot, String, String) -> Boolean = { _, _, _ -> false },
    /**
     * Optional callback to clear this playback's prediction state after a rejection.
     * Defaults to a callback that always returns `false`.
     */
    val rejectPrediction: (ActionPlaybackControlSnapshot) -> Boolean = { false },
    /**
     * Optional callback to confirm this playback's prediction state.
     * Defaults to a callback that always returns `false`.
     */
    val confirmPrediction: (ActionPlaybackControlSnapshot) -> Boolean = { false },
)
