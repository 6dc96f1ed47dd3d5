/*
 * Blends a base pose with up to four layer poses, each with its own weight and optional bone mask,
 * and also combines root motion, head-look data and playback sources from the same inputs.
 * refreshLayerState reads the layer count, masks, weights (from weight ports or parameters) and
 * the space and root-motion settings on initialize, update and evaluate. When any of these differ,
 * it replaces layerConfigs and clears cachedBoneWeights, which rebuildBoneWeights refills for
 * every model bone. onEvaluate blends poses either in local space by successive lerps or in
 * component space by per-bone weighted contributions. It then derives root-motion and head-look
 * weights from the cached weights of the root or head bone, which only works because layerConfigs,
 * layerInputs and the cached weight maps are all indexed by the same list position.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.anim.play.root.AxisMask
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionConfig
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionMode
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.PoseSpace
import cn.tallenia.spark_core.animation.parallel_graph.data.HeadLookControlData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.parallel_graph.utils.BlendUtils
import org.slf4j.LoggerFactory

/**
 * 分层混合节点实例运行时实现
 *
 * 支持多层（最多4个）动画的叠加，每层可配置独立权重和骨骼蒙版。
 *
 * === 功能概述 ===
 * - 支持1-4个混合层，layer0为最低优先级，layer3为最高优先级
 * - 每层可独立配置权重和骨骼蒙版
 * - 骨骼蒙版支持指定仅影响特定骨骼
 * - 权重优先级：指定骨骼的层总权重 > 1 在 1 权重满时其他骨骼均按相同比例缩放，总权重 < 1 则其他骨骼按 1 - 总权重作为默认基础姿态的混合权重
 * - 支持局部空间和网格空间两种混合模式，通过参数选择
 *
 * === 端口说明 ===
 * 输入端口：
 * - basePose: 基础姿态（被覆盖的层）
 * - layer0-layer3: 混合层输入
 * - layer{N}_weight: 混合层N权重输入；连接时覆盖同名参数并即时影响输出
 *
 * === 参数说明 ===
 * - layer_count: int (1-4) - 混合层数量
 * - layer{N}Weight: float (0.0-1.0) - 第N层权重
 * - layer{N}Mask: string - 第N层骨骼蒙版（逗号分隔的骨骼名称，空表示全身）
 * - layer{N}MaskInverted: bool 反转该层骨骼蒙版，使其对未指定的骨骼生效
 * - meshSpaceRotationBlend: bool - 是否在网格空间混合旋转
 * - meshSpaceScaleBlend: bool - 是否在网格空间混合缩放
 * - rootMotionSource: string - 位移来源：`root_bone`(默认/按动作权重混合)、`blend`(按图层总权重混合各层位移)、`base`(仅动作通道)、`none`(核心不施加)
 *
 * === 注意事项 ===
 * 1. 未连接的层会被跳过
 * 2. 权重为0的层会被跳过
 * 3. 骨骼蒙版为空字符串表示全身应用
 */
class LayeredBlendNode : NodeInstance() {

    companion object {
        /**
         * 实现ID
         */
        const val IMPL_ID = "layered_blend"

        /**
         * 最大支持层数
         */
        const val MAX_LAYERS = 4

        private val logger = LoggerFactory.getLogger(LayeredBlendNode::class.java)
        private const val ANIMATION_REQUEST_NAME = "spark.ability.animation.request_name"
        private const val ROOT_MOTION_TRACE_INTERVAL_NANOS = 500_000_000L

        /**
         * Branch weights and effective root-motion usages at or below this value count as no
         * contribution when the root-motion source and its config are chosen.
         */
        private const val ROOT_MOTION_USAGE_EPSILON = 0.0001f
    }

    // ===== 运行时状态 =====

    // 从参数读取的混合层配置
    private var layerConfigs: List<LayerConfig> = emptyList()
    /**
     * Holds the last finite, clamped value read from each layer's weight port, keyed by the
     * layer's own index N rather than its position in layerConfigs. A connected layer keeps this
     * weight when its port yields no value on a later read.
     */
    private val connectedLayerWeightCache = mutableMapOf<Int, Float>()

    // 网格空间混合标志
    private var meshSpaceRotationBlend = false
    /**
     * When either flag is set, onEvaluate takes the component-space path; a channel whose flag is
     * off is taken from a local-space blend instead.
     */
    private var meshSpaceScaleBlend = false
    // 根运动来源模式
    private var rootMotionSourceMode = RootMotionSourceMode.ROOT_BONE
    private var lastRootMotionTraceNanos = 0L

    /**
     * 节点初始化
     */
    override fun onInitialize(context: GraphContext) {
        super.onInitialize(context)
        // Only the layer state is read here and cachedBoneWeights stays empty, so the first update
        // or evaluate that has a model rebuilds it.
        refreshLayerState(context)

        logger.debug(
            "LayeredBlend初始化: 有效层数=${layerConfigs.size}, " +
            "meshSpaceRot=$meshSpaceRotationBlend, " +
            "meshSpaceScale=$meshSpaceScaleBlend, " +
            "rootMotionSource=$rootMotionSourceMode"
        )
    }

    /**
     * 节点停用时清理
     */
    override fun onDeactivate() {
        super.onDeactivate()

        // Only the caches are cleared and layerConfigs is kept; the empty bone-weight cache makes
        // the next update or evaluate rebuild it.
        connectedLayerWeightCache.clear()
        cachedBoneWeights.clear()
    }

