/*
 * Pairs a property path and its declared type, scope and access with the binding that yields its
 * value; resolve passes the graph context straight to that binding.
 */
package cn.tallenia.spark_core.animation.parallel_graph.variable

import cn.tallenia.spark_core.animation.parallel_graph.binding.ParameterBinding
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

/**
 * 属性访问器。
 *
 * 通过参数绑定解析属性路径对应的值。
 */
data class PropertyAccessor(
    val path: String,
    val type: VarType,
    val scope: VarScope,
    val access: VarAccess,
    val binding: ParameterBinding
) {
    fun resolve(context: GraphContext): Any? {
        return binding.resolve(context)
    }
}
