/*
 * Sealed tree of transition conditions: leaves are constants, a time test or a parameter test, and
 * And, Or and Not nest other rules.
 */
package cn.tallenia.spark_core.animation.parallel_graph.definition

sealed interface TransitionRule {
    companion object {
        const val MAX_NESTED_DEPTH: Int = 8
    }

    data object Always : TransitionRule

    data object Never : TransitionRule

    data class TimeRemaining(
        val triggerTime: Float = -1f
    ) : TransitionRule

    data class ParamComparison(
        val paramName: String,
        val op: String,
        val threshold: Float
    ) : TransitionRule

    data class And(
        val children: List<TransitionRule>
    ) : TransitionRule

    data class Or(
        val children: List<TransitionRule>
    ) : TransitionRule

    data class Not(
        val child: TransitionRule
    ) : TransitionRule
}