    /**
     * 节点销毁时清理
     */
    override fun onDestroy() {

        connectedLayerWeightCache.clear()
        cachedBoneWeights.clear()

        super.onDestroy()
    }

    /**
     * 刷新混合层配置，返回配置是否发生变化
     */
    private fun refreshLayerState(context: GraphContext): Boolean {
        val configs = mutableListOf<LayerConfig>()

        // 读取层数量
        val layerCount = getIntParameter("layer_count", 1, context).coerceIn(1, MAX_LAYERS)
        // The layer count above is clamped to 1..MAX_LAYERS, e.g. 0 becomes 1 and 7 becomes 4. The
        // model may be null, in which case mask names are kept as written.
        val model = context.modelController.model?.origin
        // Drops cached port weights for layers beyond the count or whose weight port is no longer
        // connected, so a reconnected port reads 0 until it yields a value.
        connectedLayerWeightCache.keys.removeAll { index ->
            index >= layerCount || !isLayerWeightPortConnected(index)
        }

        // 收集每层的配置
        for (i in 0 until layerCount) {
            val maskKey = "layer${i}Mask"

            // 读取骨骼蒙版
            val maskStr = getStringParameter(maskKey, "", context)
            // An empty or all-blank mask string gives an empty set, which affectsBone treats as
            // covering every bone.
            val boneMask = resolveBoneMask(maskStr, model)
            val maskInverted = getBoolParameter("layer${i}MaskInverted", false, context)

            // 读取权重
            val weight = resolveInputLayerWeight(i, context)

            // 跳过权重为0的层（但权重端口有连接时保留，防止运行时关闭后无法重新获得独立权重）
            if (weight <= 0.001f && !isLayerWeightPortConnected(i)) {
                continue
            }

            // LayerConfig keeps the layer's own index i, but skipped layers leave no entry. A
            // config's list position can therefore differ from i, e.g. with layer 0 skipped, layer
            // 1 sits at position 0.
            configs.add(LayerConfig(
                index = i,
                weight = weight,
                boneMask = boneMask,
                maskInverted = maskInverted
            ))
        }

        val nextMeshSpaceRotationBlend = getBoolParameter("meshSpaceRotationBlend", false, context)
        val nextMeshSpaceScaleBlend = getBoolParameter("meshSpaceScaleBlend", false, context)
        val nextRootMotionSourceMode = resolveRootMotionSourceMode(context)

        // The comparison uses data-class equality, so any weight change arriving through a port
        // counts as a change, not only a parameter edit, and forces the per-bone cache to be
        // rebuilt.
        val changed = configs != layerConfigs
            || nextMeshSpaceRotationBlend != meshSpaceRotationBlend
            || nextMeshSpaceScaleBlend != meshSpaceScaleBlend
            || nextRootMotionSourceMode != rootMotionSourceMode

        if (changed) {
            layerConfigs = configs
            meshSpaceRotationBlend = nextMeshSpaceRotationBlend
            meshSpaceScaleBlend = nextMeshSpaceScaleBlend
            rootMotionSourceMode = nextRootMotionSourceMode
            // The cache is cleared because its keys are positions in the old layer list, which may
            // no longer match the new one.
            cachedBoneWeights.clear()
        }

        return changed
    }

    /**
     * 节点更新
     */
    override fun onUpdate(context: UpdateContext) {
        super.onUpdate(context)
        // Without a graph context, nothing is refreshed during this update.
        val graphContext = context.graphContext ?: return
        val changed = refreshLayerState(graphContext)
        // With no model, the cache is left as it is; evaluate and the root or head weight helpers
        // rebuild it once a model exists.
        graphContext.modelController.model?.origin?.let { model ->
            if (changed || cachedBoneWeights.isEmpty()) {
                rebuildBoneWeights(model)
            }
        }

    }

