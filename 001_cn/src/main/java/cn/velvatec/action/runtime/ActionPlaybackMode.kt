/*
 * Selects whether a session's timeline plays once or loops.
 */
package cn.velvatec.action.runtime

enum class ActionPlaybackMode {
    ONCE,
    LOOP,
}
