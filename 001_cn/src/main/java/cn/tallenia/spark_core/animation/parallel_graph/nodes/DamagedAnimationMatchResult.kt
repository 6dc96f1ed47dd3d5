/*
 * Records the matched animation name, the required keywords, the candidate count and a reason.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

internal data class DamagedAnimationMatchResult(
    val animationName: String?,
    val requiredKeywords: Set<String>,
    val candidateCount: Int,
    val reason: String,
)
