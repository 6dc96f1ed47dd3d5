/*
 * Models a serial-versus-parallel pose comparison as either a match message or a mismatch carrying
 * its differences and tolerance.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug

sealed class ComparisonResult {
    data class Match(val message: String) : ComparisonResult()
    data class Mismatch(
        val differences: List<PoseDifference>,
        val tolerance: Float
    ) : ComparisonResult() {
        /**
         * An empty differences list still prints the header line.
         */
        override fun toString(): String = buildString {
            appendLine("串行/并行输出不一致（容差=${tolerance}）:")
            differences.forEach { diff ->
                appendLine("  - $diff")
            }
        }
    }
}
