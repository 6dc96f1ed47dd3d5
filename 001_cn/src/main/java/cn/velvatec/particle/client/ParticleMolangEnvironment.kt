/*
 * Each expression text is compiled once by a recursive-descent parser into a tree of closures and
 * cached in a map shared by every environment. Evaluating it then reads variables from this
 * environment's values map. Precedence from loosest to tightest is ternary, then ||, then &&, then
 * comparisons, then + and -, then * and /, then unary operators, then numbers, names, calls and
 * parentheses. Any parse or evaluation error makes the whole expression evaluate to 0.
 */
package cn.velvatec.particle.client

import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A compiled expression: a closure evaluated against an environment.
 */
private typealias Expr = (ParticleMolangEnvironment) -> Float

/**
 * Evaluates the Molang expressions of particle definitions: numbers, variables ("variable.x" or
 * "v.x", likewise "query"/"q" and "temp"/"t"), the math functions, arithmetic, comparisons, logic and
 * "a ? b : c". Unknown names read as 0.
 */
class ParticleMolangEnvironment(private val random: Random = Random()) {
    /**
     * Keys are stored canonical, so "v.x" and "variable.x" name one value.
     */
    private val values = HashMap<String, Float>()

    fun set(name: String, value: Float) {
        values[canonical(name)] = value
    }

    fun get(name: String): Float = values[canonical(name)] ?: 0f

    fun eval(expression: String?): Float {
        val text = expression?.trim().orEmpty()
        if (text.isEmpty()) return 0f
        // Plain numbers such as "1.5" skip the parser and the cache.
        text.toFloatOrNull()?.let { return it }
        // The cache is keyed by the trimmed text; a parse that throws is never stored, so bad text
        // is parsed again on every call and each time yields 0.
        return runCatching { compiled.getOrPut(text) { Parser(text).parse() }(this) }.getOrDefault(0f)
    }

    /**
     * Entries that are missing evaluate as 0, since eval treats null as empty.
     */
    fun evalVec3(expressions: Array<String>): FloatArray = FloatArray(3) { eval(expressions.getOrNull(it)) }

    /**
     * sin and cos take degrees, so math.sin(90) is 1. random_integer includes both bounds: for 1
     * and 3 it floors 1 plus a random part of 3, giving 1 to 3. Too few arguments throw, and eval
     * turns that into 0.
     */
    private fun call(name: String, args: List<Float>): Float = when (canonical(name)) {
        "math.random" -> args[0] + random.nextFloat() * (args[1] - args[0])
        "math.random_integer" -> floor(args[0] + random.nextFloat() * (args[1] - args[0] + 1)).toFloat()
        "math.sin" -> sin(args[0] * PI / 180).toFloat()
        "math.cos" -> cos(args[0] * PI / 180).toFloat()
        "math.abs" -> abs(args[0])
        "math.sqrt" -> sqrt(args[0])
        "math.floor" -> floor(args[0])
        "math.min" -> minOf(args[0], args[1])
        "math.max" -> maxOf(args[0], args[1])
        "math.clamp" -> args[0].coerceIn(args[1], args[2])
        "math.lerp" -> args[0] + (args[1] - args[0]) * args[2]
        else -> 0f
    }

    private class Parser(private val text: String) {
        private var pos = 0

        private fun expr(body: (ParticleMolangEnvironment) -> Float): Expr = body

        /**
         * The whole text must be used up; text left over after a full expression throws.
         */
        fun parse(): Expr = ternary().also { skip(); require(pos == text.length) { "Molang: unexpected '${text.substring(pos)}'" } }

        private fun ternary(): Expr {
            val condition = or()
            // Branches recurse into ternary, so "a ? b : c ? d : e" groups to the right.
            if (!eat("?")) return condition
            val yes = ternary()
            require(eat(":")) { "Molang: missing ':'" }
            val no = ternary()
            return expr { env -> if (condition(env) != 0f) yes(env) else no(env) }
        }

        /**
         * Both sides are always evaluated, without short-circuiting, and the result is 1 or 0.
         */
        private fun or(): Expr = binary(::and, "||") { a, b -> if (a != 0f || b != 0f) 1f else 0f }
        private fun and(): Expr = binary(::compare, "&&") { a, b -> if (a != 0f && b != 0f) 1f else 0f }

