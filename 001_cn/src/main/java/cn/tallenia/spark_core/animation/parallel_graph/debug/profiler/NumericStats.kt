/*
 * Holds the average and maximum of plain numbers, such as active node counts. Empty input returns
 * EMPTY, with both values zero, instead of failing.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.profiler

data class NumericStats(
    val average: Double,
    val max: Double
) {
    companion object {
        val EMPTY = NumericStats(0.0, 0.0)

        fun from(values: List<Double>): NumericStats {
            if (values.isEmpty()) return EMPTY
            return NumericStats(values.average(), values.max())
        }
    }
}