    /**
     * 评估节点输出
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // This runs the same refresh as onUpdate, so a configuration change seen only at
        // evaluation still updates the cache before blending.
        val changed = refreshLayerState(context)
        if (changed || cachedBoneWeights.isEmpty()) {
            context.modelController.model?.origin?.let { model ->
                rebuildBoneWeights(model)
            }
        }

        // 读取输入
        val baseInput = getInput("basePose")

        // 获取基础姿态
        val basePose = baseInput.pose ?: run {
            logger.warn("基础姿态为空")
            // A missing base pose yields an empty pose with zero root motion, and no layer input
            // is read.
            return NodeOutput(PoseData.empty(), RootMotionData.ZERO)
        }

        // 提取基础输入的根运动
        val baseRootMotion = baseInput.rootMotion
        // When every layer was skipped, the base passes through unchanged with its own root
        // motion, or with zero when it has none.
        if (layerConfigs.isEmpty()) {
            return NodeOutput.fromPoseWithRootMotionSource(
                basePose,
                baseRootMotion ?: RootMotionData.ZERO,
                baseInput
            )
        }

        // 读取所有layer输入端口
        val layerInputs = layerConfigs.map { getInputOrNull("layer${it.index}") }
        // layerInputs follows layerConfigs by position, so layerInputs[p] belongs to
        // layerConfigs[p] and to key p in cachedBoneWeights; unconnected layers give null and are
        // skipped by both blends.
        val layerPoses = layerInputs.map { it?.pose }
        // Either mesh-space flag selects the component-space path; only with both flags off is the
        // local blend used alone.
        val result = if (meshSpaceRotationBlend || meshSpaceScaleBlend) {
            blendLayersInMeshSpace(basePose, layerPoses, context)
        } else {
            blendLayersInLocalSpace(basePose, layerPoses)
        }

        // 添加元数据
        val metadata = result.metadata.toMutableMap()
        metadata["layerCount"] = layerConfigs.size
        metadata["meshSpaceBlend"] = (meshSpaceRotationBlend || meshSpaceScaleBlend)

        // 提取各输入的根运动
        // 根据 rootMotionSource 参数选择策略：
        // - ROOT_BONE: 各分支按根骨骼所在的分层权重和各自根位移配置消费，base 作为常规分支参与
        // - BLEND: 按图层总权重混合所有 layer 的根位移数据
        // - BASE: 仅使用 basePose 的根位移
        // - NONE: 忽略所有输入的根位移
        val rootMotionWeights = resolveRootMotionWeights(context)
        // These three calls share one weight set, so the blended motion, the chosen source and the
        // merged config all agree on the branch weights.
        val blendedRootMotion = computeBlendedRootMotion(baseInput, layerInputs, rootMotionWeights)
        val rootMotionSource = selectLayeredRootMotionSource(baseInput, layerInputs, rootMotionWeights)
        val blendedRootMotionConfig = blendLayeredRootMotionConfig(baseInput, layerInputs, rootMotionWeights, rootMotionSource)
        val playbackSources = mutableListOf<Pair<NodeOutput?, Float>>()
        // Only layers whose input carries a playback payload count here, each with its weight
        // clamped to 0..1.
        val payloadLayerWeights = layerConfigs.mapIndexedNotNull { position, config ->
            val input = layerInputs.getOrNull(position)
            input
                ?.takeIf { NodeOutput.playbackPayloadOf(it) != null }
                ?.let { config.weight.coerceIn(0f, 1f) }
        }
        // The base playback weight is one minus the strongest payload layer, e.g. payload layers
        // at 0.3 and 0.7 leave the base 0.3; with no payload layer it stays 1.
        val basePayloadWeight = (1f - (payloadLayerWeights.maxOrNull() ?: 0f)).coerceIn(0f, 1f)
        playbackSources.add(baseInput to basePayloadWeight)
        // Every configured layer is added with its clamped weight, even when its input is null or
        // carries no payload.
        layerConfigs.forEachIndexed { index, config ->
            val input = layerInputs.getOrNull(index)
            playbackSources.add(input to config.weight.coerceIn(0f, 1f))
        }

        // The root-motion flag is set only when a config was built, which does not happen in NONE
        // mode or when no branch has an authorized config.
        return NodeOutput.fromPose(
            result.copy(metadata = result.metadata + metadata),
            blendedRootMotion,
            blendedRootMotionConfig != null,
            blendedRootMotionConfig,
            blendLayeredHeadLook(baseInput, layerInputs, context),
        ).withPlaybackFrom(*playbackSources.toTypedArray())
    }

    /**
     * 按根运动来源模式计算混合后的根运动数据。
     *
     * 混合权重使用AlphaBlend直接累积，
     * 最后makeUpToFullWeight补齐剩余权重。
     */
    private fun computeBlendedRootMotion(
        baseInput: NodeOutput,
        layerInputs: List<NodeOutput?>,
        weights: RootMotionWeights
    ): RootMotionData {
        return when (rootMotionSourceMode) {
            RootMotionSourceMode.BASE -> {
                // 仅使用base的根位移，按blendWeight缩放
                val baseConfig = NodeOutput.authorizedRootMotionConfigOf(baseInput)
                // In BASE mode the base's own authorized blendWeight is the only weight, so a base
                // without an authorized config gives zero root motion even if it carries motion
                // data.
                val effectiveWeight = baseConfig?.blendWeight?.coerceIn(0.0, 1.0)?.toFloat() ?: 0f
                if (effectiveWeight > 0f) {
                    RootMotionData.IDENTITY.accumulateWithBlend(
                        baseInput.rootMotion ?: RootMotionData.ZERO,
                        effectiveWeight
                    ).makeUpToFullWeight()
                } else {
                    RootMotionData.ZERO
                }
            }
            RootMotionSourceMode.NONE -> RootMotionData.ZERO
            // ROOT_BONE and BLEND share this blend and differ only in the weights that
            // resolveRootMotionWeights supplies.
            RootMotionSourceMode.ROOT_BONE -> blendRootMotionByWeights(baseInput, layerInputs, weights)
            RootMotionSourceMode.BLEND -> blendRootMotionByWeights(baseInput, layerInputs, weights)
        }
    }

