/*
 * Keeps a bounded window of profiled frames and turns them into summaries. recordFrame adds frames
 * under the instance lock and drops the oldest once the window is full. frames() hands out a copy,
 * so buildReport and toCsv work on one snapshot while recording goes on. buildReport groups node
 * timings by node id and frames by phase, and feeds each duration series to DurationStats.from;
 * toMarkdown only renders a report built earlier. The top-level helpers convert nanoseconds to
 * milliseconds, print numbers with four decimals in Locale.ROOT and quote CSV fields.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.profiler

import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor

/**
 * The columns match the header written by toMarkdown: average, p95, p99 and max, each in
 * milliseconds with four decimals.
 */
internal fun StringBuilder.appendMetric(name: String, stats: DurationStats) {
    appendLine("| $name | ${format(stats.averageMs)} | ${format(stats.percentile95Ms)} | ${format(stats.percentile99Ms)} | ${format(stats.maxMs)} |")
}

/**
 * Interpolates linearly between the two nearest ranks, so the list must be sorted ascending and
 * non-empty, with percentile in 0..1. Example: [10, 20, 30, 40] at 0.95 gives position 2.85,
 * indices 2 and 3, and 30 + 10 * 0.85 = 38.5.
 */
internal fun percentileLinear(sortedValues: List<Long>, percentile: Double): Double {
    if (sortedValues.size == 1) return sortedValues.first().toDouble()
    val position = (sortedValues.size - 1) * percentile
    val lowerIndex = floor(position).toInt()
    val upperIndex = ceil(position).toInt()
    // A whole-number position, such as 0.5 on five values giving 2.0, lands exactly on one sample,
    // so no interpolation is needed.
    if (lowerIndex == upperIndex) return sortedValues[lowerIndex].toDouble()

    val lowerValue = sortedValues[lowerIndex]
    val upperValue = sortedValues[upperIndex]
    val fraction = position - lowerIndex
    return lowerValue + (upperValue - lowerValue) * fraction
}

/**
 * One millisecond is 1_000_000 ns, so 2_500_000 ns gives 2.5.
 */
internal fun nsToMs(value: Long): Double = value / 1_000_000.0

internal fun nsToMs(value: Double): Double = value / 1_000_000.0

internal fun formatMs(value: Long): String = format(nsToMs(value))

/**
 * Locale.ROOT keeps '.' as the decimal separator in every default locale, so numeric CSV fields
 * never contain a comma.
 */
internal fun format(value: Double): String = String.format(Locale.ROOT, "%.4f", value)

/**
 * Every Number gets four decimals, so an Int 3 prints as "3.0000". Null prints as an empty string,
 * and anything else uses toString.
 */
internal fun formatParameter(value: Any?): String = when (value) {
    is Number -> format(value.toDouble())
    null -> ""
    else -> value.toString()
}

/**
 * Pairs are joined with '|' so that a whole map fits in one CSV field. The order follows the map's
 * own iteration order.
 */
internal fun formatDurationMap(values: Map<String, Long>): String = values.entries.joinToString("|") { (name, value) ->
    "$name=${formatMs(value)}"
}

internal fun formatLongMap(values: Map<String, Long>): String = values.entries.joinToString("|") { (name, value) ->
    "$name=$value"
}

/**
 * A field that contains a comma, quote, CR or LF is wrapped in quotes, and inner quotes are
 * doubled, so a"b becomes "a""b".
 */
internal fun escapeCsv(value: String): String {
    val mustQuote = value.any { char -> char == ',' || char == '"' || char == '\n' || char == '\r' }
    if (!mustQuote) return value
    return "\"${value.replace("\"", "\"\"")}\""
}

/**
 * Keeps the most recent profiled frames (at most [maxFrames]) and summarises them: a
 * [GraphPerformanceReport], a markdown table of it, or one CSV row per frame. Frames after the
 * first [warmupFrames] make up the warm-frame figures.
 */
