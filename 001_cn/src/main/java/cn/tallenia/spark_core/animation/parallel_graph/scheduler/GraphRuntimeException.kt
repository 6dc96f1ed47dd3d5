package cn.tallenia.spark_core.animation.parallel_graph.scheduler

import net.minecraft.resources.ResourceLocation

/**
 * 图执行运行时异常
 * 
 * 在执行图节点时发生错误，包含详细的上下文信息
 */
class GraphRuntimeException(
    val nodeId: String,
    val implId: String,
    val graphId: ResourceLocation,
    message: String,
    cause: Throwable,
) : RuntimeException("$message (graph=$graphId, node=$nodeId, impl=$implId)", cause)
