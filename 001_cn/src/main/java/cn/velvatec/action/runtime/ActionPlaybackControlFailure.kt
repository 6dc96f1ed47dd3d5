/*
 * Lists the failure outcomes a playback control result can report, including NONE.
 */
package cn.velvatec.action.runtime

enum class ActionPlaybackControlFailure {
    NONE,
    INVALID_OWNER,
    INVALID_ACTION_ID,
    INVALID_TARGET_TIME,
    INVALID_SECTION_NAME,
    SECTION_NOT_FOUND,
    ACTION_NOT_ACTIVE,
    NOT_AUTHORITATIVE,
    AMBIGUOUS_ACTION,
    STALE_SESSION,
    SCHEDULER_REJECTED,
}
