/*
 * Tells whether a jump was requested directly or produced by section flow.
 */
package cn.velvatec.action.runtime

enum class ActionPlaybackJumpCause {
    DIRECT,
    SECTION_FLOW,
}