    /**
     * 按分支权重混合所有输入的根位移数据。
     *
     * 每个分支使用自己的 RootMotionConfig（blendWeight 表示该分支根位移的占比）。
     * accumulateWithBlend 直接AlphaBlend累积。
     * makeUpToFullWeight 将累积结果补齐到完整权重1.0。
     */
    private fun blendRootMotionByWeights(
        baseInput: NodeOutput,
        layerInputs: List<NodeOutput?>,
        weights: RootMotionWeights
    ): RootMotionData {
        var result = RootMotionData.IDENTITY
        // Branches are visited base first, then layers by position. A branch is skipped when its
        // output is null, lacks an authorized config, or its branch weight times blendWeight is
        // zero; e.g. branch weight 0.5 with blendWeight 0.4 accumulates at 0.2.
        for (weightedOutput in rootMotionOutputs(baseInput, layerInputs, weights)) {
            val output = weightedOutput.output ?: continue
            val config = NodeOutput.authorizedRootMotionConfigOf(output) ?: continue
            // 根位移自身的blendWeight与分支权重相乘后直接AlphaBlend
            val rootMotionBlendWeight = config.blendWeight.coerceIn(0.0, 1.0).toFloat()
            val effectiveWeight = (weightedOutput.branchWeight * rootMotionBlendWeight).coerceIn(0f, 1f)
            if (effectiveWeight <= 0f) {
                continue
            }
            result = result.accumulateWithBlend(
                output.rootMotion ?: RootMotionData.ZERO,
                effectiveWeight
            )
        }
        return result.makeUpToFullWeight()
    }

    /**
     * Picks the branch output whose branch weight times authorized blendWeight is largest, after
     * dropping non-finite weights and any weight or usage at or below the epsilon. On a tie,
     * maxByOrNull keeps the earlier entry, so the base wins. Returns null in NONE mode or when no
     * branch qualifies.
     */
    private fun selectLayeredRootMotionSource(
        baseInput: NodeOutput,
        layerInputs: List<NodeOutput?>,
        weights: RootMotionWeights
    ): NodeOutput? {
        return when (rootMotionSourceMode) {
            RootMotionSourceMode.NONE -> null
            else -> rootMotionOutputs(baseInput, layerInputs, weights)
                .asSequence()
                .filter { it.branchWeight.isFinite() && it.branchWeight > ROOT_MOTION_USAGE_EPSILON }
                .filter { output -> effectiveRootUsage(output.output, output.branchWeight) > ROOT_MOTION_USAGE_EPSILON }
                .maxByOrNull { output -> effectiveRootUsage(output.output, output.branchWeight) }
                ?.output
        }
    }

    /**
     * Starts from the selected source's config, forcing it enabled with full blendWeight and any
     * mode except NONE. It ORs the axis masks of branches with real usage and sums the branch
     * weights into vanillaMovementRetention, scaling each authorized branch by its own retention;
     * e.g. an unauthorized base at 0.5 plus an authorized layer at 0.5 with retention 0.2 gives
     * 0.6.
     */
    private fun blendLayeredRootMotionConfig(
        baseInput: NodeOutput,
        layerInputs: List<NodeOutput?>,
        weights: RootMotionWeights,
        selectedSource: NodeOutput?
    ): RootMotionConfig? {
        if (rootMotionSourceMode == RootMotionSourceMode.NONE) {
            return null
        }
        val selectedOutputs = rootMotionOutputs(baseInput, layerInputs, weights)
            .filter { it.branchWeight.isFinite() && it.branchWeight > ROOT_MOTION_USAGE_EPSILON }
        // No selected source, or a source without an authorized config, yields no config at all.
        val selectedConfig = NodeOutput.authorizedRootMotionConfigOf(selectedSource) ?: return null

        var authorizedWeight = 0.0
        var hasAuthorizedContribution = false
        var mergedAxisMask = AxisMask.NONE
        for (weightedOutput in selectedOutputs) {
            val layerWeight = weightedOutput.branchWeight.toDouble().coerceIn(0.0, 1.0)
            val config = NodeOutput.authorizedRootMotionConfigOf(weightedOutput.output)
            val effectiveUsage = effectiveRootUsage(weightedOutput.output, weightedOutput.branchWeight)
            if (config != null) {
                hasAuthorizedContribution = true
                authorizedWeight += layerWeight * config.vanillaMovementRetention.toDouble().coerceIn(0.0, 1.0)
                if (effectiveUsage > ROOT_MOTION_USAGE_EPSILON) {
                    mergedAxisMask = mergeAxisMasks(mergedAxisMask, config.axisMask)
                }
            } else {
                // A branch with no authorized config keeps vanilla movement for its whole branch
                // weight.
                authorizedWeight += layerWeight
            }
        }
        if (!hasAuthorizedContribution) {
            return null
        }

        return selectedConfig.copy(
            enabled = true,
            axisMask = mergedAxisMask,
            blendWeight = 1.0,
            rootMotionMode = selectedConfig.rootMotionMode.takeIf { it != RootMotionMode.NONE }
                ?: RootMotionMode.EVERYTHING,
            vanillaMovementRetention = authorizedWeight.coerceIn(0.0, 1.0)
        )
    }

    /**
     * Pairs an input with the weight its branch gets for root motion or head look; output is null
     * for an unconnected layer.
     */
    private data class WeightedRootMotionOutput(
        val output: NodeOutput?,
        val branchWeight: Float
    )

    /**
     * The base is always listed first, then one entry per layerConfigs position; a position
     * missing from the weight map gets 0.
     */
    private fun rootMotionOutputs(
        baseInput: NodeOutput,
        layerInputs: List<NodeOutput?>,
        weights: RootMotionWeights
    ): List<WeightedRootMotionOutput> {
        val outputs = mutableListOf(
            WeightedRootMotionOutput(baseInput, weights.baseWeight)
        )
        layerConfigs.forEachIndexed { layerIndex, _ ->
            outputs.add(WeightedRootMotionOutput(layerInputs.getOrNull(layerIndex), weights.layerWeights[layerIndex] ?: 0f))
        }
        return outputs
    }

