/*
 * Copies pose data into a caller-owned map of bone transforms and mixes several weighted poses
 * before copying. It also pulls out the "root" bone, checks that a pose covers a model's bones,
 * and builds a fallback pose. applyBlendedPoses folds its poses pairwise through PoseData.blend,
 * then passes the result through applyPoseToModel, so blended output also faces the
 * component-space rejection. The object keeps no state between calls besides its logger.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.model.ModelInstance
import cn.tallenia.spark_core.animation.parallel_graph.PoseSpace
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData

import org.slf4j.LoggerFactory

/**
 * 姿态应用器
 * 
 * 负责将PoseData应用到模型实例上，是连接并行图系统和模型的桥梁
 * 处理姿态应用、根运动提取、姿态混合和调制
 */
object PoseApplicator {

    // 日志记录器
    private val logger = LoggerFactory.getLogger(PoseApplicator::class.java)

    /**
     * 将姿态数据应用到模型实例
     * 
     * 组件空间的姿态会被拒绝，目标姿态保持不变
     * 
     * @param poseData 要应用的姿态数据
     * @param modelInstance 目标模型实例
     * @param targetPose 要更新的姿态容器
     */
    fun applyPoseToModel(poseData: PoseData, modelInstance: ModelInstance, targetPose: MutableMap<String, KeyAnimData>) {
        // The space check runs before the map is cleared, so a rejected component-space pose
        // leaves targetPose holding its previous contents.
        if (poseData.space == PoseSpace.COMPONENT) {
            logger.warn(
                "[PoseSpaceGuard] component final pose rejected; model={}, bones={}, keeping previous local target pose",
                modelInstance.index,
                poseData.boneTransforms.size
            )
            return
        }
        
        // 清空目标姿态
        targetPose.clear()
        
        // 将姿态数据的所有骨骼变换复制到目标姿态
        poseData.boneTransforms.forEach { (boneName, transform) ->
            targetPose[boneName] = transform
        }
    }

    /**
     * 从姿态数据中提取根运动变换
     * 
     * @param poseData 姿态数据
     * @return root骨骼的变换，没有时为null
     */
    fun extractRootMotion(poseData: PoseData): KeyAnimData? {
        // The root is found only under the exact key "root"; if that key is absent, the method
        // returns null and logs at trace level.
        val rootTransform = poseData.boneTransforms["root"]
        if (rootTransform == null) {
            logger.trace("姿态中没有root骨骼数据")
            return null
        }
        return rootTransform
    }

    /**
     * 混合多个姿态到模型实例
     * 
     * @param poses 姿态数据列表
     * @param weights 对应的权重列表
     * @param modelInstance 目标模型实例
     * @param targetPose 要更新的姿态容器
     */
    fun applyBlendedPoses(
        poses: List<PoseData>,
        weights: List<Float>,
        modelInstance: ModelInstance,
        targetPose: MutableMap<String, KeyAnimData>
    ) {
        // A length mismatch throws IllegalArgumentException before the empty check runs, so
        // mismatched empty and non-empty lists still fail.
        require(poses.size == weights.size) { "姿态数量(${poses.size})和权重数量(${weights.size})必须相同" }
        
        if (poses.isEmpty()) {
            logger.warn("没有姿态需要混合")
            return
        }
        
        // 计算权重总和，用于归一化
        val totalWeight = weights.sum()
        // Weights are not clamped, so negative weights can pull the sum to zero or below; in that
        // case targetPose is left untouched.
        if (totalWeight <= 0f) {
            logger.warn("总权重为0，无法混合姿态")
            return
        }
        
        // 归一化权重
        val normalizedWeights = weights.map { it / totalWeight }
        
        // 使用累积混合算法
        var result = poses[0]
        for (i in 1 until poses.size) {
            // Alpha is the new pose's share of the weight gathered so far. For example, with
            // weights 1,1,1 it is (1/3)/(2/3)=0.5 at i=1 and (1/3)/1=1/3 at i=2.
            val alpha = normalizedWeights[i] / normalizedWeights.subList(0, i + 1).sum()
            result = result.blend(poses[i], alpha)
        }
        
        // 应用混合结果
        applyPoseToModel(result, modelInstance, targetPose)
    }

    /**
     * 对姿态进行调制（修改骨骼变换）
     * 
     * @param poseData 原始姿态数据
     * @param modifier 调制函数，接受骨骼名称和变换，返回修改后的变换
     * @return 调制后的姿态数据
     */
    fun applyModifier(
        poseData: PoseData,
        modifier: (String, KeyAnimData) -> KeyAnimData
    ): PoseData {
        return poseData.applyModifier(modifier)
    }

    /**
     * 验证姿态是否适合应用到特定模型实例
     * 
     * @param poseData 姿态数据
     * @param modelInstance 目标模型实例
     * @return 验证结果，包含是否成功和姿态中缺失的骨骼
     */
    fun validatePose(
        poseData: PoseData,
        modelInstance: ModelInstance
    ): Pair<Boolean, List<String>> {
        // 检查模型中的所有骨骼是否存在于姿态中
        val modelBones = modelInstance.pose.bonePoses.keys
        // Only model bones missing from the pose fail validation, so extra bones in the pose are
        // allowed.
        val poseBones = poseData.boneTransforms.keys
        
        // 找出姿态中缺失的骨骼（模型中存在但姿态中没有）
        val missingBones = modelBones.filter { it !in poseBones }
        
        if (missingBones.isNotEmpty()) {
            return false to missingBones
        }
        
        return true to emptyList()
    }

    /**
     * 为模型实例创建一个降级姿态（用于错误恢复）
     * 
     * @param modelInstance 目标模型实例
     * @return 当前姿态的副本，或没有当前姿态时的T-Pose
     */
    fun createFallbackPose(
        modelInstance: ModelInstance
    ): PoseData {
        // 获取当前模型姿态作为参考
        val currentPose = modelInstance.pose.bonePoses
        // Each current bone is sampled with getLocalTransform(1.0) and wrapped as LOCAL space, so
        // the fallback passes applyPoseToModel's space guard.
        if (currentPose.isNotEmpty()) {
            // 使用当前姿态作为降级姿态
            val transforms = currentPose.mapValues { (_, bonePose) ->
                bonePose.getLocalTransform(1.0)
            }
            return PoseData(PoseSpace.LOCAL, transforms)
        }
        // 如果没有当前姿态，使用T-Pose
        logger.warn("创建T-Pose作为降级姿态")
        // This runs only when the model has no bone poses; the T-pose is built from
        // modelInstance.origin.
        return PoseData.tPose(modelInstance.origin)
    }
}
