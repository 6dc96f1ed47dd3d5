/*
 * Turns a boolean condition over graph parameters into a blend weight between 0 and 1, optionally
 * eased over time. Each evaluation calls weightDecision, which takes the "condition" input port if
 * it is connected and otherwise the parsed condition text, then picks true_weight or false_weight.
 * The text is split into tokens and parsed into a tree of WeightRule nodes, and the tree is cached
 * for as long as the text stays the same. onEvaluate returns that target directly.
 * onUpdateEvaluate eases toward it with smoothDamp and keeps the weight, velocity and last
 * condition result in the update memory store, keyed by this node's id.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.NodeType
import cn.tallenia.spark_core.animation.parallel_graph.binding.ParameterBinding
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

/**
 * 根据数值/字符串/布尔参数条件动态输出混合权重。
 *
 * 条件语法: 参数名 比较运算符 值
 * 支持运算符: >=, <=, ==, !=, >, <
 * 字符串: 比较仅支持 ==, !=
 */
class DynamicWeightNode : NodeInstance() {

    override val capabilities = setOf(NodeCapability.UPDATE_STATEFUL)
    /**
     * Filled only by onInitialize, and only for the four scalar names present in defaultParams;
     * scalarFloat returns its fallback for any name missing here.
     */
    private val scalarBindings = mutableMapOf<String, ParameterBinding>()

    /**
     * Must run before any evaluation: clearing first means a re-initialized node keeps no binding
     * from an older definition. The "condition" parameter is not bound here; rawStringParam reads
     * it on each evaluation.
     */
    override fun onInitialize(context: GraphContext) {
        scalarBindings.clear()
        listOf("true_weight", "false_weight", "enter_smooth_time", "exit_smooth_time").forEach { parameterName ->
            definition.defaultParams[parameterName]?.let { raw ->
                scalarBindings[parameterName] = ParameterBinding.parse((dynamicLiteral(raw) ?: raw.value)!!)
            }
        }
    }

    /**
     * Stateless path: returns the clamped target immediately and neither reads nor writes the
     * memory store.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromFloat(weightDecision(context).target)
    }

    /**
     * Stateful path: moves the stored weight toward the target, using enter_smooth_time while the
     * condition holds and exit_smooth_time while it does not; negative times are raised to 0.
     */
    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        val decision = weightDecision(context)
        val target = decision.target
        val smoothTime = if (decision.satisfied) {
            scalarFloat("enter_smooth_time", context, 0.0f).coerceAtLeast(0.0f)
        } else {
            scalarFloat("exit_smooth_time", context, 0.0f).coerceAtLeast(0.0f)
        }
        // Snaps straight to the target when smoothing is off, time has not advanced, or the update
        // is teleporting. Velocity is cleared so a later smoothed frame starts from rest.
        if (smoothTime <= 0.0f || updateContext.deltaTime <= 0.0f || updateContext.isTeleporting) {
            updateContext.memoryStore.write(id, MEMORY_WEIGHT, target)
            updateContext.memoryStore.write(id, MEMORY_VELOCITY, 0.0f)
            updateContext.memoryStore.write(id, MEMORY_SATISFIED, decision.satisfied)
            return NodeOutput.fromFloat(target)
        }

