package cn.tallenia.spark_core.animation.parallel_graph.serialization

import net.minecraft.resources.ResourceLocation

/**
 * 图定义验证异常。
 * 包含图 ID 和所有验证错误。
 */
class GraphValidationException(
    val graphId: ResourceLocation,
    val errors: List<ValidationError>
) : Exception("图定义验证失败 [$graphId]: 发现 ${errors.size} 个错误")
