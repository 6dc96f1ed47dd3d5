/*
 * Names the phases a notify emission reports, each with its payload id.
 */
package cn.tallenia.spark_core.animation.anim

enum class AnimNotifyPhase(val id: String) {
    POINT("point"),
    BEGIN("begin"),
    TICK("tick"),
    END("end"),
}
