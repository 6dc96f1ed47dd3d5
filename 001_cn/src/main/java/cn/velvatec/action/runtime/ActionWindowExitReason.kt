package cn.velvatec.action.runtime

/**
 * Why an open window closed.
 */
enum class ActionWindowExitReason {
    /** Playback reached the window's end or the action ended. */
    NATURAL,
    /** A notify graph asked for the close. */
    GRAPH_REQUEST,
    /** Playback was cut off by another action. */
    INTERRUPT,
    /** A looping action wrapped to its start. */
    LOOP_BOUNDARY,
    /** Playback jumped within the action. */
    ACTION_JUMP,
    /** Playback was moved by a seek. */
    SEEK,
    /** Playback was stopped. */
    STOP,
}
