/*
 * Parses a small boolean condition language over graph parameters into GraphConditionRule trees,
 * then evaluates them against a GraphContext. Text goes through tokenize into a recursive-descent
 * Parser, where or binds loosest, then and, then not, then primary terms. Each public function
 * parses the text again on every call and falls back to a default or null when parsing fails.
 * triggerSequence walks the parsed tree and reads change-sequence counters stored as graph
 * parameters under keys from GraphParameterChangeMetadata. Each Parser keeps its own token list
 * and cursor, so no state is shared between calls.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.input.GraphParameterChangeMetadata

object GraphConditionRules {
    /**
     * Result of evaluateWithTrace: the rule's outcome with its trace, or the default with a
     * parse-failure note.
     */
    data class Evaluation(
        val result: Boolean,
        val trace: String,
    )

    /**
     * Empty or whitespace-only text tokenizes to just END, so parsePrimary finds no identifier and
     * this returns null.
     */
    fun parse(text: String): GraphConditionRule? {
        return Parser(text).parse()
    }

    /**
     * For example, "a &&" fails to parse because the second operand is missing, so this returns
     * default.
     */
    fun evaluate(
        text: String,
        context: GraphContext,
        default: Boolean = false,
    ): Boolean = parse(text)?.evaluate(context) ?: default

    // 触发序号取各叶子条件所记录参数变化序号中的最大值。
    fun triggerSequence(
        text: String,
        context: GraphContext,
    ): Long? = parse(text)?.let { triggerSequence(it, context) }

    // 解析失败时返回默认值，并在 trace 中记录失败原因。
    fun evaluateWithTrace(
        text: String,
        context: GraphContext,
        default: Boolean = false,
    ): Evaluation {
        // The echoed text has '|' turned into '/' and line breaks into spaces, and it is cut to
        // its first 120 characters.
        val rule = parse(text) ?: return Evaluation(
            default,
            "parse_failed default=$default text=${text.replace('|', '/').replace('\n', ' ').take(120)}",
        )
        return Evaluation(rule.evaluate(context), rule.trace(context))
    }

    // 按规则类型递归读取触发序号。
    private fun triggerSequence(
        rule: GraphConditionRule,
        context: GraphContext,
    ): Long? {
        // And and Or both keep the largest non-null child sequence, so children with 4, null and 9
        // give 9, and all-null children give null. Every other rule kind reaches the else branch
        // and gives null.
        return when (rule) {
            is GraphConditionRule.BooleanValue -> readSequence(
                context,
                GraphParameterChangeMetadata.truthySequenceKey(rule.parameter),
            )
            is GraphConditionRule.Comparison -> comparisonTriggerSequence(rule, context)
            is GraphConditionRule.And -> rule.children
                .mapNotNull { triggerSequence(it, context) }
                .maxOrNull()
            is GraphConditionRule.Or -> rule.children
                .mapNotNull { triggerSequence(it, context) }
                .maxOrNull()
            else -> null
        }
    }

    private fun comparisonTriggerSequence(
        rule: GraphConditionRule.Comparison,
        context: GraphContext,
    ): Long? {
        // A key is chosen only for comparisons whose truth follows the parameter's truthy or falsy
        // change. "speed > 0" reads the truthy key, while "speed > 0.5" gets no key and returns
        // null.
        val key = when (rule.op) {
            ">", ">=", "!=" -> {
                // Zero or negative thresholds, as in ">= -1" or "!= 0", map to the truthy key.
                if (rule.threshold <= 0f) {
                    GraphParameterChangeMetadata.truthySequenceKey(rule.parameter)
                } else {
                    null
                }
            }

            "<", "<=", "==" -> {
                // 等于 1 时读取 truthy 序号；其余阈值为 0 或不小于 1 时读取 falsy 序号。
                if (rule.op == "==" && rule.threshold == 1f) {
                    GraphParameterChangeMetadata.truthySequenceKey(rule.parameter)
                } else if (rule.threshold >= 1f || rule.threshold == 0f) {
                    GraphParameterChangeMetadata.falsySequenceKey(rule.parameter)
                } else {
                    null
                }
            }

            else -> null
        } ?: return null
        return readSequence(context, key)
    }

    // 参数值可能是 Long、其他数值或字符串，这里统一转换成 Long。
    private fun readSequence(
        context: GraphContext,
        key: String,
    ): Long? {
        // A missing parameter or a string such as "12a" gives null, and a Double of 7.9 truncates
        // to 7.
        return when (val raw = context.getGraphParameter(key)) {
            is Long -> raw
            is Number -> raw.toLong()
            is String -> raw.toLongOrNull()
            else -> null
        }
    }

    /**
     * END ends every token list and is also the only token when tokenizing fails.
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
        END,
    }

    /**
     * text keeps the source spelling, so an "AND" keyword token keeps its case.
     */
    private data class Token(
        val kind: TokenKind,
        val text: String,
    )

    /**
     * index is never reset, so parsing starts from the first token only on a fresh Parser.
     */
    private class Parser(text: String) {
        private val tokens = tokenize(text)
        private var index = 0

        fun parse(): GraphConditionRule? {
            // This shortcut matches a single token followed by END, case-insensitively, so
            // "ALWAYS" parses to Always.
            val first = tokens.firstOrNull()?.text?.lowercase()
            if (tokens.size == 2 && (first == "always" || first == "总是")) {
                return GraphConditionRule.Always
            }
            if (tokens.size == 2 && (first == "never" || first == "从不")) {
                return GraphConditionRule.Never
            }

            val expression = parseOr() ?: return null
            // The whole input must be consumed. For "a b", parsing stops after a with an
            // IDENTIFIER still pending, so the result is null.
            return expression.takeIf { peek().kind == TokenKind.END }
        }

        private fun parseOr(): GraphConditionRule? {
            // A failing operand aborts the whole chain with null. A lone operand is returned
            // unwrapped, and "a || b || c" gives one flat Or with three children.
            val children = mutableListOf<GraphConditionRule>(parseAnd() ?: return null)
            while (match(TokenKind.OR) != null) {
                children += parseAnd() ?: return null
            }
            return if (children.size == 1) children.first() else GraphConditionRule.Or(children)
        }

        private fun parseAnd(): GraphConditionRule? {
            val children = mutableListOf<GraphConditionRule>(parseNot() ?: return null)
            while (match(TokenKind.AND) != null) {
                children += parseNot() ?: return null
            }
            return if (children.size == 1) children.first() else GraphConditionRule.And(children)
        }

        private fun parseNot(): GraphConditionRule? {
            if (match(TokenKind.NOT) != null) {
                // The recursion allows stacked negation, so "!!a" or "not not a" gives
                // Not(Not(a)).
                return GraphConditionRule.Not(parseNot() ?: return null)
            }
            return parsePrimary()
        }

        private fun parsePrimary(): GraphConditionRule? {
            if (match(TokenKind.LEFT_PAREN) != null) {
                val expression = parseOr() ?: return null
                // A group without its closing parenthesis, such as "(a", gives null.
                return expression.takeIf { match(TokenKind.RIGHT_PAREN) != null }
            }

            val identifier = match(TokenKind.IDENTIFIER)?.text ?: return null
            // always and never are also matched here, so they work inside larger expressions such
            // as "always && x". An identifier followed by an operator becomes a comparison;
            // otherwise it becomes a truthiness check.
            return when (identifier.lowercase()) {
                "always", "总是" -> GraphConditionRule.Always
                "never", "从不" -> GraphConditionRule.Never
                else -> if (peek().kind == TokenKind.OPERATOR) {
                    parseComparison(identifier)
                } else {
                    GraphConditionRule.BooleanValue(identifier)
                }
            }
        }

        private fun parseComparison(parameter: String): GraphConditionRule? {
            val operator = match(TokenKind.OPERATOR)?.text?.takeIf { it in COMPARISON_OPERATORS }
                ?: return null
            // A numeric right side gives a float Comparison, as in "hp <= 0.5".
            val number = match(TokenKind.NUMBER)?.text?.toFloatOrNull()
            if (number != null) {
                return GraphConditionRule.Comparison(parameter, operator, number)
            }

            // A quoted string or a bare identifier is accepted, so state == 'run' and state == run
            // both compare against "run". "x > run" is rejected by the next check.
            val expected = match(TokenKind.STRING)?.text ?: match(TokenKind.IDENTIFIER)?.text
                ?: return null
            if (operator != "==" && operator != "!=") {
                return null
            }
            // 非数值右值只允许相等比较。
            return GraphConditionRule.StringComparison(parameter, operator, expected)
        }

        private fun match(kind: TokenKind): Token? {
            // match consumes a token only when its kind matches; otherwise the cursor stays put.
            return if (peek().kind == kind) advance() else null
        }

        private fun advance(): Token {
            val token = tokens[index]
            // The cursor stops on the final END token, so later peek and match calls keep seeing
            // END and never index past the list.
            if (index < tokens.lastIndex) {
                index += 1
            }
            return token
        }

        private fun peek(): Token = tokens.getOrElse(index) { Token(TokenKind.END, "") }

        companion object {
            private val COMPARISON_OPERATORS = setOf(">", ">=", "<", "<=", "==", "!=")

            // lexer 将源码字符串拆成 token；未闭合字符串返回 END 让 parser 安全 fail-close。
            private fun tokenize(text: String): List<Token> {
                val result = mutableListOf<Token>()
                var cursor = 0
                while (cursor < text.length) {
                    val char = text[cursor]
                    // The order of branches matters: "&&" and "||" are tested before single
                    // characters. Any character no branch accepts, such as '=', a lone '&' or '|',
                    // discards the whole result.
                    when {
                        char.isWhitespace() -> cursor += 1
                        text.startsWith("&&", cursor) -> {
                            result += Token(TokenKind.AND, "&&")
                            cursor += 2
                        }
                        text.startsWith("||", cursor) -> {
                            result += Token(TokenKind.OR, "||")
                            cursor += 2
                        }
                        char == '(' -> {
                            result += Token(TokenKind.LEFT_PAREN, "(")
                            cursor += 1
                        }
                        char == ')' -> {
                            result += Token(TokenKind.RIGHT_PAREN, ")")
                            cursor += 1
                        }
                        // "!=" is skipped here so that comparisonOperatorAt reads it as one
                        // operator.
                        char == '!' && !text.startsWith("!=", cursor) -> {
                            result += Token(TokenKind.NOT, "!")
                            cursor += 1
                        }
                        // Strings have no escapes and end at the next matching quote, so "it's" is
                        // valid. An unterminated quote returns only END, and parse then yields
                        // null.
                        char == '"' || char == '\'' -> {
                            val quote = char
                            cursor += 1
                            val start = cursor
                            while (cursor < text.length && text[cursor] != quote) {
                                cursor += 1
                            }
                            if (cursor >= text.length) {
                                return listOf(Token(TokenKind.END, ""))
                            }
                            result += Token(TokenKind.STRING, text.substring(start, cursor))
                            cursor += 1
                        }
                        comparisonOperatorAt(text, cursor) != null -> {
                            val operator = comparisonOperatorAt(text, cursor)!!
                            result += Token(TokenKind.OPERATOR, operator)
                            cursor += operator.length
                        }
                        // A minus sign starts a number only when a digit follows it directly; "-
                        // 2" fails. Digits and dots are taken greedily, so "1e3" splits into
                        // NUMBER "1" and IDENTIFIER "e3".
                        char.isDigit() || (char == '-' && cursor + 1 < text.length && text[cursor + 1].isDigit()) -> {
                            val start = cursor
                            cursor += 1
                            while (cursor < text.length && (text[cursor].isDigit() || text[cursor] == '.')) {
                                cursor += 1
                            }
                            result += Token(TokenKind.NUMBER, text.substring(start, cursor))
                        }
                        isIdentifierStart(char) -> {
                            val start = cursor
                            cursor += 1
                            // Names may contain '.', ':', '/', '-' and '$', so "node.speed" and
                            // "a-b" are single identifiers. The words and, or and not, in any
                            // case, become operators and cannot name parameters.
                            while (cursor < text.length && isIdentifierPart(text[cursor])) {
                                cursor += 1
                            }
                            val value = text.substring(start, cursor)
                            result += when (value.lowercase()) {
                                "and" -> Token(TokenKind.AND, value)
                                "or" -> Token(TokenKind.OR, value)
                                "not" -> Token(TokenKind.NOT, value)
                                else -> Token(TokenKind.IDENTIFIER, value)
                            }
                        }
                        else -> return listOf(Token(TokenKind.END, ""))
                    }
                }
                result += Token(TokenKind.END, "")
                return result
            }

            private fun comparisonOperatorAt(text: String, index: Int): String? {
                // The two-character slice is clipped at the end of the text. ">=3" yields ">=",
                // while ">3" is not in the set and falls back to ">". A lone '=' yields null.
                val two = text.substring(index, minOf(index + 2, text.length))
                if (two in COMPARISON_OPERATORS) return two
                return text[index].takeIf { it == '>' || it == '<' }?.toString()
            }

            /**
             * Digits and '-' cannot start a name, so they start numbers instead. isLetter accepts
             * CJK letters, so "总是" tokenizes as an identifier.
             */
            private fun isIdentifierStart(char: Char): Boolean = char.isLetter() || char == '_' || char == '$'

            private fun isIdentifierPart(char: Char): Boolean =
                char.isLetterOrDigit() || char == '_' || char == '.' || char == ':' || char == '$' || char == '/' || char == '-'
        }
    }
}
