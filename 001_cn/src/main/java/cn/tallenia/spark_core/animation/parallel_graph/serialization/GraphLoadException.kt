/*
 * Exception for a graph that fails to load, carrying the optional graph id and a prefixed message.
 */
package cn.tallenia.spark_core.animation.parallel_graph.serialization

import net.minecraft.resources.ResourceLocation

/**
 * 图定义加载异常。
 * 包含图 ID 和具体的错误信息。
 */
class GraphLoadException(
    val graphId: ResourceLocation?,
    message: String,
    cause: Throwable? = null
) : Exception(buildMessage(graphId, message), cause) {

    companion object {
        private fun buildMessage(graphId: ResourceLocation?, message: String): String {
            // A null id gives an empty prefix, for example "图定义加载失败 : msg".
            val prefix = graphId?.let { "[$it]" } ?: ""
            return "图定义加载失败 $prefix: $message"
        }
    }
}