    /**
     * BASE gives the base full weight and NONE gives every branch 0. BLEND uses every layer's
     * weight regardless of masks, while ROOT_BONE uses the root bone's per-bone weights, with the
     * base taking full weight when that bone is blank or not cached.
     */
    private fun resolveRootMotionWeights(context: GraphContext): RootMotionWeights {
        return when (rootMotionSourceMode) {
            RootMotionSourceMode.BASE -> RootMotionWeights(baseWeight = 1f, layerWeights = emptyMap())
            RootMotionSourceMode.NONE -> RootMotionWeights(baseWeight = 0f, layerWeights = emptyMap())
            RootMotionSourceMode.ROOT_BONE -> rootBoneLayerWeights(context) ?: RootMotionWeights(
                baseWeight = 1f,
                layerWeights = emptyMap()
            )
            RootMotionSourceMode.BLEND -> fullLayerWeights()
        }
    }

    /**
     * An axis is on in the result when it is on in either mask.
     */
    private fun mergeAxisMasks(left: AxisMask, right: AxisMask): AxisMask {
        return AxisMask(
            x = left.x || right.x,
            y = left.y || right.y,
            z = left.z || right.z,
            yaw = left.yaw || right.yaw,
        )
    }

    /**
     * Returns 0 for a null output or one without an authorized config. Otherwise it returns branch
     * weight times blendWeight, clamped to 0..1, e.g. 0.6 × 0.5 = 0.3.
     */
    private fun effectiveRootUsage(output: NodeOutput?, branchWeight: Float): Float {
        val config = NodeOutput.authorizedRootMotionConfigOf(output) ?: return 0f
        return (
            branchWeight *
                config.blendWeight.coerceIn(0.0, 1.0).toFloat()
            ).coerceIn(0f, 1f)
    }

    /**
     * Each layer at position p with a weight above 0 contributes p → weight, and these weights are
     * summed into the total, so masks play no part in BLEND mode.
     */
    private fun fullLayerWeights(): RootMotionWeights {
        val layerWeights = layerConfigs
            .mapIndexed { index, config -> index to config.weight }
            .filter { (_, weight) -> weight > 0f }
            .toMap()
        return normalizeLayerWeights(layerWeights, totalLayerWeight = layerWeights.values.sum())
    }

    private fun rootBoneLayerWeights(context: GraphContext): RootMotionWeights? {
        val model = context.modelController.model?.origin

        if (model != null && cachedBoneWeights.isEmpty()) {
            rebuildBoneWeights(model)
        }

        // 从 GraphContext 获取当前播放位移配置的骨骼名
        val boneName = context.animController.resolveRootMotionBoneName(model, null)
            .ifBlank { return null }
        val resolvedBoneName = model?.findBoneName(boneName)
        // Lookup order is the exact name, then the model's resolved name, then a case-insensitive
        // match on either; a miss returns null so the caller falls back to the base.
        val boneWeight = cachedBoneWeights[boneName]
            ?: resolvedBoneName?.let { cachedBoneWeights[it] }
            ?: cachedBoneWeights.entries.firstOrNull {
                it.key.equals(boneName, ignoreCase = true) ||
                    (resolvedBoneName != null && it.key.equals(resolvedBoneName, ignoreCase = true))
            }?.value
            ?: return null

        return normalizeLayerWeights(
            rawLayerWeights = boneWeight.weights,
            totalLayerWeight = boneWeight.totalLayerWeight
        )
    }

    private fun blendLayeredHeadLook(
        baseInput: NodeOutput,
        layerInputs: List<NodeOutput?>,
        context: GraphContext
    ): HeadLookControlData? {
        // Head look is weighted by the head bone's per-bone weights, so a layer whose mask
        // excludes the head gets weight 0 here.
        val weights = headBoneLayerWeights(context)
        return NodeOutput.blendHeadLook(
            *buildList {
                add(baseInput to weights.baseWeight)
                layerConfigs.forEachIndexed { layerIndex, _ ->
                    add(layerInputs.getOrNull(layerIndex) to (weights.layerWeights[layerIndex] ?: 0f))
                }
            }.toTypedArray()
        )
    }

    private fun headBoneLayerWeights(context: GraphContext): RootMotionWeights {
        val model = context.modelController.model?.origin

        if (model != null && cachedBoneWeights.isEmpty()) {
            rebuildBoneWeights(model)
        }

        // Falls back to the literal name "head" when there is no model or it resolves none; with
        // no cached entry, the base gets full weight.
        val boneName = model?.findBoneName("head") ?: "head"
        val headWeight = cachedBoneWeights[boneName]
            ?: cachedBoneWeights.entries.firstOrNull { it.key.equals("head", ignoreCase = true) }?.value
            ?: return RootMotionWeights(baseWeight = 1f, layerWeights = emptyMap())
        return normalizeLayerWeights(
            rawLayerWeights = headWeight.weights,
            totalLayerWeight = headWeight.totalLayerWeight
        )
    }

