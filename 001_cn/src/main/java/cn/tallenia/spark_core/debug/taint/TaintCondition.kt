/*
 * Resolves a dot-separated path against an object by reflection and compares the resolved value
 * with an expected boolean or number. resolvePath walks the path one segment at a time: a segment
 * ending in "()" calls a no-argument method, and any other segment reads a field or getter through
 * readProperty. Any missing member, failed access or null along the way yields null instead of
 * throwing.
 */
package cn.tallenia.spark_core.debug.taint

import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.Locale

internal fun resolvePath(target: Any, path: String): Any? {
    var current: Any? = target
    // A blank path resolves to the target itself.
    if (path.isBlank()) return current
    for (raw in path.split('.')) {
        // A null intermediate value ends the walk, so "a.b" with a null "a" returns null.
        current ?: return null
        val callForm = raw.endsWith("()")
        val name = if (callForm) raw.dropLast(2) else raw
        current = when {
            // This check runs before callForm, so both "identityHashCode" and "identityHashCode()"
            // give the identity hash of the current value.
            name == "identityHashCode" -> System.identityHashCode(current)
            callForm -> invokeNoArgMethod(current, name)
            else -> readProperty(current, name)
        }
    }
    return current
}

private fun readProperty(target: Any, name: String): Any? {
    // A matching field wins over getters; if reading it fails, the result is null and no getter is
    // tried.
    findField(target, name)?.let { field ->
        return try {
            field.isAccessible = true
            field.get(target)
        } catch (_: Exception) {
            null
        }
    }
    val capitalized = name.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
    // For "active" this tries getActive, isActive, then active; a null result falls through to the
    // next candidate.
    return listOf("get$capitalized", "is$capitalized", name).firstNotNullOfOrNull {
        invokeNoArgMethod(target, it)
    }
}

private fun invokeNoArgMethod(target: Any, name: String): Any? {
    val method = findMethod(target, name) ?: return null
    return try {
        method.isAccessible = true
        method.invoke(target)
    } catch (_: Exception) {
        null
    }
}

private fun findMethod(target: Any, name: String): Method? {
    val type = target.javaClass
    // Public methods, inherited ones included, are searched before the class's own declared
    // methods, which include private ones.
    return type.methods.firstOrNull { it.name == name && it.parameterCount == 0 }
        ?: type.declaredMethods.firstOrNull { it.name == name && it.parameterCount == 0 }
}

private fun findField(target: Any, name: String): Field? {
    val type = target.javaClass
    return type.fields.firstOrNull { it.name == name } ?: type.declaredFields.firstOrNull { it.name == name }
}

internal fun compareBoolean(actual: Any?, expected: Boolean): Boolean = when (actual) {
    is Boolean -> actual == expected
    is String -> actual.equals(expected.toString(), ignoreCase = true)
    else -> false
}

internal fun compareNumber(actual: Any?, expected: Double): Boolean = when (actual) {
    is Number -> actual.toDouble() == expected
    is String -> actual.toDoubleOrNull() == expected
    else -> false
}
