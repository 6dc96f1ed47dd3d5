/*
 * Models three kinds of pose difference (a bone found on one side only, per-bone transform deltas,
 * or differing pose spaces), each giving a Chinese message through toString.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug

import cn.tallenia.spark_core.animation.parallel_graph.PoseSpace

/**
 * 姿态差异描述
 */
sealed class PoseDifference {
    data class MissingBone(val boneName: String, val presentIn: String) : PoseDifference() {
        override fun toString() = "骨骼缺失: $boneName (仅存在于 $presentIn)"
    }

    data class TransformMismatch(
        val boneName: String,
        val positionDifference: Double,
        val rotationDifference: Double,
        val scaleDifference: Double,
        val tolerance: Float
    ) : PoseDifference() {
        /**
         * Each delta is printed with six decimal places; tolerance is kept in the data but left
         * out of the message.
         */
        override fun toString(): String {
            val sb = StringBuilder()
            sb.append("骨骼 '$boneName' 变换差异: ")
            sb.append("位置=${"%.6f".format(positionDifference)}, ")
            sb.append("旋转=${"%.6f".format(rotationDifference)}, ")
            sb.append("缩放=${"%.6f".format(scaleDifference)}")
            return sb.toString()
        }
    }

    data class SpaceMismatch(val space1: PoseSpace, val space2: PoseSpace) : PoseDifference() {
        override fun toString() = "空间不匹配: $space1 vs $space2"
    }
}