        private fun compare(): Expr {
            var left = sum()
            while (true) {
                // The two-character operators are tried first so that "<=" is not read as "<"
                // followed by "=".
                val op = listOf("<=", ">=", "==", "!=", "<", ">").firstOrNull(::eat) ?: return left
                val l = left
                val r = sum()
                // Comparisons chain to the left: in "a < b < c" the 1 or 0 from "a < b" is
                // compared with c.
                left = expr { env ->
                    val a = l(env); val b = r(env)
                    val result = when (op) { "<=" -> a <= b; ">=" -> a >= b; "==" -> a == b; "!=" -> a != b; "<" -> a < b; else -> a > b }
                    if (result) 1f else 0f
                }
            }
        }

        private fun sum(): Expr {
            var left = product()
            while (true) {
                val op = listOf("+", "-").firstOrNull(::eat) ?: return left
                val l = left
                val r = product()
                left = if (op == "+") expr { l(it) + r(it) } else expr { l(it) - r(it) }
            }
        }

        private fun product(): Expr {
            var left = unary()
            while (true) {
                val op = listOf("*", "/").firstOrNull(::eat) ?: return left
                val l = left
                val r = unary()
                // Division by zero yields 0 instead of infinity, so "5 / 0" is 0.
                left = if (op == "*") expr { l(it) * r(it) } else expr { env -> r(env).let { d -> if (d == 0f) 0f else l(env) / d } }
            }
        }

        private fun unary(): Expr = when {
            // Unary minus binds tighter than *, so "-2 * 3" is (-2) * 3.
            eat("-") -> unary().let { e -> expr { -e(it) } }
            eat("!") -> unary().let { e -> expr { if (e(it) == 0f) 1f else 0f } }
            else -> primary()
        }

        private fun primary(): Expr {
            skip()
            if (eat("(")) return ternary().also { require(eat(")")) { "Molang: missing ')'" } }
            val start = pos
            // A number is a run of digits and dots; a second dot makes toFloat throw, so the
            // expression is 0. A trailing f, as in "1.5f", is skipped.
            if (pos < text.length && (text[pos].isDigit() || text[pos] == '.')) {
                while (pos < text.length && (text[pos].isDigit() || text[pos] == '.')) pos++
                val number = text.substring(start, pos).toFloat()
                if (pos < text.length && text[pos].lowercaseChar() == 'f') pos++
                return expr { number }
            }
            // Names may contain dots, as in "v.speed" or "math.sin".
            while (pos < text.length && (text[pos].isLetterOrDigit() || text[pos] == '_' || text[pos] == '.')) pos++
            val name = text.substring(start, pos)
            require(name.isNotEmpty()) { "Molang: expected a value at $start" }
            if (canonical(name) == "math.pi") return expr { PI.toFloat() }
            // A name without parentheses is read from the environment at evaluation time, so one
            // compiled closure sees each later set call.
            if (!eat("(")) return expr { env -> env.get(name) }
            val args = mutableListOf<Expr>()
            if (!eat(")")) {
                do { args += ternary() } while (eat(","))
                require(eat(")")) { "Molang: missing ')'" }
            }
            // The arguments are evaluated in order on every call.
            return expr { env -> env.call(name, args.map { it(env) }) }
        }

        private fun binary(next: () -> Expr, token: String, apply: (Float, Float) -> Float): Expr {
            var left = next()
            while (eat(token)) {
                val l = left
                val r = next()
                left = expr { apply(l(it), r(it)) }
            }
            return left
        }

        /**
         * Whitespace before the token is skipped even when it does not match.
         */
        private fun eat(token: String): Boolean {
            skip()
            if (!text.startsWith(token, pos)) return false
            pos += token.length
            return true
        }

        private fun skip() {
            while (pos < text.length && text[pos].isWhitespace()) pos++
        }
    }

    private companion object {
        /**
         * Shared by every environment, since compiled closures hold no values of their own.
         */
        val compiled = ConcurrentHashMap<String, Expr>()

        /**
         * Only the first segment is rewritten: "V.Speed" becomes "variable.speed", and a name with
         * no dot is just lowercased.
         */
        fun canonical(name: String): String {
            val lower = name.trim().lowercase()
            val dot = lower.indexOf('.')
            if (dot < 0) return lower
            val scope = when (val prefix = lower.substring(0, dot)) {
                "v" -> "variable"; "q" -> "query"; "t" -> "temp"; "c" -> "context"
                else -> prefix
            }
            return scope + lower.substring(dot)
        }
    }
}
