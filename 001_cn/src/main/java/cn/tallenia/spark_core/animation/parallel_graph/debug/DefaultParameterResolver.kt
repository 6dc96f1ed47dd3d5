/*
 * Resolves graph parameters, preferring values supplied for this instance and falling back to the
 * defaults in the graph definition.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug

import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition

/**
 * 默认参数解析器
 */
class DefaultParameterResolver(
    private val parameters: Map<String, Any>,
    private val graphDefinition: ParallelGraphDefinition
) : ParameterResolver {

    override fun getParameter(key: String): Any? {
        // The map holds no nulls, so only a missing key falls through to the definition default;
        // the result is null when the key is in neither or its default is null.
        return parameters[key] ?: graphDefinition.parameters[key]?.defaultValue
    }

    override fun getAllParameters(): Map<String, Any> {
        // Defaults go in first so putAll lets instance values replace them; a parameter with a
        // null default and no instance value is left out.
        return buildMap {
            // 先添加默认值
            graphDefinition.parameters.forEach { (key, definition) ->
                definition.defaultValue?.let { put(key, it) }
            }

            // 再用实例值覆盖
            putAll(parameters)
        }
    }
}