    /**
     * A total above 1 drops the base and scales the layers to sum to 1, e.g. {0: 0.8, 1: 0.6} with
     * total 1.4 becomes {0: 0.571, 1: 0.429}. Otherwise the base gets the remainder, e.g. a total
     * of 0.5 leaves the base 0.5 and the layers unchanged.
     */
    private fun normalizeLayerWeights(
        rawLayerWeights: Map<Int, Float>,
        totalLayerWeight: Float
    ): RootMotionWeights {
        if (totalLayerWeight > 1f) {
            return RootMotionWeights(
                baseWeight = 0f,
                layerWeights = rawLayerWeights.mapValues { (_, weight) -> weight / totalLayerWeight }
            )
        }
        return RootMotionWeights(
            baseWeight = (1f - totalLayerWeight).coerceAtLeast(0f),
            layerWeights = rawLayerWeights
        )
    }

    private fun resolveRootMotionSourceMode(context: GraphContext): RootMotionSourceMode {
        // Reads rootMotionSource first and root_motion_source second, using the first whose
        // trimmed text is not empty.
        val rawMode = listOf("rootMotionSource", "root_motion_source")
            .asSequence()
            .mapNotNull { key -> getParameter(key, context)?.toString()?.trim() }
            .firstOrNull { it.isNotEmpty() }
        return parseRootMotionSourceMode(rawMode)
    }

    private fun parseRootMotionSourceMode(raw: String?): RootMotionSourceMode {
        // Matching ignores case and treats hyphens as underscores, e.g. "Root-Bone" becomes
        // root_bone; null or unrecognized text gives ROOT_BONE.
        return when (raw?.lowercase()?.replace('-', '_')) {
            "base", "base_pose", "main" -> RootMotionSourceMode.BASE
            "root", "root_bone", "masked", "mask", "rootbone" -> RootMotionSourceMode.ROOT_BONE
            "blend", "mixed", "weighted", "layers", "layer_weights", "layer_weight", "raw_blend" -> RootMotionSourceMode.BLEND
            "none", "ignore", "zero" -> RootMotionSourceMode.NONE
            else -> RootMotionSourceMode.ROOT_BONE
        }
    }

    // ===== 子节点权重计算 override =====

    /**
     * computeChildWeight override：按层权重传递子节点权重
     *
     * 每个 layer 子节点的最终权重 = 传入权重 × 该层的实际权重。
     * basePose 不参与权重调制，保持传入权重。
     */
    override fun computeChildWeight(targetPort: String, updateContext: UpdateContext): Float {
        val incoming = updateContext.weight
        // Zero or negative incoming weight gives 0 for every port.
        if (incoming <= 0f) return 0f

        return when {
            targetPort == "basePose" -> incoming
            // Weight ports such as layer2_weight must be caught before the generic layer prefix
            // test below, where "2_weight" would fail to parse and get 0.
            layerWeightPortIndex(targetPort) != null -> incoming
            targetPort.startsWith("layer") -> {
                val layerIndex = targetPort.removePrefix("layer").toIntOrNull() ?: return 0f
                // With a context, this reads the weight directly and may update
                // connectedLayerWeightCache. For example, incoming 0.8 with a layer weight of 0.5
                // gives 0.4, and a layer with no weight at all gets 0.
                val layerWeight = resolveLayerWeight(layerIndex, updateContext.graphContext)
                    ?: layerConfigs.find { it.index == layerIndex }?.weight
                    ?: return 0f
                incoming * layerWeight.coerceIn(0f, 1f)
            }
            else -> incoming
        }
    }

    /**
     * 解析指定 layer 的当前权重。
     * 数值端口输入优先，未连接时回落到参数；无上下文时使用已缓存的层配置。
     */
    private fun resolveLayerWeight(index: Int, context: GraphContext?): Float? {
        // Without a graph context, only layers present in layerConfigs have a weight, so a skipped
        // layer gives null.
        if (context == null) {
            return layerConfigs.find { it.index == index }?.weight
        }
        return resolveInputLayerWeight(index, context)
    }


    // 每骨骼缓存数据：骨骼名 → 各层权重
    private var cachedBoneWeights = mutableMapOf<String, PerBoneBlendWeight>()

    /**
     * 每骨骼混合数据：在mask之后按层权重预计算的结果
     */
    private data class PerBoneBlendWeight(
        /** 对该骨骼有影响的 layer index → weight 映射 */
        val weights: Map<Int, Float>,
        /** 有效层权重总和 */
        val totalLayerWeight: Float
    )

    /** 为每个模型骨骼预计算 mask + weight 结果 */
    private fun rebuildBoneWeights(model: OModel) {
        cachedBoneWeights.clear()
        for (bone in model.bones.values) {
            val boneName = bone.name
            val weightMap = mutableMapOf<Int, Float>()
            // Keys are positions in layerConfigs, not layer indices, to match layerInputs and
            // layerPosesComponent; the total is a plain sum and may exceed 1.
            for ((layerIndex, config) in layerConfigs.withIndex()) {
                if (affectsBone(config, boneName)) {
                    weightMap[layerIndex] = config.weight
                }
            }
            val total = weightMap.values.sum()
            cachedBoneWeights[boneName] = PerBoneBlendWeight(weightMap, total)
        }
    }

    /**
     * 执行层混合（局部空间）
     */
    private fun blendLayersInLocalSpace(basePose: PoseData, layerPoses: List<PoseData?>): PoseData {
        // Each layer lerps from the running result of the layers before it. For example, base 0
        // with a layer at 0.5 toward 10 gives 5, and a second layer at 0.5 toward 20 then gives
        // 12.5.
        var result = basePose

        // 应用每个layer（按配置顺序）
        for ((idx, config) in layerConfigs.withIndex()) {
            // Null or empty layer poses are skipped and leave the result unchanged.
            val layerPose = layerPoses.getOrNull(idx)?.takeIf { hasPoseData(it) } ?: continue
            result = blendLayerLocalSpace(result, layerPose, config)
        }

        return result
    }

