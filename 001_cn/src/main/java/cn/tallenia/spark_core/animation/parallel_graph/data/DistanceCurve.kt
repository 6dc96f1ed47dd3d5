/*
 * Maps both ways between animation time and cumulative distance, using a list of time and distance
 * samples and linear interpolation between neighbouring samples. fromSamples sorts the samples by
 * time and takes the last sample's time and distance as the animation length and total distance.
 * The init block then rejects an empty list or a non-positive length. getRemainingDistance builds
 * on getDistanceAtTime. Time lookup by distance uses a binary search, so it also needs distances
 * that do not decrease along the list.
 */
package cn.tallenia.spark_core.animation.parallel_graph.data

import kotlin.math.abs

/**
 * 距离曲线数据类
 * 
 * @property type 曲线类型
 * @property samples 距离采样点列表（按时间排序）
 * @property animationLength 动画总长度
 * @property totalDistance 总距离
 */
data class DistanceCurve(
    val type: DistanceCurveType,
    val samples: List<DistanceSample>,
    val animationLength: Float,
    val totalDistance: Float
) {
    init {
        require(samples.isNotEmpty()) { "DistanceCurve samples 不能为空" }
        require(animationLength > 0f) { "animationLength 必须大于 0" }
    }

    /**
     * 根据预期距离获取对应的时间（二分查找 + 线性插值）
     * 
     * @param distance 预期的移动量
     * @return 对应的时间点
     */
    fun getTimeAtDistance(distance: Float): Float {
        // 单点采样的特殊情况：返回唯一的时间值
        if (samples.size == 1) {
            return samples[0].time
        }

        // 距离在范围外，返回边界值
        if (distance <= samples.first().distance) {
            return samples.first().time
        }
        if (distance >= samples.last().distance) {
            return samples.last().time
        }

        // 二分查找找到最接近的两个采样点
        var low = 0
        var high = samples.size - 1
        
        // The loop keeps samples[low].distance <= distance < samples[high].distance and narrows
        // until the two indices are adjacent, giving the segment that brackets the distance.
        while (low < high - 1) {
            val mid = (low + high) / 2
            if (samples[mid].distance <= distance) {
                low = mid
            } else {
                high = mid
            }
        }

        // 线性插值计算精确时间
        val s0 = samples[low]
        val s1 = samples[high]
        
        val distRange = s1.distance - s0.distance
        // Two samples with the same distance would make the division below divide by zero, so the
        // earlier sample's time is used.
        if (abs(distRange) < 1e-6f) {
            // 距离几乎相同，返回较小的时间
            return s0.time
        }
        
        // Example: s0 = (time 0.2, distance 1), s1 = (time 0.4, distance 3), distance 2 gives t =
        // 0.5 and a time of 0.3.
        val t = (distance - s0.distance) / distRange
        return s0.time + t * (s1.time - s0.time)
    }

    /**
     * 根据时间获取累积距离
     * 
     * @param time 时间
     * @return 累积距离
     */
    fun getDistanceAtTime(time: Float): Float {
        // 单点采样的特殊情况：返回唯一的距离值
        if (samples.size == 1) {
            return samples[0].distance
        }

        // 时间在范围外，返回边界值
        if (time <= samples.first().time) {
            return samples.first().distance
        }
        if (time >= samples.last().time) {
            return samples.last().distance
        }

        // 线性搜索找到对应的两个采样点
        val segmentCount = samples.size - 1
        // A linear scan is used here; the first segment whose time range holds the time wins, so a
        // shared boundary time resolves to the earlier segment.
        for (index in 0 until segmentCount) {
            val s0 = samples[index]
            val s1 = samples[index + 1]
            
            if (time >= s0.time && time <= s1.time) {
                val timeRange = s1.time - s0.time
                // A zero-length time segment returns its start distance instead of dividing by
                // zero.
                if (abs(timeRange) < 1e-6f) {
                    return s0.distance
                }
                
                val t = (time - s0.time) / timeRange
                return s0.distance + t * (s1.distance - s0.distance)
            }
        }

        // Reached only when no segment brackets the time, for example when the samples are not in
        // time order.
        return samples.last().distance
    }

    /**
     * 获取剩余距离
     * 
     * @param currentTime 当前播放时间
     * @return 剩余距离
     */
    fun getRemainingDistance(currentTime: Float): Float {
        val currentDistance = getDistanceAtTime(currentTime)
        // If the current distance passes the total, the result is clamped to 0 rather than going
        // negative.
        return (totalDistance - currentDistance).coerceAtLeast(0f)
    }

    /**
     * 获取平均速度
     * 
     * @return 平均速度
     */
    fun getAverageSpeed(): Float {
        return if (animationLength > 0) totalDistance / animationLength else 0f
    }

    companion object {
        /**
         * 从采样点列表创建 DistanceCurve
         */
        fun fromSamples(
            type: DistanceCurveType,
            samples: List<DistanceSample>
        ): DistanceCurve {
            require(samples.isNotEmpty()) { "samples 不能为空" }
            
            val sortedSamples = samples.sortedBy { it.time }
            // The last sample's time is used as the full length, which assumes the animation
            // starts at time 0.
            val animLength = sortedSamples.last().time
            val totalDist = sortedSamples.last().distance
            
            return DistanceCurve(
                type = type,
                samples = sortedSamples,
                animationLength = animLength.coerceAtLeast(0.001f),
                totalDistance = totalDist
            )
        }

        /**
         * 创建空的 DistanceCurve
         */
        fun empty(type: DistanceCurveType = DistanceCurveType.LINEAR_TRANSLATION): DistanceCurve {
            // Two zero-distance samples over time 0 to 1 make every distance lookup return 0.
            // Every time lookup returns time 0, because any distance at or below 0 hits the first
            // bound.
            return DistanceCurve(
                type = type,
                samples = listOf(DistanceSample(0f, 0f), DistanceSample(1f, 0f)),
                animationLength = 1f,
                totalDistance = 0f
            )
        }
    }
}
