/*
 * Whether a notify fires once (point) or spans begin/tick/end (state).
 */
package cn.tallenia.spark_core.animation.anim

enum class AnimNotifyKind {
    POINT,
    STATE,
}
