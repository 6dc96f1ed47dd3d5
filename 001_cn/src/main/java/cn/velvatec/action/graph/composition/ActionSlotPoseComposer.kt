/*
 * Blends the sampled poses of one action-slot group's instances into a single NodeOutput. compose
 * turns the global and per-bone weight lists into (sample, weight) pairs through resolveSources,
 * then blends each bone through blendPerBone, and reports contribution weights clamped to [0, 1].
 * Root motion is copied only from the incoming playback instance's own sample. Head-look is
 * blended from the global sources after they are normalized by the total weight.
 */
package cn.velvatec.action.graph.composition

import cn.velvatec.action.runtime.ActionSlotGroupEvaluation
import cn.velvatec.action.runtime.ActionSlotInstanceWeight
import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData

object ActionSlotPoseComposer {

    private const val SLOT_SOURCE = "action_slot"
    /**
     * resolveSources drops any weight at or below this value, and it is also the smallest divisor
     * used when normalizing.
     */
    private const val WEIGHT_EPSILON = 0.0001f

    /**
     * 按权重混合所有动作槽实例的采样 Pose。RootMotion 由当前状态唯一拥有，短脚本不能抑制或覆盖它。
     *
     * 每根骨骼独立决策混合来源：
     * - [evaluation.weights] 为全局权重（所有未被 boneWeights 覆盖的骨骼使用）。
     * - [evaluation.boneWeights] 为逐骨骼覆盖（仅该骨骼使用，且不混合全局）。
     */
    fun compose(
        groupId: String,
        incoming: ActiveAnimationData,
        evaluation: ActionSlotGroupEvaluation,
        samples: Map<String, NodeOutput>,
    ): NodeOutput {
        val globalSources = resolveSources(samples, evaluation.weights)
        val boneSources = evaluation.boneWeights.mapValues { resolveSources(samples, it.value) }
        // The sum is clamped, so weights of 0.7 and 0.6 report 1.0 rather than 1.3.
        val totalWeight = globalSources.sumOf { it.second.toDouble() }.toFloat().coerceIn(0.0f, 1.0f)
        val pose = blendPerBone(globalSources, boneSources)
        val perBone = boneSources.mapValues { (_, sources) ->
            sources.sumOf { it.second.toDouble() }.toFloat().coerceIn(0.0f, 1.0f)
        }
        val state = incoming.copy(source = SLOT_SOURCE, weight = totalWeight, actionSlotGroupId = groupId)
        // The pose is null when no resolved sample carries a pose. Weights and group state are
        // still reported, with an empty pose and zero root motion.
        if (pose == null) {
            return NodeOutput(
                pose = PoseData.empty(),
                rootMotion = RootMotionData.ZERO,
                contributionWeight = totalWeight,
                boneContributionWeights = perBone,
                anyValue = state.toMap(),
            )
        }
        // Weights of 0.3 and 0.2 (total 0.5) become 0.6 and 0.4. A clamped total of 1.0 leaves 0.7
        // and 0.6 unchanged.
        val normalizedSources = globalSources.map { (sample, weight) ->
            sample to (weight / totalWeight.coerceAtLeast(WEIGHT_EPSILON))
        }
        // 槽动画不拥有根运动规则：RootMotion 标注只能来自当前状态对应的普通 Pose 管线。
        val incomingSample = samples[incoming.playbackInstanceId]
        // Root motion and its config pass through only when the incoming sample is authorized and
        // has a config.
        val incomingRootMotionConfig = incomingSample?.takeIf { it.rootMotionAuthorized }?.rootMotionConfig
        val incomingRootMotion = incomingSample?.rootMotion?.takeIf { incomingRootMotionConfig != null } ?: RootMotionData.ZERO
        return NodeOutput(
            pose = pose,
            rootMotion = incomingRootMotion,
            rootMotionAuthorized = incomingRootMotionConfig != null,
            rootMotionConfig = incomingRootMotionConfig,
            headLookControl = NodeOutput.blendHeadLook(*normalizedSources.toTypedArray<Pair<NodeOutput, Float>>()),
            contributionWeight = totalWeight,
            boneContributionWeights = perBone,
            anyValue = state.toMap(),
        )
    }

    /**
     * 全局混合：所有骨骼使用相同的权重。
     */
    private fun blendPoseSources(sources: List<Pair<NodeOutput, Float>>): PoseData? {
        var result: PoseData? = null
        var acc = 0f
        for ((sample, weight) in sources) {
            val pose = sample.pose ?: continue
            result = if (result == null) pose else result.blend(pose, weight / (acc + weight))
            acc += weight
        }
        return result
    }

    /**
     * 逐骨骼混合：对于每个骨骼，如果其有逐骨骼来源，使用该来源；
     * 否则使用全局来源。空间不同的样本不参与混合。
     */
    private fun blendPerBone(
        globalSources: List<Pair<NodeOutput, Float>>,
        boneSources: Map<String, List<Pair<NodeOutput, Float>>>,
    ): PoseData? {
        val allSources = (globalSources + boneSources.values.flatten())
        // The first pose's space becomes the target, and samples in any other space are skipped
        // per bone.
        val space = allSources.firstNotNullOfOrNull { it.first.pose?.space } ?: return null
        val bones = mutableSetOf<String>()
        for ((sample, _) in allSources) { sample.pose?.boneTransforms?.keys?.let { bones += it } }
        val transforms = linkedMapOf<String, KeyAnimData>()
        for (bone in bones) {
            val boneSpecific = boneSources[bone]
            // A bone listed in boneSources uses only that list, even if it resolved empty, and
            // then the bone gets no transform.
            val effectiveSources = boneSpecific ?: globalSources
            var acc = 0f
            var result: KeyAnimData? = null
            for ((sample, weight) in effectiveSources) {
                val pose = sample.pose ?: continue
                if (pose.space != space) continue
                val value = pose.boneTransforms?.get(bone) ?: continue
                // Running weighted average. With weights 0.3 then 0.1, the second value is lerped
                // at 0.1 / 0.4 = 0.25, giving a 3:1 mix.
                result = if (result == null) value else result.lerp(value, (weight / (acc + weight)).toDouble())
                acc += weight
            }
            // Bones with no contributing sample are left out of the result.
            result?.let { transforms[bone] = it }
        }
        return PoseData(space = space, boneTransforms = transforms, metadata = emptyMap())
    }

    private fun resolveSources(
        samples: Map<String, NodeOutput>,
        weights: List<ActionSlotInstanceWeight>,
    ): List<Pair<NodeOutput, Float>> {
        return weights.mapNotNull { weighted ->
            val sample = samples[weighted.instanceId.toString()] ?: return@mapNotNull null
            val weight = weighted.weight.toFloat()
            // NaN, infinite, negative and near-zero weights are excluded.
            if (weight.isFinite() && weight > WEIGHT_EPSILON) sample to weight else null
        }
    }
}
