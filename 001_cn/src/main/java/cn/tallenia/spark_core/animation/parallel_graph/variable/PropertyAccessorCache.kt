/*
 * Caches one PropertyAccessor per expression string. On a miss, it parses the expression into a
 * ParameterBinding and takes type, scope and access from PropertyRegistry. invalidate drops one
 * entry or all of them, so the next lookup compiles again.
 */
package cn.tallenia.spark_core.animation.parallel_graph.variable

import cn.tallenia.spark_core.animation.parallel_graph.binding.ParameterBinding

import java.util.concurrent.ConcurrentHashMap

/**
 * 计算表达式首次解析后缓存 PropertyAccessor，
 * 结合 PropertyRegistry 的 VarType 元数据提供类型安全。
 */
object PropertyAccessorCache {

    /**
     * Keyed by the exact expression text. If two threads miss at once, both compile, but
     * putIfAbsent keeps the first stored accessor and both callers get that one.
     */
    private val cache = ConcurrentHashMap<String, PropertyAccessor>()

    /**
     * 获取表达式的缓存访问器（首次自动从 PropertyRegistry 查找 VarType 并编译）。
     */
    fun getOrCompile(expression: String): PropertyAccessor = cache[expression]
        ?: compile(expression).let { cache.putIfAbsent(expression, it) ?: it }

    /**
     * 强制清除缓存，触发重编译。
     */
    fun invalidate(expression: String? = null) {
        if (expression == null) cache.clear() else cache.remove(expression)
    }

    private fun compile(expression: String): PropertyAccessor {
        val binding = ParameterBinding.parse(expression)
        val descriptor = PropertyRegistry.findDescriptor(expression)
        // An expression with no registered descriptor still compiles, falling back to ANY, ENTITY
        // and READ_ONLY.
        val type = descriptor?.type ?: VarType.ANY
        val scope = descriptor?.scope ?: VarScope.ENTITY
        val access = descriptor?.access ?: VarAccess.READ_ONLY

        return PropertyAccessor(expression, type, scope, access, binding)
    }
}
