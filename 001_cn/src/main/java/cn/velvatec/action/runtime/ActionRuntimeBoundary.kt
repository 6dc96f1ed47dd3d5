/*
 * Compile-time flags stating that the action core runtime and playback are enabled.
 */
package cn.velvatec.action.runtime

object ActionRuntimeBoundary {
    const val CORE_RUNTIME_READY = true
    const val PLAYBACK_ENABLED = true
    const val DISABLED_REASON = ""
}
