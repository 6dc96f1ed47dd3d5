package cn.tallenia.spark_core.animation.anim.sync

import kotlin.ranges.coerceIn

/**
 * 基于 marker 的同步点位置
 *
 * 以 [prevMarker, nextMarker] 对及区间内位置表示
 *
 * @param previousMarkerName 前一个 marker 名称
 * @param nextMarkerName 后一个 marker 名称
 * @param positionBetweenMarkers 在 [prev, next] 区间内的位置 (0-1)
 * @param previousMarkerIndex 前一个 marker 在列表中的索引
 * @param nextMarkerIndex 后一个 marker 在列表中的索引
 */
data class MarkerSyncAnimPosition(
    val previousMarkerName: String? = null,
    val nextMarkerName: String? = null,
    val positionBetweenMarkers: Float = 0f,    // 0f-1f
    val previousMarkerIndex: Int = -2,
    val nextMarkerIndex: Int = -2
) {
    /**
     * 是否有效（有完整的前后 marker）
     */
    val isValid: Boolean get() = previousMarkerName != null && nextMarkerName != null

    /**
     * 是否有 marker 边界
     */
    fun hasMarkerBoundary(): Boolean = previousMarkerName != null || nextMarkerName != null

    /**
     * The default -2 indexes and null names mark the position as having no marker boundary.
     */
    companion object {
        /**
         * 无效位置常量
         */
        val INVALID = MarkerSyncAnimPosition()

        /**
         * 从归一化时间创建位置（忽略具体 marker，时间限制在 0-1）
         */
        fun fromNormalizedTime(normalizedTime: Float): MarkerSyncAnimPosition = MarkerSyncAnimPosition(
            positionBetweenMarkers = normalizedTime.coerceIn(0f, 1f)
        )
    }

    /**
     * Null names print as 'null' in quotes, so an unset marker still appears in the output.
     */
    override fun toString(): String {
        return "MarkerSyncAnimPosition(prev='$previousMarkerName'@${previousMarkerIndex}, next='$nextMarkerName'@${nextMarkerIndex}, pos=${positionBetweenMarkers})"
    }
}
