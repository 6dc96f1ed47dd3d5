/*
 * Summarises a list of nanosecond durations as the millisecond average, 95th and 99th percentiles
 * and maximum.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.profiler

data class DurationStats(
    val averageMs: Double,
    val percentile95Ms: Double,
    val percentile99Ms: Double,
    val maxMs: Double,
) {
    companion object {
        /**
         * Returned for empty input, so every field reads zero instead of failing on average() or
         * last().
         */
        val EMPTY = DurationStats(
            averageMs = 0.0,
            percentile95Ms = 0.0,
            percentile99Ms = 0.0,
            maxMs = 0.0,
        )

        fun from(valuesNs: List<Long>): DurationStats {
            if (valuesNs.isEmpty()) {
                return EMPTY
            }
            // The percentiles and max read this sorted copy, while the average uses the unsorted
            // list because order doesn't change it.
            val sorted = valuesNs.sorted()
            return DurationStats(
                averageMs = nsToMs(valuesNs.average()),
                percentile95Ms = nsToMs(percentileLinear(sorted, 0.95)),
                percentile99Ms = nsToMs(percentileLinear(sorted, 0.99)),
                maxMs = nsToMs(sorted.last()),
            )
        }
    }
}
