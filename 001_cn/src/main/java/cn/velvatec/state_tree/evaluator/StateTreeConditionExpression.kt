/*
 * Evaluates a guard in two passes. First, each inline script ref is run as a CONDITION script and
 * replaced with true or false. Second, the remaining text is tokenized and parsed by a
 * recursive-descent parser with the precedence or, and, comparison, unary. Literals go through
 * StateTreeVariableDefaults.parse, and other words are read from the SCXML context. Any parse
 * failure makes evaluate return null instead of throwing.
 */
package cn.velvatec.state_tree.evaluator

import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptPhase
import cn.velvatec.state_tree.runtime.StateTreeVariableDefaults
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import org.apache.commons.scxml2.Context

/**
 * Plain guard expressions over context variables: `a && b`, `a || b`, `!a`, parentheses, comparisons
 * (`==`, `!=`, `<`, `<=`, `>`, `>=`) against literals or variables, `true`/`false`, and a bare variable (truthy).
 * An inline script reference inside it (`(hp < 5) && (mgmc_blueprint:ref event="...")`, as the authoring mapper
 * joins an event guard with a blueprint condition) counts as that script's condition result.
 */
object StateTreeConditionExpression {
    /**
     * This only allows a set of characters; it does not check that parentheses balance or that
     * operators are in order.
     */
    private val EXPRESSION = Regex("^[\\w.\\s()!&|=<>'\"+-]+$")
    /**
     * A ref ends before a closing parenthesis, the end of the text, && or ||. So in
     * (mgmc_blueprint:a event="x") && b, only the ref and its attribute match.
     */
    private val INLINE_REF = Regex("(?i)(mgmc_blueprint|blueprint):\\S+?(\\s+\\w+\\s*=\\s*\"[^\"]*\")*(?=\\s*\\)|\\s*$|\\s*&&|\\s*\\|\\|)")

    fun looksLikeExpression(expression: String): Boolean {
        // Refs are replaced with true only so that their colons pass the character check; no
        // script runs here.
        val trimmed = INLINE_REF.replace(expression.trim(), "true")
        return trimmed.isNotEmpty() && EXPRESSION.matches(trimmed)
    }

    /** Null when the text does not parse. */
    fun evaluate(ctx: Context, expression: String): Boolean? = runCatching {
        // Every inline ref runs its script on each evaluation, before parsing, even when the
        // surrounding logic would not need its result.
        val text = INLINE_REF.replace(expression) { if (inlineCondition(ctx, it.value)) "true" else "false" }
        // Tokens left over after or() mean the text was only partly consumed, as in "a b", and the
        // result is null.
        Parser(ctx, tokenize(text)).run { val v = or(); if (pos != tokens.size) null else truthy(v) }
    }.getOrNull()

    /** Runs an inline condition script for the tree's entity; without entity or tree id it fails closed. */
    private fun inlineCondition(ctx: Context, inline: String): Boolean {
        val ref = StateTreeScriptDispatch.parseInline(inline) ?: return false
        val root = StateTreeScriptDispatch.rootContext(ctx)
        val entity = root.get("entity") as? Entity ?: return false
        val stateTreeId = root.get("stateTreeId")?.toString()?.let(ResourceLocation::tryParse) ?: return false
        return StateTreeScriptDispatch.toConditionBoolean(
            StateTreeScriptDispatch.executeRef(entity, stateTreeId, ctx, StateTreeScriptPhase.CONDITION, ref)
        )
    }

    /**
     * Characters that match no pattern, such as a lone & or =, are dropped silently. So "a = b"
     * becomes the tokens a and b, and the leftover token makes the result null.
     */
    private fun tokenize(text: String): List<String> =
        Regex("&&|\\|\\||==|!=|<=|>=|[()!<>]|'[^']*'|\"[^\"]*\"|[\\w.+-]+").findAll(text).map { it.value }.toList()

    private class Parser(val ctx: Context, val tokens: List<String>) {
        var pos = 0

        fun or(): Any? {
            var left = and()
            // Both sides are always parsed and evaluated, and the combined value is a Boolean even
            // when the operands were not.
            while (peek() == "||") { pos++; val right = and(); left = truthy(left) || truthy(right) }
            return left
        }

        fun and(): Any? {
            var left = comparison()
            while (peek() == "&&") { pos++; val right = comparison(); left = truthy(left) && truthy(right) }
            return left
        }

        // Only one comparison is taken per operand, so a < b < c leaves "< c" unconsumed and
        // evaluate returns null.
        fun comparison(): Any? {
            val left = unary()
            val op = peek() ?: return left
            if (op !in setOf("==", "!=", "<", "<=", ">", ">=")) return left
            pos++
            val right = unary()
            // Numbers compare as doubles, so an Int 5 equals the literal 5.0. Otherwise == falls
            // back to comparing toString values.
            val l = (left as? Number)?.toDouble()
            val r = (right as? Number)?.toDouble()
            return when (op) {
                "==" -> if (l != null && r != null) l == r else left?.toString() == right?.toString()
                "!=" -> if (l != null && r != null) l != r else left?.toString() != right?.toString()
                else -> {
                    // An ordering test with a side that is not a number gives false rather than an
                    // error.
                    if (l == null || r == null) return false
                    when (op) { "<" -> l < r; "<=" -> l <= r; ">" -> l > r; else -> l >= r }
                }
            }
        }

        fun unary(): Any? {
            // Running out of tokens throws, and evaluate turns that into null.
            val token = tokens.getOrNull(pos++) ?: error("unexpected end")
            return when {
                token == "!" -> !truthy(unary())
                // check throws when the closing parenthesis is missing, which also gives null.
                token == "(" -> or().also { check(tokens.getOrNull(pos++) == ")") }
                token.length >= 2 && (token.startsWith("'") || token.startsWith("\"")) -> token.substring(1, token.length - 1)
                token == "null" -> null
                token[0].isDigit() || token[0] == '-' || token == "true" || token == "false" -> StateTreeVariableDefaults.parse(token)
                else -> ctx.get(token)
            }
        }

        fun peek(): String? = tokens.getOrNull(pos)
    }

    /**
     * Nonzero numbers are true; strings are true unless they are empty or "false" in any letter
     * case.
     */
    private fun truthy(value: Any?): Boolean = when (value) {
        null -> false
        is Boolean -> value
        is Number -> value.toDouble() != 0.0
        is String -> value.isNotEmpty() && !value.equals("false", true)
        else -> true
    }
}