        // On the first smoothed frame there is no stored weight, so the current weight is the
        // target itself and no ramp from 0 happens.
        val current = updateContext.memoryStore.read(id, MEMORY_WEIGHT) as Float?
            ?: target
        // 条件状态切换时速度清零
        val conditionResetChanged =
            (updateContext.memoryStore.read(id, MEMORY_SATISFIED) as Boolean?)?.let { it != decision.satisfied } ?: false
        // A missing stored condition result (first frame) counts as unchanged, so the stored
        // velocity is used, or 0 if none is stored.
        val velocity = if (conditionResetChanged) 0.0f else updateContext.memoryStore.read(id, MEMORY_VELOCITY) as Float? ?: 0.0f
        // smoothDamp returns the eased weight and the new velocity for this deltaTime.
        val (nextWeight, nextVelocity) = smoothDamp(current, target, velocity, smoothTime, updateContext.deltaTime)
        // A NaN or infinite result falls back to the target; a finite one is clamped, for example
        // 1.03 becomes 1.0.
        val safeNextWeight = nextWeight
            .takeIf { it.isFinite() }
            ?.coerceIn(0.0f, 1.0f)
            ?: target
        updateContext.memoryStore.write(id, MEMORY_WEIGHT, safeNextWeight)
        // A non-finite velocity is stored as 0 so it cannot carry into later frames.
        updateContext.memoryStore.write(id, MEMORY_VELOCITY, nextVelocity.takeIf { it.isFinite() } ?: 0.0f)
        updateContext.memoryStore.write(id, MEMORY_SATISFIED, decision.satisfied)
        return NodeOutput.fromFloat(safeNextWeight)
    }

    /**
     * Result: a true condition gives true_weight (default 1), a false one gives false_weight
     * (default 0). The value is clamped to [0, 1], and a non-finite value becomes 0; for example,
     * true_weight 1.5 gives 1.0.
     */
    private fun weightDecision(context: GraphContext): WeightDecision {
        // A missing or blank condition parameter becomes "always", so an unconfigured node outputs
        // true_weight.
        val conditionText = rawStringParam("condition", "always").trim().ifBlank { "always" }
        val conditionInput = getInputOrNull("condition")?.booleanValue
        // A connected boolean input takes precedence, and then the text rule is neither parsed nor
        // evaluated.
        val satisfied = conditionInput ?: rule(conditionText).evaluate(context)
        val target = if (satisfied) {
            scalarFloat("true_weight", context, 1.0f)
        } else {
            scalarFloat("false_weight", context, 0.0f)
        }.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: 0.0f

        return WeightDecision(
            target = target,
            satisfied = satisfied,
            conditionText = conditionText,
            usedConditionInput = conditionInput != null
        )
    }

    /**
     * Single-entry cache: it holds only the most recently parsed text and its rule.
     */
    private var cachedRuleText: String? = null
    private var cachedRule: WeightRule = WeightRule.Always

    /**
     * Text that fails to parse is cached as Never, so a bad condition yields false_weight and is
     * not parsed again until the text changes.
     */
    private fun rule(text: String): WeightRule {
        if (text == cachedRuleText) return cachedRule
        cachedRuleText = text
        cachedRule = WeightRuleParser(text).parse() ?: WeightRule.Never
        return cachedRule
    }

    /**
     * Converts the resolved binding value: numbers directly, numeric strings by parsing ("0.25"
     * gives 0.25), booleans as 1 or 0. Unparsable strings and other types use the fallback.
     */
    private fun scalarFloat(parameterName: String, context: GraphContext, fallback: Float): Float {
        val binding = scalarBindings[parameterName] ?: return fallback
        return when (val value = binding.resolve(context)) {
            is Number -> value.toFloat()
            is String -> value.toFloatOrNull() ?: fallback
            is Boolean -> if (value) 1.0f else 0.0f
            else -> fallback
        }
    }

    /**
     * Turns the parameter's number, boolean or string literal into text; a missing parameter, or
     * one that matches none of these, gives the fallback.
     */
    private fun rawStringParam(name: String, fallback: String): String {
        val dynamic = definition.defaultParams[name]
        return dynamic?.let { dynamicLiteral(it) }?.toString() ?: fallback
    }

    /**
     * Tries number, then boolean, then string, and returns the first that succeeds, or null.
     */
    private fun dynamicLiteral(dynamic: com.mojang.serialization.Dynamic<*>): Any? {
        return dynamic.asNumber().result().map { it as Any? }
            .orElseGet { dynamic.asBoolean().result().map { it as Any? }
                .orElseGet { dynamic.asString().result().map { it as Any? }.orElse(null) } }
    }

    /**
     * One evaluation's outcome; onUpdateEvaluate uses satisfied to choose a smoothing time and to
     * detect condition flips.
     */
    private data class WeightDecision(
        val target: Float,
        val satisfied: Boolean,
        val conditionText: String,
        val usedConditionInput: Boolean
    )

    /**
     * Parsed condition tree. Each variant evaluates against the graph context at call time, so
     * parameter changes take effect on the next evaluation.
     */
    private sealed interface WeightRule {
        fun evaluate(context: GraphContext): Boolean

        data object Always : WeightRule {
            override fun evaluate(context: GraphContext): Boolean = true
        }

        data object Never : WeightRule {
            override fun evaluate(context: GraphContext): Boolean = false
        }

        /**
         * Numeric comparison. A missing or non-numeric parameter makes every operator false,
         * including "!=".
         */
        data class Comparison(val parameter: String, val op: String, val threshold: Float) : WeightRule {
            override fun evaluate(context: GraphContext): Boolean {
                val actual = readFloat(context, parameter) ?: return false
                return when (op) {
                    ">" -> actual > threshold
                    ">=" -> actual >= threshold
                    "<" -> actual < threshold
                    "<=" -> actual <= threshold
                    "==" -> actual == threshold
                    "!=" -> actual != threshold
                    else -> false
                }
            }
        }

        /**
         * Compares trimmed text without regard to case, so "Idle" == "idle" holds. Any operator
         * other than == or != yields false, as does a missing or blank value.
         */
        data class StringComparison(val parameter: String, val op: String, val expected: String) : WeightRule {
            override fun evaluate(context: GraphContext): Boolean {
                if (op != "==" && op != "!=") return false
                val actual = readString(context, parameter) ?: return false
                val matches = actual.equals(expected, ignoreCase = true)
                return if (op == "==") matches else !matches
            }
        }

        /**
         * Bare parameter name: true only when readBoolean recognises a truthy value; unknown
         * values count as false.
         */
        data class BooleanValue(val parameter: String) : WeightRule {
            override fun evaluate(context: GraphContext): Boolean = readBoolean(context, parameter) ?: false
        }

        /**
         * And and Or both return false for an empty child list; the parser itself always builds
         * them with two or more children.
         */
        data class And(val children: List<WeightRule>) : WeightRule {
            override fun evaluate(context: GraphContext): Boolean = children.isNotEmpty() && children.all { it.evaluate(context) }
        }

        data class Or(val children: List<WeightRule>) : WeightRule {
            override fun evaluate(context: GraphContext): Boolean = children.isNotEmpty() && children.any { it.evaluate(context) }
        }

        data class Not(val child: WeightRule) : WeightRule {
            override fun evaluate(context: GraphContext): Boolean = !child.evaluate(context)
        }

        companion object {
            /**
             * Names starting with "$" are resolved as parameter bindings, and any exception there
             * becomes null. Other names are read as graph parameters.
             */
            private fun readRaw(context: GraphContext, parameter: String): Any? {
                return if (parameter.startsWith("$")) {
                    runCatching { ParameterBinding.parse(parameter).resolve(context) }.getOrNull()
                } else {
                    context.getGraphParameter(parameter)
                }
            }

            /**
             * Booleans count as 1 or 0. Unparsable strings, other types and non-finite numbers
             * give null.
             */
            private fun readFloat(context: GraphContext, parameter: String): Float? {
                val value = readRaw(context, parameter)
                return when (value) {
                    is Number -> value.toFloat()
                    is String -> value.toFloatOrNull()
                    is Boolean -> if (value) 1.0f else 0.0f
                    else -> null
                }?.takeIf { it.isFinite() }
            }

            /**
             * Stringifies and trims the raw value; an empty result is treated as absent.
             */
            private fun readString(context: GraphContext, parameter: String): String? {
                return readRaw(context, parameter)?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            }

            /**
             * Numbers are true when non-zero. Strings are matched after trimming and lower-casing
             * against English words, digits and their Chinese equivalents; anything else gives
             * null.
             */
            private fun readBoolean(context: GraphContext, parameter: String): Boolean? {
                return when (val value = readRaw(context, parameter)) {
                    is Boolean -> value
                    is Number -> value.toDouble() != 0.0
                    is String -> when (value.trim().lowercase(java.util.Locale.ROOT)) {
                        "true", "1", "on", "是", "开", "yes" -> true
                        "false", "0", "off", "否", "关", "no" -> false
                        else -> null
                    }
                    else -> null
                }
            }
        }
    }

    /**
     * END marks the end of input and is also the only token returned when tokenizing fails.
     */
    private enum class TokenKind {
        IDENTIFIER,
        NUMBER,
        STRING,
        OPERATOR,
        AND,
        OR,
        NOT,
        LEFT_PAREN,
        RIGHT_PAREN,
        END
    }

    private data class Token(val kind: TokenKind, val text: String)

    /**
     * Recursive-descent parser. Precedence from lowest to highest is or, and, not, then a
     * parenthesised group or a single term. For example, "a > 1 && b || c" parses as Or(And(a > 1,
     * b), c).
     */
    private class WeightRuleParser(text: String) {
        private val tokens = tokenize(text)
        private var index = 0

        /**
         * Returns null when any part fails or when tokens remain unconsumed; rule() then
         * substitutes Never.
         */
        fun parse(): WeightRule? {
            val first = tokens.firstOrNull()?.text?.lowercase(java.util.Locale.ROOT)
            // Size 2 means one word followed by END, so a condition made only of an always or
            // never keyword (English or Chinese) is handled here. Those keywords can also appear
            // inside larger expressions, through parsePrimary.
            if (tokens.size == 2 && (first == "always" || first == "总是")) return WeightRule.Always
            if (tokens.size == 2 && (first == "never" || first == "从不")) return WeightRule.Never

            val result = parseOr() ?: return null
            return result.takeIf { peek().kind == TokenKind.END }
        }

        /**
         * Collects operands joined by or; a single operand is returned unwrapped rather than as a
         * one-child Or.
         */
        private fun parseOr(): WeightRule? {
            val children = mutableListOf(parseAnd() ?: return null)
            while (match(TokenKind.OR) != null) {
                children += parseAnd() ?: return null
            }
            return if (children.size == 1) children.first() else WeightRule.Or(children)
        }

        private fun parseAnd(): WeightRule? {
            val children = mutableListOf(parseNot() ?: return null)
            while (match(TokenKind.AND) != null) {
                children += parseNot() ?: return null
            }
            return if (children.size == 1) children.first() else WeightRule.And(children)
        }

        /**
         * Recursive, so "not not a" becomes Not(Not(a)).
         */
        private fun parseNot(): WeightRule? {
            if (match(TokenKind.NOT) != null) {
                return WeightRule.Not(parseNot() ?: return null)
            }
            return parsePrimary()
        }

        /**
         * A "(" must be closed by a matching ")" after its inner expression, otherwise the whole
         * parse fails.
         */
        private fun parsePrimary(): WeightRule? {
            if (match(TokenKind.LEFT_PAREN) != null) {
                val child = parseOr() ?: return null
                return if (match(TokenKind.RIGHT_PAREN) != null) child else null
            }

            val parameter = match(TokenKind.IDENTIFIER)?.text ?: return null
            val keyword = parameter.lowercase(java.util.Locale.ROOT)
            if (keyword == "always" || keyword == "总是") return WeightRule.Always
            if (keyword == "never" || keyword == "从不") return WeightRule.Never
            // An identifier followed by an operator starts a comparison; on its own it is a
            // boolean test.
            if (peek().kind == TokenKind.OPERATOR) return parseComparison(parameter)
            return WeightRule.BooleanValue(parameter)
        }

        /**
         * A number on the right gives a numeric comparison, for example "speed >= 0.5". A quoted
         * string or a bare word is allowed only with == or !=, so "state == idle" parses but
         * "speed > fast" fails.
         */
        private fun parseComparison(parameter: String): WeightRule? {
            val op = match(TokenKind.OPERATOR)?.text ?: return null
            if (op !in COMPARISON_OPERATORS) return null

            // A malformed number such as "1.2.3" gives null here. The token is not consumed, so
            // neither the string nor the identifier match succeeds and the comparison fails.
            val number = match(TokenKind.NUMBER)?.text?.toFloatOrNull()
            if (number != null) {
                return WeightRule.Comparison(parameter, op, number)
            }

            val expected = match(TokenKind.STRING)?.text
                ?: match(TokenKind.IDENTIFIER)?.text
            return if (expected != null && (op == "==" || op == "!=")) {
                WeightRule.StringComparison(parameter, op, expected)
            } else {
                null
            }
        }

        /**
         * Consumes the current token only when its kind matches, leaving the position unchanged
         * otherwise.
         */
        private fun match(kind: TokenKind): Token? {
            if (peek().kind != kind) return null
            return advance()
        }

        /**
         * Never moves past the last token, so once END is reached, further reads keep returning
         * END.
         */
        private fun advance(): Token {
            val token = tokens[index]
            if (index < tokens.lastIndex) index++
            return token
        }

        /**
         * The fallback END covers any index outside the list.
         */
        private fun peek(): Token = tokens.getOrElse(index) { Token(TokenKind.END, "") }

        companion object {
            private val COMPARISON_OPERATORS = setOf(">", ">=", "<", "<=", "==", "!=")

            /**
             * Splits the text into tokens ending with END. Any unrecognised character or
             * unterminated quote makes the whole result a single END token, which the parser
             * rejects.
             */
            private fun tokenize(text: String): List<Token> {
                val tokens = mutableListOf<Token>()
                var cursor = 0
                while (cursor < text.length) {
                    val char = text[cursor]
                    if (char.isWhitespace()) {
                        cursor++
                        continue
                    }

                    when {
                        // Two-character logical operators are checked first; a lone "&" or "|"
                        // matches nothing below and fails tokenizing.
                        text.startsWith("&&", cursor) -> {
                            tokens += Token(TokenKind.AND, "&&")
                            cursor += 2
                            continue
                        }
                        text.startsWith("||", cursor) -> {
                            tokens += Token(TokenKind.OR, "||")
                            cursor += 2
                            continue
                        }
                        char == '(' -> {
                            tokens += Token(TokenKind.LEFT_PAREN, "(")
                            cursor++
                            continue
                        }
                        char == ')' -> {
                            tokens += Token(TokenKind.RIGHT_PAREN, ")")
                            cursor++
                            continue
                        }
                        // "!" is negation unless it begins "!=", which falls through to the
                        // comparison-operator branch.
                        char == '!' && !text.startsWith("!=", cursor) -> {
                            tokens += Token(TokenKind.NOT, "!")
                            cursor++
                            continue
                        }
                        // Either quote character opens a string that runs to the same quote
                        // character, with no escapes; the quotes are dropped from the token text.
                        char == '"' || char == '\'' -> {
                            val quote = char
                            val start = ++cursor
                            while (cursor < text.length && text[cursor] != quote) cursor++
                            if (cursor >= text.length) return listOf(Token(TokenKind.END, ""))
                            tokens += Token(TokenKind.STRING, text.substring(start, cursor))
                            cursor++
                            continue
                        }
                        comparisonOperatorAt(text, cursor) != null -> {
                            val operator = comparisonOperatorAt(text, cursor) ?: break
                            tokens += Token(TokenKind.OPERATOR, operator)
                            cursor += operator.length
                            continue
                        }
                        // A number is digits with optional dots and an optional leading "-"
                        // directly before a digit. ".5" starts with neither and fails tokenizing;
                        // "-1" after an operator becomes a number.
                        char.isDigit() || (char == '-' && cursor + 1 < text.length && text[cursor + 1].isDigit()) -> {
                            val start = cursor++
                            while (cursor < text.length && (text[cursor].isDigit() || text[cursor] == '.')) cursor++
                            tokens += Token(TokenKind.NUMBER, text.substring(start, cursor))
                            continue
                        }
                        // Keywords and, or and not are matched without regard to case; every other
                        // word becomes an identifier.
                        isIdentifierStart(char) -> {
                            val start = cursor++
                            while (cursor < text.length && isIdentifierPart(text[cursor])) cursor++
                            val word = text.substring(start, cursor)
                            tokens += when (word.lowercase(java.util.Locale.ROOT)) {
                                "and" -> Token(TokenKind.AND, word)
                                "or" -> Token(TokenKind.OR, word)
                                "not" -> Token(TokenKind.NOT, word)
                                else -> Token(TokenKind.IDENTIFIER, word)
                            }
                            continue
                        }
                    }
                    // Reached only when no branch matched the current character.
                    return listOf(Token(TokenKind.END, ""))
                }
                tokens += Token(TokenKind.END, "")
                return tokens
            }

            /**
             * Tries two characters first so ">=" is not split into ">" and "=". A single "=" is
             * not an operator, so "a = 1" fails.
             */
            private fun comparisonOperatorAt(text: String, index: Int): String? {
                val two = text.substring(index, (index + 2).coerceAtMost(text.length))
                return if (two in COMPARISON_OPERATORS) two else if (text[index] == '>' || text[index] == '<') text[index].toString() else null
            }

            private fun isIdentifierStart(char: Char): Boolean = char.isLetter() || char == '_' || char == '$'

            /**
             * Allows dots, colons, slashes, dashes and "$" inside names, so "minecraft:speed" or
             * "$a.b" is one identifier and "a-1" is not a subtraction.
             */
            private fun isIdentifierPart(char: Char): Boolean = char.isLetterOrDigit() || char == '_' || char == '.' || char == ':' || char == '$' || char == '/' || char == '-'
        }
    }

    companion object {
        const val NODE_TYPE: String = "sparkcore:dynamic_weight"
        /**
         * Keys inside this node's slot in the update memory store; they hold the last weight,
         * velocity and condition result.
         */
        private const val MEMORY_WEIGHT = "weight"
        private const val MEMORY_VELOCITY = "velocity"
        private const val MEMORY_SATISFIED = "satisfied"
        /**
         * Single float output carrying the computed weight.
         */
        val OUTPUT_PORTS = listOf(PortDefinition("weight", DataType.FLOAT, false))
        val METADATA = mapOf(
            "type" to NodeType.MODIFIER,
            "description" to "根据参数条件输出动态混合权重",
            "parameters" to mapOf(
                "condition" to "参数条件表达式",
                "true_weight" to "条件满足时输出",
                "false_weight" to "条件不满足时输出",
                "enter_smooth_time" to "条件满足时的进入平滑时间",
                "exit_smooth_time" to "条件不满足时的退出平滑时间"
            )
        )
    }
}
