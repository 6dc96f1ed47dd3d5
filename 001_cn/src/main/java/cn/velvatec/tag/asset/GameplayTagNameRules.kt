/*
 * Checks and splits dot-separated tag names. Every function trims its input with clean, so
 * surrounding whitespace never changes the result.
 */
package cn.velvatec.tag.asset

object GameplayTagNameRules {
    private val namePattern = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)*")

    fun clean(raw: String): String = raw.trim()

    fun isValid(raw: String): Boolean = namePattern.matches(clean(raw))

    /**
     * For "A.B.C" this gives "A.B". A name without a dot gives null.
     */
    fun parentOf(raw: String): String? = clean(raw).substringBeforeLast('.', "").takeIf(String::isNotBlank)

    fun ancestorsOf(raw: String): List<String> {
        val parts = clean(raw).split('.').filter(String::isNotBlank)
        // For "A.B.C" this gives ["A", "A.B"]. The name itself is not included.
        return (1 until parts.size).map { count -> parts.take(count).joinToString(".") }
    }

    fun matches(actual: String, requested: String, exact: Boolean): Boolean {
        val cleanActual = clean(actual)
        val cleanRequested = clean(requested)
        // A non-exact match also accepts descendants. "A.B" matches "A.B.C" but not "A.BC".
        return cleanActual == cleanRequested || (!exact && cleanActual.startsWith("$cleanRequested."))
    }
}
