package cn.tallenia.spark_core.animation.ik.virtual

import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import org.joml.Matrix4f

/**
 * 地标求值上下文。
 * @property pose 当前姿态数据。
 * @property model 目标模型。
 * @property cache 骨骼全局变换缓存，避免重复计算。
 */
data class VirtualLandmarkContext(
    val pose: PoseData,
    val model: OModel,
    val cache: MutableMap<String, Matrix4f> = mutableMapOf()
)
