package cn.tallenia.spark_core.debug.taint

/** A condition on the traced instance. */
interface ConditionNode {
    fun eval(target: Any?): Boolean
}

data class AndCondition(val parts: List<ConditionNode>) : ConditionNode {
    /**
     * An empty list is true, since all() over nothing is true.
     */
    override fun eval(target: Any?): Boolean = parts.all { it.eval(target) }
}

/** `target.<path> == literal` or `!=`; the path is read with [resolvePath]. */
data class ComparisonCondition(val path: String, val negated: Boolean, val literal: Literal) : ConditionNode {
    override fun eval(target: Any?): Boolean {
        // A null target reads as a null value.
        val actual = target?.let { resolvePath(it, path) }
        val equal = when (literal) {
            is Literal.NumberLiteral -> compareNumber(actual, literal.value)
            is Literal.BooleanLiteral -> compareBoolean(actual, literal.value)
            is Literal.StringLiteral -> actual?.toString() == literal.value
            Literal.NullLiteral -> actual == null
        }
        // Comparing with negated turns equality into its opposite for !=.
        return equal != negated
    }
}

/** A parsed condition ready to test instances. */
class ConditionEvaluator(private val root: ConditionNode) {
    /**
     * Any exception thrown while evaluating counts as no match.
     */
    fun matches(target: Any): Boolean = runCatching { root.eval(target) }.getOrDefault(false)
}