    /**
     * 混合单个层（局部空间）
     */
    private fun blendLayerLocalSpace(basePose: PoseData, layerPose: PoseData, config: LayerConfig): PoseData {
        // Throws IllegalArgumentException when the two poses are in different spaces.
        require(basePose.space == layerPose.space) {
            "Cannot blend poses in different spaces: ${basePose.space} vs ${layerPose.space}"
        }

        val resultTransforms = basePose.boneTransforms.toMutableMap()

        // 应用layer的每个变换（应用骨骼蒙版）
        for ((boneName, layerTransform) in layerPose.boneTransforms) {
            // 检查是否应该影响此骨骼
            if (!affectsBone(config, boneName)) {
                continue
            }

            // 权重为0时跳过
            if (config.weight <= 0f) {
                continue
            }

            // A bone missing from the running result starts from a default KeyAnimData before the
            // lerp.
            val baseTransform = resultTransforms[boneName] ?: KeyAnimData()
            resultTransforms[boneName] = baseTransform.lerp(layerTransform, config.weight.toDouble())
        }

        // Metadata from the base pose is not carried over; onEvaluate adds its own entries
        // afterward.
        return PoseData(basePose.space, resultTransforms, emptyMap())
    }

    /**
     * 执行层混合（网格空间）
     */
    private fun blendLayersInMeshSpace(
        basePose: PoseData,
        layerPoses: List<PoseData?>,
        context: GraphContext
    ): PoseData {
        val model = context.modelController.model?.origin

        // 需要模型来转换为网格空间
        if (model == null) {
            // Without a model, the node uses the local blend even when mesh-space flags are set.
            logger.warn("无法获取模型信息，降级为局部空间混合")
            return blendLayersInLocalSpace(basePose, layerPoses)
        }

        val basePoseComponent = basePose.toComponentSpace(model)
        // Empty or null layer poses stay null at the same positions, so layer indices still line
        // up with the cached weight keys.
        val layerPosesComponent = layerPoses.map { it?.takeIf { p -> hasPoseData(p) }?.toComponentSpace(model) }
        // 局部空间兜底：由 rotation/scale 混合开关决定
        val localPoseBlend = if (meshSpaceRotationBlend && meshSpaceScaleBlend) {
            null
        } else {
            // The local blend is computed only when one channel still comes from local space, i.e.
            // when the two flags are not both set.
            blendLayersInLocalSpace(basePose, layerPoses)
        }
        val blendedTransforms = mutableMapOf<String, KeyAnimData>()

        // The blend covers the union of bones in the base and every converted layer pose.
        val boneNames = mutableSetOf<String>()
        boneNames.addAll(basePoseComponent.boneTransforms.keys)
        for (pose in layerPosesComponent.filterNotNull()) {
            boneNames.addAll(pose.boneTransforms.keys)
        }

        for (boneName in boneNames) {
            val baseTransform = basePoseComponent.boneTransforms[boneName]

            // 查找预计算的骨骼权重
            val perBoneWeight = cachedBoneWeights[boneName]
            val contributions = mutableListOf<Pair<KeyAnimData, Float>>()
            val layerWeightsForBone: Map<Int, Float> = perBoneWeight?.weights ?: emptyMap()
            val totalLayerWeightForBone = perBoneWeight?.totalLayerWeight ?: 0f

            // The base gets one minus the bone's total layer weight, floored at 0; e.g. a bone
            // masked into one layer at 0.3 keeps 0.7 of the base, and a bone absent from the cache
            // keeps full base weight.
            val baseWeight = (1f - totalLayerWeightForBone).coerceAtLeast(0f)
            val hasLayerContribution = layerWeightsForBone.values.any { it > 0f }
            if (baseWeight > 0f) {
                (baseTransform ?: if (hasLayerContribution) KeyAnimData() else null)?.let {
                    contributions.add(it to baseWeight)
                }
            }

            for ((layerIndex, layerWeight) in layerWeightsForBone) {
                if (layerWeight <= 0f) continue
                // A layer with no transform for this bone adds nothing, so the weights passed on
                // need not sum to 1.
                val layerTransform = layerPosesComponent.getOrNull(layerIndex)?.boneTransforms?.get(boneName) ?: continue
                contributions.add(layerTransform to layerWeight)
            }

            // This is reached when the base share is 0 and no layer has the bone; the
            // component-space base transform is kept if there is one.
            if (contributions.isEmpty()) {
                baseTransform?.let { blendedTransforms[boneName] = it }
                continue
            }

            val blendedComponent = blendComponentTransforms(contributions)

            // Position always comes from the component-space blend. Rotation and scale come from
            // it only when their flag is set; otherwise they come from the local blend of the same
            // bone, or from the component value when the local blend lacks that bone.
            val localBoneTransform = localPoseBlend?.boneTransforms?.get(boneName)
            val blendedRotation = if (meshSpaceRotationBlend) {
                blendedComponent.rotation
            } else {
                localBoneTransform?.rotation ?: blendedComponent.rotation
            }
            val blendedScale = if (meshSpaceScaleBlend) {
                blendedComponent.scale
            } else {
                localBoneTransform?.scale ?: blendedComponent.scale
            }

            blendedTransforms[boneName] = KeyAnimData(blendedComponent.position, blendedRotation, blendedScale)
        }

        val blendedComponentPose = PoseData(
            space = PoseSpace.COMPONENT,
            boneTransforms = blendedTransforms,
            metadata = emptyMap()
        )

        // Converting back to local space makes this path return the same space as the local path.
        return blendedComponentPose.toLocalSpace(model)
    }

