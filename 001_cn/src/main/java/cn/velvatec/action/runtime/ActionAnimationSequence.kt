/*
 * Compiles authored animation segments into one action timeline and answers two queries on it:
 * which segment and source time lie under an action time, and which source-time spans were swept
 * between positions across looping cycles. Only resolve builds instances; it validates and sorts
 * the segments, requires a zero start and forbids overlaps, but allows gaps. Source time is
 * timeline time minus the segment start, times its speedMultiplier.
 */
package cn.velvatec.action.runtime

import cn.velvatec.action.asset.ActionAnimationSegment
import kotlin.math.abs

/** 将显式动画片段编译成动作时间轴。 */
class ActionAnimationSequence private constructor(
    val segments: List<ActionAnimationSequenceSegment>,
) {
    /**
     * resolve guarantees at least one segment, so maxOf cannot throw here.
     */
    val length: Double = segments.maxOf { it.endTime }

    fun sampleAt(actionTime: Double): ActionAnimationSequenceSample {
        val safeTime = actionTime.coerceIn(0.0, length)
        // Segments are sorted by start, so this finds the segment covering the time or, inside a
        // gap, the one just before it.
        val segment = segments.lastOrNull { it.startTime <= safeTime + TIME_EPSILON }
            ?: segments.first()
        // Clamping to sourceDuration holds the last frame in a gap; e.g. start 2.0, speed 2.0,
        // time 3.0 gives local 2.0.
        val localTime = ((safeTime - segment.startTime) * segment.speedMultiplier)
            .coerceIn(0.0, segment.sourceDuration)
        // holdingTail is true only when the time lies past the chosen segment's end.
        return ActionAnimationSequenceSample(segment, localTime, safeTime > segment.endTime + TIME_EPSILON)
    }

    /**
     * Positions are within a cycle; e.g. length 4, from 3.0 in cycle 1 to 1.0 in cycle 3 yields
     * [3,4] of cycle 1, all of cycle 2 and [0,1] of cycle 3.
     */
    fun motionRangesBetween(
        fromPosition: Double,
        fromCycle: Long,
        toPosition: Double,
        toCycle: Long,
    ): List<ActionAnimationSequenceRange> {
        if (toCycle < fromCycle) return emptyList()
        val safeFrom = fromPosition.coerceIn(0.0, length)
        val safeTo = toPosition.coerceIn(0.0, length)
        if (toCycle == fromCycle) {
            // Within one cycle, no forward progress yields no ranges.
            if (safeTo <= safeFrom + TIME_EPSILON) return emptyList()
            return rangesInInterval(safeFrom, safeTo, fromCycle)
        }
        return buildList {
            addAll(rangesInInterval(safeFrom, length, fromCycle))
            for (cycle in fromCycle + 1 until toCycle) addAll(rangesInInterval(0.0, length, cycle))
            addAll(rangesInInterval(0.0, safeTo, toCycle))
        }
    }

    private fun rangesInInterval(
        fromPosition: Double,
        toPosition: Double,
        cycle: Long,
    ): List<ActionAnimationSequenceRange> {
        if (toPosition <= fromPosition + TIME_EPSILON) return emptyList()
        // Each segment is clipped to the interval and the overlap converted to source time;
        // segments that only touch the interval are dropped.
        return segments.mapNotNull { segment ->
            val overlapStart = maxOf(fromPosition, segment.startTime)
            val overlapEnd = minOf(toPosition, segment.endTime)
            if (overlapEnd <= overlapStart + TIME_EPSILON) {
                null
            } else {
                ActionAnimationSequenceRange(
                    segment = segment,
                    fromLocalTime = (overlapStart - segment.startTime) * segment.speedMultiplier,
                    toLocalTime = (overlapEnd - segment.startTime) * segment.speedMultiplier,
                    cycle = cycle,
                )
            }
        }
    }

    companion object {
        private const val TIME_EPSILON = 1.0e-6

        /** 按动画时长查询校验动画片段，并解析出排序后的完整动画总线。 */
        fun resolve(
            authoredSegments: List<ActionAnimationSegment>,
            durationOf: (String) -> Double?,
        ): Result<ActionAnimationSequence> = runCatching {
            require(authoredSegments.isNotEmpty()) { "Action 没有动画片段。" }
            val segments = authoredSegments.map { authored ->
                val sourceDuration = requireNotNull(durationOf(authored.animationName)?.takeIf(Double::isFinite)?.takeIf { it > 0.0 }) {
                    "动画片段不存在或长度无效：${authored.animationName}"
                }
                require(authored.speedMultiplier.isFinite() && authored.speedMultiplier in 0.1..10.0) {
                    "动画片段速度无效：${authored.animationName}"
                }
                require(authored.startTime.isFinite() && authored.startTime >= 0.0) {
                    "动画片段起点无效：${authored.animationName}"
                }
                ActionAnimationSequenceSegment(
                    id = authored.id,
                    animationName = authored.animationName,
                    startTime = authored.startTime,
                    duration = sourceDuration / authored.speedMultiplier,
                    speedMultiplier = authored.speedMultiplier,
                )
            }.sortedWith(compareBy<ActionAnimationSequenceSegment> { it.startTime }.thenBy { it.id })
            // A zero first start means every action time has a segment starting at or before it.
            require(abs(segments.first().startTime) <= TIME_EPSILON) {
                "第一个动画片段必须从 0 开始。"
            }
            // Segments may touch or leave gaps, but a start earlier than the previous end fails.
            segments.zipWithNext().forEach { (previous, next) ->
                require(next.startTime + TIME_EPSILON >= previous.endTime) {
                    "动画片段不能重叠：${previous.animationName} / ${next.animationName}"
                }
            }
            ActionAnimationSequence(segments)
        }
    }
}
