/*
 * Compiles a wildcard pattern once into an anchored regex; class names also match by their simple
 * name when the pattern contains no dot.
 */
package cn.tallenia.spark_core.debug.taint

/**
 * 简单通配符匹配器：
 * - `*` 匹配任意字符（可包含多个）
 * - `?` 匹配单个字符
 * - 其余字符按普通文本匹配
 */
class WildcardPattern(pattern: String) {
    /**
     * Blank becomes "*", matching every value.
     */
    val raw = pattern.ifBlank { "*" }
    val regex = buildRegex(raw)

    fun matches(value: String): Boolean {
        return regex.matches(value)
    }

    fun matchesClassName(className: String): Boolean {
        if (matches(className)) return true
        if (raw.contains('.')) return false
        val simpleName = className.substringAfterLast('.')
        return matches(simpleName)
    }

    private fun buildRegex(pattern: String): Regex {
        // 逐段转义普通文本，通配符本身转换为对应的正则片段
        val regexText = pattern.split('*').joinToString(".*") { part ->
            part.split('?').joinToString(".") { Regex.escape(it) }
        }
        // For example, "Foo*" becomes the quoted text Foo followed by .*, anchored at both ends.
        return Regex("^$regexText$")
    }
}
