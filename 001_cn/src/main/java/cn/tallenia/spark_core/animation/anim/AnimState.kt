package cn.tallenia.spark_core.animation.anim

/**
 * Playback state of an animation instance: not playing, fading in, fully playing, fading out.
 */
enum class AnimState {
    IDLE,
    /**
     * ENTER and EXIT are the fade phases around full-weight WORK.
     */
    ENTER,
    WORK,
    EXIT
}
