/*
 * Evaluates condition trees against a GraphContext and produces one-line diagnostic traces of
 * them. Leaf rules read a named parameter through the shared companion helpers. readRaw fetches
 * the value, and readFloat, readString and readBoolean coerce it, returning null when it cannot be
 * used, so the leaf evaluates to false. And, Or and Not combine child rules recursively. Each
 * trace calls evaluate again, so tracing re-reads the context instead of reusing an earlier
 * result.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.binding.ParameterBinding
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

sealed interface GraphConditionRule {
    fun evaluate(context: GraphContext): Boolean
    fun trace(context: GraphContext): String

    data object Always : GraphConditionRule {
        override fun evaluate(context: GraphContext): Boolean = true
        override fun trace(context: GraphContext): String = "always=true"
    }

    data object Never : GraphConditionRule {
        override fun evaluate(context: GraphContext): Boolean = false
        override fun trace(context: GraphContext): String = "never=false"
    }

    data class Comparison(
        val parameter: String,
        val op: String,
        val threshold: Float
    ) : GraphConditionRule {
        override fun evaluate(context: GraphContext): Boolean {
            // A missing or unusable value makes every operator false, including "!=". An unknown
            // op string also falls through to false. "==" compares floats exactly.
            val value = readFloat(context, parameter) ?: return false
            return when (op) {
                "<" -> value < threshold
                "<=" -> value <= threshold
                ">" -> value > threshold
                ">=" -> value >= threshold
                "==" -> value == threshold
                "!=" -> value != threshold
                else -> false
            }
        }

        override fun trace(context: GraphContext): String {
            val raw = readRaw(context, parameter)
            val number = readFloat(context, parameter)
            // The parameter is read three times here: raw, number, and again inside evaluate.
            return "$parameter raw=${formatRaw(raw)} number=${number ?: "null"} op=$op expected=$threshold result=${evaluate(context)}"
        }
    }

    data class StringComparison(
        val parameter: String,
        val op: String,
        val expected: String
    ) : GraphConditionRule {
        override fun evaluate(context: GraphContext): Boolean {
            // Unsupported operators are rejected before the parameter is read. Matching ignores
            // case, so "Idle" == "idle" is true. A blank value reads as null, so even "!=" is
            // false for it.
            if (op != "==" && op != "!=") return false
            val value = readString(context, parameter) ?: return false
            return when (op) {
                "==" -> value.equals(expected, true)
                "!=" -> !value.equals(expected, true)
                else -> false
            }
        }

        override fun trace(context: GraphContext): String {
            val raw = readRaw(context, parameter)
            val text = readString(context, parameter)
            return "$parameter raw=${formatRaw(raw)} text=${text ?: "null"} op=$op expected=$expected result=${evaluate(context)}"
        }
    }

    data class BooleanValue(
        val parameter: String
    ) : GraphConditionRule {
        /**
         * A missing or unrecognised value counts as false.
         */
        override fun evaluate(context: GraphContext): Boolean = readBoolean(context, parameter) ?: false
        override fun trace(context: GraphContext): String {
            val raw = readRaw(context, parameter)
            val bool = readBoolean(context, parameter)
            return "$parameter raw=${formatRaw(raw)} bool=${bool ?: "null"} result=${evaluate(context)}"
        }
    }

    data class And(val children: List<GraphConditionRule>) : GraphConditionRule {
        /**
         * An empty child list gives false, unlike Kotlin's all, which is true on empty. all stops
         * at the first false child.
         */
        override fun evaluate(context: GraphContext): Boolean = children.isNotEmpty() && children.all { it.evaluate(context) }
        override fun trace(context: GraphContext): String = "and(${children.joinToString(";") { it.trace(context) }}) result=${evaluate(context)}"
    }

    data class Or(val children: List<GraphConditionRule>) : GraphConditionRule {
        /**
         * An empty child list gives false. any stops at the first true child.
         */
        override fun evaluate(context: GraphContext): Boolean = children.isNotEmpty() && children.any { it.evaluate(context) }
        override fun trace(context: GraphContext): String = "or(${children.joinToString(";") { it.trace(context) }}) result=${evaluate(context)}"
    }

    data class Not(val child: GraphConditionRule) : GraphConditionRule {
        /**
         * Because leaves fail closed, Not turns a missing parameter into true.
         */
        override fun evaluate(context: GraphContext): Boolean = !child.evaluate(context)
        override fun trace(context: GraphContext): String = "not(${child.trace(context)}) result=${evaluate(context)}"
    }

    companion object {
        // Names starting with '$' are bindings resolved against the context; a failed resolve yields null.
        private fun readRaw(context: GraphContext, parameter: String): Any? {
            return if (parameter.startsWith("\$")) {
                // runCatching swallows parse or resolve failures, so a bad binding behaves like an
                // absent value.
                runCatching { ParameterBinding.parse(parameter).resolve(context) }.getOrNull()
            } else {
                context.getGraphParameter(parameter)
            }
        }

        private fun readString(context: GraphContext, parameter: String): String? {
            val raw = readRaw(context, parameter) ?: return null
            // Whitespace-only values, such as "  ", become null.
            return raw.toString().trim().takeIf { it.isNotEmpty() }
        }

        private fun formatRaw(raw: Any?): String {
            if (raw == null) return "null"
            // Pipes and newlines are replaced so the trace stays on one line, and the result is
            // cut to 80 characters.
            return raw.toString().replace('|', '/').replace('\n', ' ').take(80)
        }

        private fun readFloat(context: GraphContext, parameter: String): Float? {
            val raw = readRaw(context, parameter)
            // Booleans map to 1f or 0f, so a flag can be tested with a comparison such as ">= 1".
            // A string that does not parse gives null.
            val value = when (raw) {
                is Number -> raw.toFloat()
                is String -> raw.toFloatOrNull()
                is Boolean -> if (raw) 1f else 0f
                else -> null
            } ?: return null
            // NaN and infinite values become null, so they fail every comparison.
            return value.takeIf { it.isFinite() }
        }

        private fun readBoolean(context: GraphContext, parameter: String): Boolean? {
            val raw = readRaw(context, parameter) ?: return null
            // Any nonzero number is true, so 0.5 reads as true. Strings are trimmed and
            // lowercased, then matched against a fixed set of true and false words. Anything else
            // gives null.
            return when (raw) {
                is Boolean -> raw
                is Number -> raw.toDouble() != 0.0
                is String -> when (raw.trim().lowercase()) {
                    "1", "true", "yes", "on", "开", "是" -> true
                    "0", "false", "no", "off", "关", "否" -> false
                    else -> null
                }
                else -> null
            }
        }
    }
}