    private fun blendComponentTransforms(contributions: List<Pair<KeyAnimData, Float>>): KeyAnimData {
        return BlendUtils.blendComponentTransforms(contributions, true)
    }

    /**
     * 姿态是否包含任何骨骼变换
     */
    private fun hasPoseData(pose: PoseData?): Boolean {
        return pose?.boneTransforms?.isNotEmpty() == true
    }

    // ===== 输入辅助方法 =====

    private fun resolveInputLayerWeight(index: Int, context: GraphContext): Float {
        // Sources in order are a finite value on the port, clamped and cached; then, if the port
        // is connected, its last cached value or 0; then a parameter named like the port if the
        // definition declares it; then the layerNWeight parameter. NaN or infinite values give 0,
        // and 1.5 gives 1.
        val portName = layerWeightPortName(index)
        val connectedWeight = getInputOrNull(portName)?.floatValue
            ?.takeIf { it.isFinite() }
            ?.coerceIn(0f, 1f)
        if (connectedWeight != null) {
            connectedLayerWeightCache[index] = connectedWeight
            return connectedWeight
        }

        if (isLayerWeightPortConnected(index)) {
            return connectedLayerWeightCache[index] ?: 0f
        }

        // 兼容静态图：layerN_weight 不连接时仍读取旧参数 layerNWeight。
        if (definition.defaultParams.containsKey(portName)) {
            return getFloatParameter(portName, 0f, context)
                .takeIf { it.isFinite() }
                ?.coerceIn(0f, 1f)
                ?: 0f
        }

        val legacyWeight = getFloatParameter("layer${index}Weight", 0f, context)
        return legacyWeight.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f
    }

    private fun layerWeightPortName(index: Int): String {
        return "layer${index}_weight"
    }

    /**
     * Returns the N in layerN_weight, e.g. layer2_weight gives 2; other names, or names with no
     * number in that spot, give null.
     */
    private fun layerWeightPortIndex(portName: String): Int? {
        if (!portName.startsWith("layer") || !portName.endsWith("_weight")) return null
        return portName.removePrefix("layer").removeSuffix("_weight").toIntOrNull()
    }

    private fun isLayerWeightPortConnected(index: Int): Boolean {
        val portName = layerWeightPortName(index)
        // A port counts as connected when the graph definition has any connection targeting it on
        // this node, whether or not a value arrives this frame.
        return graphInstance.definition.connections.any {
            it.targetNode == id && it.targetPort == portName
        }
    }

    // ===== 工具方法 =====

    /**
     * 检查层是否应该影响指定骨骼
     */
    private fun affectsBone(config: LayerConfig, boneName: String): Boolean {
        // 如果没有蒙版，影响所有骨骼
        if (config.boneMask.isEmpty()) {
            return true
        }

        // An exact match is tried first, then a case-insensitive one. Inverting makes a mask of
        // {head} affect every bone except head.
        val matches = config.boneMask.contains(boneName) || config.boneMask.any {
            it.equals(boneName, ignoreCase = true)
        }
        return if (config.maskInverted) !matches else matches
    }

    /**
     * 解析骨骼蒙版字符串
     */
    private fun resolveBoneMask(mask: String, origin: OModel?): Set<String> {
        // Entries are trimmed and blanks dropped, e.g. " spine, ,head " gives spine and head. Each
        // entry is replaced by the model's resolved name when a model exists and resolves one.
        return mask
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .let { entries ->
                if (entries.isEmpty()) {
                    emptySet()
                } else {
                    entries.map { origin?.findBoneName(it) ?: it }.toSet()
                }
            }
    }

    /**
     * 层配置数据类
     */
    private data class LayerConfig(
        val index: Int,
        val weight: Float,
        val boneMask: Set<String>,
        val maskInverted: Boolean
    )
    private enum class RootMotionSourceMode {
        BASE,
        ROOT_BONE,
        BLEND,
        NONE,
    }

    /**
     * layerWeights is keyed by position in layerConfigs and, with baseWeight, serves both root
     * motion and head look.
     */
    private data class RootMotionWeights(
        val baseWeight: Float,
        val layerWeights: Map<Int, Float>,
    )



    /**
     * 获取调试信息
     */
    override fun getDebugCustomData(): Map<String, Any> {
        /**
         * Each layer reports only its mask size, not the bone names, and the mode name is given in
         * lower case.
         */
        return mapOf(
            "layerCount" to layerConfigs.size,
            "layers" to layerConfigs.map { config ->
                mapOf(
                    "index" to config.index,
                    "weight" to config.weight,
                    "boneMaskCount" to config.boneMask.size,
                    "maskInverted" to config.maskInverted
                )
            },
            "meshSpaceRotationBlend" to meshSpaceRotationBlend,
            "meshSpaceScaleBlend" to meshSpaceScaleBlend,
            "rootMotionSourceMode" to rootMotionSourceMode.name.lowercase(),
            "cachedBoneWeightsCount" to cachedBoneWeights.size,
        )
    }
}
