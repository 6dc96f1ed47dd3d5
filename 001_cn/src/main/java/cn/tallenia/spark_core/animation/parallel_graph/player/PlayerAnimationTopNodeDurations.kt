/*
 * Thread-safe accumulator for one pass's node timings. Each record call appends an entry under the
 * instance lock, and detail sorts the entries by duration and formats the slowest limit of them.
 * Entries are never removed, so they keep growing for the lifetime of the instance.
 */
package cn.tallenia.spark_core.animation.parallel_graph.player

/**
 * Collects node durations of one graph pass and names the slowest few for a stall report.
 */
class PlayerAnimationTopNodeDurations(private val limit: Int = 5) {
    private data class Entry(val nodeId: String, val implId: String?, val layerIndex: Int?, val durationNanos: Long)

    private val entries = ArrayList<Entry>()

    @Synchronized
    fun record(nodeId: String, implId: String, layerIndex: Int, durationNanos: Long) {
        entries += Entry(nodeId, implId, layerIndex, durationNanos)
    }

    @Synchronized
    fun record(nodeId: String, durationNanos: Long) {
        entries += Entry(nodeId, null, null, durationNanos)
    }

    @Synchronized
    fun isEmpty(): Boolean = entries.isEmpty()

    @Synchronized
    fun totalDurationNanos(): Long = entries.sumOf { it.durationNanos }

    /** Example: "top=[walk(sparkcore:clip)@L1=12.5ms, ik@L2=3.0ms]". */
    @Synchronized
    fun detail(): String = entries.sortedByDescending { it.durationNanos }.take(limit).joinToString(
        prefix = "top=[",
        postfix = "]",
    ) { entry ->
        val impl = entry.implId?.let { "($it)" } ?: ""
        // Node ids recorded without an impl or layer get neither suffix. Durations print with one
        // decimal in the root locale, so a comma never replaces the decimal point.
        val layer = entry.layerIndex?.let { "@L$it" } ?: ""
        "${entry.nodeId}$impl$layer=${"%.1f".format(java.util.Locale.ROOT, entry.durationNanos / 1_000_000.0)}ms"
    }
}
