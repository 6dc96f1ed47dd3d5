/*
 * NodeOutput holds the value a graph node produces: a pose with its root motion, authorization
 * flag, root motion config, head-look control and contribution weights, or a single float, vector,
 * boolean, int, arbitrary object or IK snapshot. The single-value factories fill one field and
 * leave the rest at their defaults. The blend helpers take (output, branch weight) pairs and first
 * drop any branch whose weight is not finite or is at or below 1e-4. They then merge root motion,
 * root motion config, head-look influence or the playback payload. A root motion config is passed
 * on only when its output is marked authorized, and the withPlaybackFrom overloads copy playback
 * data onto a freshly built pose output.
 */
package cn.tallenia.spark_core.animation.parallel_graph.data

import cn.velvatec.action.graph.data.ActionPoseBundle
import cn.tallenia.spark_core.animation.anim.IkEnvironmentSnapshot
import cn.tallenia.spark_core.animation.anim.play.root.AxisMask
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionConfig
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionMode
import net.minecraft.world.phys.Vec3

/**
 * Every field is optional, so a consumer must read whichever field its node type fills; an empty()
 * output has all fields null or empty and rootMotionAuthorized false.
 */
data class NodeOutput(
    val pose: PoseData? = null,
    val rootMotion: RootMotionData? = null,
    /**
     * true 表示这份姿态结果路径上的授权绝对位移通道语义明确且可置信。
     */
    val rootMotionAuthorized: Boolean = false,
    /**
     * 授权姿态链路携带的位移通道配置。
     * 只有 `rootMotionAuthorized == true` 时才视为动画授权的配置。
     */
    val rootMotionConfig: RootMotionConfig? = null,
    /**
     * 姿态节点导出的头部注视控制语义。
     * 它描述“动画对朝向的接管强度”，不表达具体注视向量，也不负责实际转头。
     */
    val headLookControl: HeadLookControlData? = null,
    /**
     * 当前节点在最终贡献中的可暴露权重。
     */
    val contributionWeight: Float? = null,
    /**
     * 当前节点向骨骼相关编辑器暴露的骨骼权重视图。
     */
    val boneContributionWeights: Map<String, Float> = emptyMap(),
    val floatValue: Float? = null,
    val vector3Value: Vec3? = null,
    val booleanValue: Boolean? = null,
    val intValue: Int? = null,
    val anyValue: Any? = null,
    val ikEnv: IkEnvironmentSnapshot? = null,
) {
    companion object {
        /**
         * This is the shared cut-off for every blend below, including head-look. Branch weights,
         * and for root motion also the product of branch weight and blendWeight, must exceed it to
         * count.
         */
        private const val ROOT_MOTION_USAGE_EPSILON: Float = 1.0E-4f

        /**
         * 从姿态数据创建 NodeOutput
         */
        fun fromPose(
            pose: PoseData,
            rootMotion: RootMotionData? = null,
            rootMotionAuthorized: Boolean = false,
            rootMotionConfig: RootMotionConfig? = null,
            headLookControl: HeadLookControlData? = null,
        ): NodeOutput {
            return NodeOutput(
                pose = pose,
                rootMotion = rootMotion,
                rootMotionAuthorized = rootMotionAuthorized,
                rootMotionConfig = rootMotionConfig,
                headLookControl = headLookControl,
            )
        }

        /**
         * Root motion itself comes from the caller, while authorization, config, head-look (by
         * default), contribution weights and the playback payload are taken from source. With a
         * null source the result is unauthorized, with no config, empty bone weights and a null
         * anyValue.
         */
        fun fromPoseWithRootMotionSource(
            pose: PoseData,
            rootMotion: RootMotionData? = null,
            source: NodeOutput? = null,
            headLookControl: HeadLookControlData? = source?.headLookControl,
        ): NodeOutput {
            return fromPose(
                pose = pose,
                rootMotion = rootMotion,
                rootMotionAuthorized = source?.rootMotionAuthorized == true,
                rootMotionConfig = source?.rootMotionConfig,
                headLookControl = headLookControl,
            ).copy(
                contributionWeight = source?.contributionWeight,
                boneContributionWeights = source?.boneContributionWeights ?: emptyMap(),
                // region 播放时值
                // 沿用来源节点的播放载荷，ActionPoseBundle 包装层会原样保留。
                anyValue = playbackPayloadOf(source),
                // endregion
            )
        }

        // region 播放载荷导出
        /**
         * 取出来源节点可识别的播放载荷：ActionPoseBundle 与 Map 原样返回，其它可识别的载荷转成 Map。
         */
        fun playbackPayloadOf(source: NodeOutput?): Any? {
            // A null source or a null anyValue yields null without consulting ActiveAnimationData.
            source ?: return null
            val playbackPayload = source.anyValue ?: return null
            // A payload that ActiveAnimationData.fromAny cannot read yields null, so only
            // recognizable playback data survives. Only kinds other than ActionPoseBundle and Map
            // are turned into maps.
            return ActiveAnimationData.fromAny(playbackPayload)?.let { playbackData ->
                when (playbackPayload) {
                    is ActionPoseBundle -> playbackPayload
                    is Map<*, *> -> playbackPayload
                    else -> playbackData.toMap()
                }
            }
        }

        /**
         * 从有效权重的来源中挑选播放载荷：依次比较是否激活、分支权重、动画自身权重、序号，最后优先靠前的来源。
         */
        fun selectPlaybackPayload(vararg sources: Pair<NodeOutput?, Float>): Any? {
            // Index is the position in the vararg list and is used only for the final tie-break.
            data class Candidate(
                val output: NodeOutput,
                val data: ActiveAnimationData,
                val weight: Float,
                val index: Int,
            )

            // For example, given (A, 0.6) and (B, 0.6) with equal active flag, data weight and
            // sequence, the -index key makes A (index 0) the maximum.
            val bestCandidate = sources.mapIndexedNotNull { index, (output, weight) ->
                val playbackPayload = output ?: return@mapIndexedNotNull null
                val playbackData = ActiveAnimationData.fromAny(playbackPayload.anyValue) ?: return@mapIndexedNotNull null
                /**
                 * A candidate is dropped whenever its branch weight is below the threshold, even
                 * if its animation is active.
                 */
                if (!weight.isFinite() || weight <= ROOT_MOTION_USAGE_EPSILON) {
                    return@mapIndexedNotNull null
                }
                Candidate(
                    output = playbackPayload,
                    data = playbackData,
                    weight = weight.coerceIn(0f, 1f),
                    index = index,
                )
            }.maxWithOrNull(
                compareBy<Candidate> { it.data.active }
                    .thenBy { it.weight }
                    .thenBy { it.data.weight }
                    .thenBy { it.data.sequence }
                    .thenBy { -it.index }
            ) ?: return null
            // The winner goes through playbackPayloadOf, so the caller gets the bundle or map
            // unchanged or a map converted from other data.
            return playbackPayloadOf(bestCandidate.output)
        }

        /**
         * 仅把授权姿态链路上的根运动配置继续向后传播，未授权时返回 null。
         */
        fun authorizedRootMotionConfigOf(source: NodeOutput?): RootMotionConfig? {
            val config = source?.rootMotionConfig ?: return null
            // A config on an unauthorized output is treated as absent by every blend that calls
            // this.
            return if (source.rootMotionAuthorized) config else null
        }
        // endregion

        /**
         * 按分支权重与授权配置自身的 blendWeight 混合各授权分支的根运动。
         * 没有任何有效授权分支时返回 [RootMotionData.ZERO]。
         */
        fun blendAuthorizedRootMotion(vararg sources: Pair<NodeOutput?, Float>): RootMotionData {
            // Accumulation starts from IDENTITY. ZERO is returned instead when no branch
            // contributes.
            var blended = RootMotionData.IDENTITY
            var hasSource = false

            sources.forEach { (source, weight) ->
                if (!weight.isFinite() || weight <= ROOT_MOTION_USAGE_EPSILON) {
                    return@forEach
                }
                val rootMotionConfig = authorizedRootMotionConfigOf(source) ?: return@forEach
                val rootUsageWeight = rootMotionConfig.blendWeight.toDouble().coerceIn(0.0, 1.0).toFloat()
                // The effective weight is branch weight times blendWeight clamped to [0, 1]. For
                // example, a branch at 0.5 with blendWeight 0.4 contributes at 0.2.
                val localWeight = (weight * rootUsageWeight).coerceIn(0f, 1f)
                if (localWeight <= ROOT_MOTION_USAGE_EPSILON) {
                    return@forEach
                }
                blended = blended.accumulateWithBlend(
                    next = source?.rootMotion ?: RootMotionData.ZERO,
                    weight = localWeight,
                )
                hasSource = true
            }

            return if (hasSource) {
                // This step is reached only when at least one authorized branch passed both
                // thresholds.
                blended.makeUpToFullWeight()
            } else {
                RootMotionData.ZERO
            }
        }

        /**
         * 把多个授权分支的根运动配置合成为一份配置。
         *
         * 代表配置取有效根运动占用（分支权重 × 配置自身 blendWeight）最大的授权分支；
         * `axisMask` 合并所有有效占用的授权分支；原版位移保留率按分支权重累加，
         * 再补回未被分支覆盖的比例，最后裁剪到 [0, 1]。
         */
        fun blendAuthorizedRootMotionConfig(vararg sources: Pair<NodeOutput?, Float>): RootMotionConfig? {
            // Fact indices below refer to this filtered list, not to the original vararg
            // positions.
            val weightedSources = sources.filter { (_, weight) ->
                weight.isFinite() && weight > ROOT_MOTION_USAGE_EPSILON
            }
            val facts = weightedSources.mapIndexed { index, (source, weight) ->
                val rootMotionConfig = authorizedRootMotionConfigOf(source)
                val branchUsageWeight = weight.toDouble().coerceIn(0.0, 1.0)
                val rootUsageWeight = rootMotionConfig
                    ?.blendWeight
                    ?.toDouble()
                    ?.coerceIn(0.0, 1.0)
                    ?: 0.0
                RootMotionConfigBlendFact(
                    index = index,
                    branchWeight = branchUsageWeight,
                    authorized = rootMotionConfig != null,
                    effectiveRootUsage = (branchUsageWeight * rootUsageWeight).coerceIn(0.0, 1.0),
                    vanillaRetention = rootMotionConfig
                        ?.vanillaMovementRetention
                        ?.toDouble()
                        ?.coerceIn(0.0, 1.0)
                        ?: 1.0,
                )
            }
            // The representative is the authorized branch with the largest branch × blendWeight;
            // on ties maxByOrNull keeps the first. If no authorized branch exceeds the threshold,
            // null is returned even when authorized configs with zero blendWeight exist.
            val representativeSource = facts
                .filter { it.authorized && it.effectiveRootUsage > ROOT_MOTION_USAGE_EPSILON }
                .maxByOrNull { it.effectiveRootUsage }
                ?.let { weightedSources[it.index].first } ?: return null
            val representativeConfig = authorizedRootMotionConfigOf(representativeSource) ?: return null

            // 每个授权分支按分支权重计入自身的保留率，未授权分支与未被覆盖的比例按原版完整保留。
            var totalVanillaRetention = 0.0
            var hasAuthorizedConfig = false
            var mergedAxisMask: AxisMask = AxisMask.NONE
            // Branch weights are clamped each and their sum capped at 1, so overlapping weights
            // leave no uncovered share.
            val totalBranchWeight = weightedSources.sumOf { (_, weight) ->
                weight.toDouble().coerceIn(0.0, 1.0)
            }.coerceAtMost(1.0)
            facts.forEach { fact ->
                val rootMotionConfig = authorizedRootMotionConfigOf(weightedSources[fact.index].first)
                if (rootMotionConfig == null) {
                    totalVanillaRetention += fact.branchWeight
                    return@forEach
                }
                hasAuthorizedConfig = true
                // For example, A authorized at weight 0.6 with retention 0.5 adds 0.3, and B
                // unauthorized at 0.3 adds 0.3. Adding the uncovered 1 − 0.9 = 0.1 gives 0.7.
                totalVanillaRetention += fact.branchWeight *
                    rootMotionConfig.vanillaMovementRetention.toDouble().coerceIn(0.0, 1.0)
                if (fact.effectiveRootUsage > ROOT_MOTION_USAGE_EPSILON) {
                    // An authorized branch whose effective usage is at or below the threshold
                    // still adds to retention but not to the axis mask.
                    mergedAxisMask = mergeAxisMasks(mergedAxisMask, rootMotionConfig.axisMask)
                }
            }
            totalVanillaRetention += (1.0 - totalBranchWeight).coerceAtLeast(0.0)
            if (!hasAuthorizedConfig) {
                return null
            }

            val normalizedRetention = totalVanillaRetention.coerceIn(0.0, 1.0)
            // A representative mode of NONE becomes EVERYTHING, so the merged config always moves
            // something.
            val resolvedRootMotionMode = representativeConfig.rootMotionMode.takeIf {
                it != RootMotionMode.NONE
            } ?: RootMotionMode.EVERYTHING

            // blendWeight is set to 1.0 because the branch weighting is already folded into
            // retention and the axis mask. A merged config fed back into blendAuthorizedRootMotion
            // is therefore not scaled a second time.
            return representativeConfig.copy(
                enabled = true,
                axisMask = mergedAxisMask,
                blendWeight = 1.0,
                rootMotionMode = resolvedRootMotionMode,
                vanillaMovementRetention = normalizedRetention,
            )
        }

        /**
         * Head-look averages animationInfluence weighted by branch weight. Unlike the root motion
         * blends, weights here are not clamped to [0, 1].
         */
        fun blendHeadLook(vararg sources: Pair<NodeOutput?, Float>): HeadLookControlData? {
            val weightedSources = sources.map { (source, weight) ->
                source?.headLookControl to weight
            }.filter { (_, weight) ->
                weight.isFinite() && weight > ROOT_MOTION_USAGE_EPSILON
            }

            if (weightedSources.none { it.first != null }) {
                return null
            }

            // The denominator sums only branches that have head-look data, so branches without it
            // do not dilute the result.
            val nonNullWeightSum = weightedSources
                .filter { it.first != null }
                .sumOf { it.second.toDouble() }
                .takeIf { it.isFinite() && it > 0.0001 }
                ?.toFloat()
                ?: return null

            // For example, influence 0.8 at weight 0.5 plus a branch without head-look at 0.5
            // gives 0.4 / 0.5 = 0.8.
            val blendedInfluence = weightedSources.sumOf { (headLookControl, weight) ->
                ((headLookControl?.animationInfluence ?: 0f) * weight).toDouble()
            }.toFloat() / nonNullWeightSum
            return HeadLookControlData.fromInfluence(blendedInfluence)
        }

        /**
         * 从浮点值创建 NodeOutput
         */
        fun fromFloat(value: Float): NodeOutput {
            return NodeOutput(floatValue = value)
        }

        /**
         * 从Vector3创建 NodeOutput
         */
        fun fromVector3(value: Vec3): NodeOutput {
            return NodeOutput(vector3Value = value)
        }

        /**
         * 从布尔值创建 NodeOutput
         */
        fun fromBoolean(value: Boolean): NodeOutput {
            return NodeOutput(booleanValue = value)
        }

        /**
         * 从整数创建 NodeOutput
         */
        fun fromInt(value: Int): NodeOutput {
            return NodeOutput(intValue = value)
        }

        /**
         * 从任意对象创建 NodeOutput
         */
        fun fromAny(value: Any?): NodeOutput {
            return NodeOutput(anyValue = value)
        }

        /**
         * 从 IK 环境快照创建 NodeOutput。
         */
        fun fromIkEnv(snapshot: IkEnvironmentSnapshot): NodeOutput {
            return NodeOutput(ikEnv = snapshot)
        }

        fun empty(): NodeOutput {
            return NodeOutput()
        }

        /**
         * Index points into the filtered weighted list. effectiveRootUsage is branch weight times
         * clamped blendWeight, or 0 when unauthorized.
         */
        private data class RootMotionConfigBlendFact(
            val index: Int,
            val branchWeight: Double,
            val authorized: Boolean,
            val effectiveRootUsage: Double,
            val vanillaRetention: Double,
        )

        /**
         * Combines the masks per axis with OR, so an axis enabled by any contributing branch stays
         * enabled.
         */
        private fun mergeAxisMasks(left: AxisMask, right: AxisMask): AxisMask {
            return AxisMask(
                x = left.x || right.x,
                y = left.y || right.y,
                z = left.z || right.z,
                yaw = left.yaw || right.yaw,
            )
        }
    }

    /**
     * 沿用来源节点的播放载荷与贡献权重；来源没有可用的播放信息时返回自身。
     */
    fun withPlaybackFrom(source: NodeOutput?): NodeOutput {
        source ?: return this
        val payload = playbackPayloadOf(source)
        // The output is returned unchanged only when the source offers no payload, no contribution
        // weight and no bone weights.
        if (payload == null && source.contributionWeight == null && source.boneContributionWeights.isEmpty()) {
            return this
        }
        // Both weights are replaced by the source's, even when the source's contributionWeight is
        // null. anyValue keeps its own value only when the source has no readable payload.
        return copy(
            contributionWeight = source.contributionWeight,
            boneContributionWeights = source.boneContributionWeights,
            anyValue = payload ?: anyValue,
        )
    }

    fun withPlaybackFrom(vararg sources: Pair<NodeOutput?, Float>): NodeOutput {
        // This overload replaces only anyValue with the selected payload; contribution weights are
        // left as they are, and the output is unchanged when no branch qualifies.
        val payload = selectPlaybackPayload(*sources) ?: return this
        return copy(anyValue = payload)
    }
}