class GraphPerformanceProfiler(
    private val warmupFrames: Int = 20,
    private val maxFrames: Int = 10_000,
) {
    private val frames = ArrayDeque<GraphPerformanceFrame>()

    @Synchronized
    fun recordFrame(frame: GraphPerformanceFrame) {
        // For a positive maxFrames, dropping before adding keeps the size at or below maxFrames.
        if (frames.size >= maxFrames) frames.removeFirst()
        frames.addLast(frame)
    }

    @Synchronized
    fun frames(): List<GraphPerformanceFrame> = frames.toList()

    @Synchronized
    fun clear() = frames.clear()

    /** Null until a frame was recorded. */
    fun buildReport(slowestNodeLimit: Int = 10): GraphPerformanceReport? {
        // The snapshot is read once, so every figure below comes from the same set of frames.
        val snapshot = frames()
        val last = snapshot.lastOrNull() ?: return null
        // A LinkedHashMap keeps first-seen node order, and the stable sort keeps that order among
        // nodes with equal totals.
        val nodeSamples = LinkedHashMap<String, MutableList<Long>>()
        snapshot.forEach { frame ->
            frame.nodeDurationsNs.forEach { (nodeId, duration) -> nodeSamples.getOrPut(nodeId) { mutableListOf() } += duration }
        }
        // Nodes are ranked by their summed time over the window. samples is the number of frames
        // that reported the node, so each list is non-empty and max() cannot fail.
        val slowestNodes = nodeSamples.map { (nodeId, samples) ->
            NodeDurationStats(nodeId, nsToMs(samples.sum()), nsToMs(samples.max()), samples.size)
        }.sortedByDescending { it.totalMs }.take(slowestNodeLimit)
        val phaseSummaries = snapshot.groupBy { it.diagnostics.phase }.map { (phase, group) ->
            PhaseDurationStats(
                phase = phase,
                frameCount = group.size,
                movedFrameCount = group.count { it.diagnostics.horizontalSpeed > 1.0e-4 },
                blendSpaceFrameCount = group.count { frame -> frame.diagnostics.activeNodeImplIds.values.any { "blend_space" in it } },
                totalDuration = DurationStats.from(group.map { it.totalDurationNs }),
                updateDuration = DurationStats.from(group.map { it.updateDurationNs }),
                evaluateDuration = DurationStats.from(group.map { it.evaluateDurationNs }),
                preEvaluateGap = DurationStats.from(group.map { it.preEvaluateGapNs }),
                postEvaluateGap = DurationStats.from(group.map { it.postEvaluateGapNs }),
            )
        }
        return GraphPerformanceReport(
            frameCount = snapshot.size,
            graphId = last.graphId,
            entityId = last.entityId,
            totalDuration = DurationStats.from(snapshot.map { it.totalDurationNs }),
            updateDuration = DurationStats.from(snapshot.map { it.updateDurationNs }),
            updatePassDuration = DurationStats.from(snapshot.map { it.updatePassDurationNs }),
            evaluateDuration = DurationStats.from(snapshot.map { it.evaluateDurationNs }),
            preEvaluateGap = DurationStats.from(snapshot.map { it.preEvaluateGapNs }),
            postEvaluateGap = DurationStats.from(snapshot.map { it.postEvaluateGapNs }),
            activeNodeCount = NumericStats.from(snapshot.map { it.activeNodeCount.toDouble() }),
            warmFrameDuration = DurationStats.from(snapshot.drop(warmupFrames).map { it.totalDurationNs }),
            slowestNodes = slowestNodes,
            phaseSummaries = phaseSummaries,
        )
    }

    /**
     * Phase summaries and active-node statistics are not rendered.
     */
    fun toMarkdown(report: GraphPerformanceReport): String = buildString {
        appendLine("# ${report.graphId} (entity ${report.entityId}, ${report.frameCount} frames)")
        appendLine("| metric | avg ms | p95 ms | p99 ms | max ms |")
        appendLine("|---|---|---|---|---|")
        appendMetric("total", report.totalDuration)
        appendMetric("update", report.updateDuration)
        appendMetric("update pass", report.updatePassDuration)
        appendMetric("evaluate", report.evaluateDuration)
        appendMetric("pre-evaluate gap", report.preEvaluateGap)
        appendMetric("post-evaluate gap", report.postEvaluateGap)
        appendMetric("warm frames", report.warmFrameDuration)
        // Nodes are listed in report order, which buildReport sorts by descending total.
        report.slowestNodes.forEach { node ->
            appendLine("- ${node.nodeId}: total ${format(node.totalMs)} ms, max ${format(node.maxMs)} ms, ${node.samples} samples")
        }
    }

    fun toCsv(): String = buildString {
        // This header order must match the field list built for each row below.
        appendLine("frame,graph,entity,phase,total_ms,update_ms,update_pass_ms,evaluate_ms,active_nodes,speed,nodes,stages,script_calls,parameters")
        frames().forEach { frame ->
            val diagnostics = frame.diagnostics
            appendLine(
                listOf(
                    frame.frameIndex.toString(),
                    escapeCsv(frame.graphId),
                    frame.entityId.toString(),
                    escapeCsv(diagnostics.phase),
                    formatMs(frame.totalDurationNs),
                    formatMs(frame.updateDurationNs),
                    formatMs(frame.updatePassDurationNs),
                    formatMs(frame.evaluateDurationNs),
                    frame.activeNodeCount.toString(),
                    format(diagnostics.horizontalSpeed),
                    escapeCsv(formatDurationMap(frame.nodeDurationsNs)),
                    escapeCsv(formatDurationMap(diagnostics.stageDurationsNs)),
                    escapeCsv(formatLongMap(diagnostics.scriptEvalCounts)),
                    escapeCsv(diagnostics.graphParameters.entries.joinToString("|") { (name, value) -> "$name=${formatParameter(value)}" }),
                ).joinToString(",")
            )
        }
    }
}
