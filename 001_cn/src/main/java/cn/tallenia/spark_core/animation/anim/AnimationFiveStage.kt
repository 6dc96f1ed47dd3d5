/*
 * Defines the five animation stages; their declaration order is the order the order oracle
 * requires.
 */
package cn.tallenia.spark_core.animation.anim

enum class AnimationFiveStage {
    CAPTURE,
    UPDATE,
    FINISH_UPDATE,
    EVALUATE,
    COMMIT
}
