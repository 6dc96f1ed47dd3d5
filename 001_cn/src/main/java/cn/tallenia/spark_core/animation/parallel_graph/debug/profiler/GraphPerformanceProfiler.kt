package cn.tallenia.spark_core.animation.parallel_graph.debug.profiler

import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor

internal fun StringBuilder.appendMetric(name: String, stats: DurationStats) {
    appendLine("| $name | ${format(stats.averageMs)} | ${format(stats.percentile95Ms)} | ${format(stats.percentile99Ms)} | ${format(stats.maxMs)} |")
}

/**
 * Linear interpolation between neighbouring ranks; the list must be sorted ascending and
 * non-empty, and percentile a fraction in 0..1. Example: five values with percentile 0.95 gives
 * position 3.8, so value[3] plus 0.8 of the gap to value[4].
 */
internal fun percentileLinear(sortedValues: List<Long>, percentile: Double): Double {
    if (sortedValues.size == 1) return sortedValues.first().toDouble()
    val position = (sortedValues.size - 1) * percentile
    val lowerIndex = floor(position).toInt()
    val upperIndex = ceil(position).toInt()
    // A whole-number position has no neighbour to blend, so the exact element is returned.
    if (lowerIndex == upperIndex) return sortedValues[lowerIndex].toDouble()

    val lowerValue = sortedValues[lowerIndex]
    val upperValue = sortedValues[upperIndex]
    val fraction = position - lowerIndex
    return lowerValue + (upperValue - lowerValue) * fraction
}

private fun nsToMs(value: Long): Double = value / 1_000_000.0

private fun nsToMs(value: Double): Double = value / 1_000_000.0

internal fun formatMs(value: Long): String = format(nsToMs(value))

/**
 * Locale.ROOT keeps the decimal point a dot whatever the system locale, so report and CSV output
 * stays parseable.
 */
internal fun format(value: Double): String = String.format(Locale.ROOT, "%.4f", value)

internal fun formatParameter(value: Any?): String = when (value) {
    is Number -> format(value.toDouble())
    null -> ""
    else -> value.toString()
}

internal fun formatDurationMap(values: Map<String, Long>): String = values.entries.joinToString("|") { (name, value) ->
    "$name=${formatMs(value)}"
}

internal fun formatLongMap(values: Map<String, Long>): String = values.entries.joinToString("|") { (name, value) ->
    "$name=$value"
}

internal fun escapeCsv(value: String): String {
    // Quoting follows the usual CSV rule: commas, quotes or line breaks force quoting, and inner
    // quotes are doubled.
    val mustQuote = value.any { char -> char == ',' || char == '"' || char == '\n' || char == '\r' }
    if (!mustQuote) return value
    return "\"${value.replace("\"", "\"\"")}\""
}
