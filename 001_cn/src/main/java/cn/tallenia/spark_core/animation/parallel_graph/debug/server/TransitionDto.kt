/*
 * Turns a TransitionSnapshot into a plain data class by copying its five fields unchanged, with no
 * conversion or validation; blendMode is its only field that may be null.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import cn.tallenia.spark_core.animation.parallel_graph.debug.TransitionSnapshot

/**
 * 过渡数据传输对象 (DTO)。
 *
 * 将 [TransitionSnapshot] 转换为简单的数据结构。
 */
data class TransitionDto(
    val fromStateId: String,
    val toStateId: String,
    val alpha: Float,
    val logicType: String,
    val blendMode: String?
) {
    companion object {
        /**
         * Named arguments tie each snapshot value to the field of the same name, so reordering the
         * constructor parameters cannot swap fromStateId and toStateId.
         */
        fun from(snapshot: TransitionSnapshot): TransitionDto {
            return TransitionDto(
                fromStateId = snapshot.fromStateId,
                toStateId = snapshot.toStateId,
                alpha = snapshot.alpha,
                logicType = snapshot.logicType,
                blendMode = snapshot.blendMode
            )
        }
    }
}
