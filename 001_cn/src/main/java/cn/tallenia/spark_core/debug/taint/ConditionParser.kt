/*
 * Turns a condition text into a ConditionEvaluator by splitting on '||' first and then on '&&', so
 * each alternative is an all-of group of comparisons. A lone comparison or a lone alternative is
 * used as it is, with no wrapper node. A failed require or an explicit throw while parsing comes
 * back as the error string of Result, not as an exception.
 */
package cn.tallenia.spark_core.debug.taint

/**
 * Parses the simple condition syntax: comparisons `target.path == literal` (or `!=`) joined by
 * `&&` and `||` (`&&` binds tighter). Paths are dot-separated property names or no-argument calls
 * (`getId()`); literals are numbers (decimal or 0x hex), true/false, null, or quoted strings.
 */
object ConditionParser {
    /**
     * Blank or null input gives both fields null, meaning no condition. A successful parse sets
     * only evaluator, and a failed one sets only error.
     */
    data class Result(val evaluator: ConditionEvaluator?, val error: String?)

    fun parse(text: String?): Result {
        if (text.isNullOrBlank()) return Result(null, null)
        return try {
            // Splitting on '||' before '&&' is what makes '&&' bind tighter. For example,
            // 'target.a == 1 && target.b == 2 || target.c == 3' becomes two alternatives, and the
            // first is an AND of two comparisons.
            val or = text.split("||").map { alternative ->
                val and = alternative.split("&&").map { parseComparison(it.trim()) }
                if (and.size == 1) and.single() else AndCondition(and)
            }
            Result(ConditionEvaluator(if (or.size == 1) or.single() else OrCondition(or)), null)
        } catch (e: IllegalArgumentException) {
            Result(null, e.message)
        }
    }

    private fun parseComparison(text: String): ConditionNode {
        // The operator is chosen by whether '!=' appears anywhere in the text. More than one
        // operator fails the size check, for example 'target.x == 1 == 2' splits into three parts.
        val negated = "!=" in text
        val parts = text.split(if (negated) "!=" else "==")
        require(parts.size == 2) { "expected '<path> == <value>' or '<path> != <value>': $text" }
        val left = parts[0].trim()
        require(left == "target" || left.startsWith("target.")) { "the left side must start with 'target': $left" }
        // 'target' alone gives an empty path, and 'target.id' gives 'id'.
        return ComparisonCondition(left.removePrefix("target").removePrefix("."), negated, parseLiteral(parts[1].trim()))
    }

    private fun parseLiteral(text: String): Literal {
        require(text.isNotEmpty()) { "missing value" }
        return when {
            text == "null" -> Literal.NullLiteral
            text == "true" || text == "false" -> Literal.BooleanLiteral(text.toBoolean())
            // The quotes must match at both ends. The inner text is kept exactly as written, with
            // no escape handling, so 'abc' gives abc.
            text.length >= 2 && (text.first() == '"' || text.first() == '\'') && text.last() == text.first() ->
                Literal.StringLiteral(text.substring(1, text.length - 1))
            // Hex goes through Long and then Double, so 0x1F becomes 31.0 and is compared as a
            // number like any decimal literal.
            text.startsWith("0x", ignoreCase = true) ->
                Literal.NumberLiteral(text.substring(2).toLongOrNull(16)?.toDouble() ?: throw IllegalArgumentException("bad hex number: $text"))
            else -> Literal.NumberLiteral(text.toDoubleOrNull() ?: throw IllegalArgumentException("unsupported value: $text"))
        }
    }
}
