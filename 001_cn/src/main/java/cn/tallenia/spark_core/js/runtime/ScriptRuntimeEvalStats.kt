package cn.tallenia.spark_core.js.runtime

/**
 * Cumulative script evaluation time (ns) and count per scope; subtracting a baseline gives the
 * share of one interval.
 */
data class ScriptRuntimeEvalStats(
    private val durationsNs: Map<String, Long> = emptyMap(),
    private val counts: Map<String, Long> = emptyMap(),
) {
    fun durationMap(): Map<String, Long> = durationsNs
    fun countMap(): Map<String, Long> = counts

    /**
     * Scopes that did not grow since the baseline are dropped. For example, molang at 500 ns now
     * and 200 ns in the baseline gives 300; equal values give no entry.
     */
    operator fun minus(baseline: ScriptRuntimeEvalStats): ScriptRuntimeEvalStats = ScriptRuntimeEvalStats(
        durationsNs.mapValues { (scope, value) -> value - (baseline.durationsNs[scope] ?: 0L) }.filterValues { it > 0L },
        counts.mapValues { (scope, value) -> value - (baseline.counts[scope] ?: 0L) }.filterValues { it > 0L },
    )
}
