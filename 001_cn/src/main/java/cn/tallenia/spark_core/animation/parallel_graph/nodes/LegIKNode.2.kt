package cn.tallenia.spark_core.animation.parallel_graph.nodes

import au.edu.federation.caliko.FabrikChain3D
import au.edu.federation.utils.Vec3f
import cn.tallenia.spark_core.animation.ik.CalikoStructureBuilder
import cn.tallenia.spark_core.animation.ik.IKChainDefinition
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.IKDebugSupport
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import net.minecraft.world.phys.Vec3
import org.slf4j.LoggerFactory

class LegIKNode : NodeInstance(), IKDebugSupport {
    private var chainDefinition: IKChainDefinition? = null
    private var calikoChain: FabrikChain3D? = null
    private var legSide: LegSide = LegSide.LEFT
    private var effectorId: String = "left"
    private var lockedFootWorldPos: Vec3? = null
    private var lockedFootComponentPos: Vec3? = null
    private var footLockAmount: Float = 0f
    private val forcedFootHoldPlanarLatch = ForcedFootHoldPlanarLatch()
    private val forcedFootWorldLockLatch = ForcedFootWorldLockLatch()
    private var lastHorizontalReferenceComponent: Vec3? = null
    private var lastBodyYawDeg: Float = 0f
    private var lastFinalTargetComponent: Vec3? = null
    private var lastSolvedFootWorldPos: Vec3? = null
    private var lastMovementBaseId: Long = Long.MIN_VALUE
    private var teleportGraceTime: Float = 0f

    // 组件空间中的大腿方向（由链根骨骼指向第二根骨骼的单位向量）。
    private var thighAxisComponent: Vec3? = null

    private var ikTargetBoneOverride: String? = null

    private var lastBendDirComponent: Vec3f? = null
    private var lastSolveError: Float = 0f
    private var lastSolveMode: String = "FABRIK"
    private var lastSolveUseTwoBone: Boolean = false
    private var lastChainNumBones: Int = 0
    private var lastEffectiveInfluence: Float = 1f
    private var lastRuntimeInfluence: Float = 1f
    private var lastBaseInfluence: Float = 1f
    private var poleOverrideLocal: Vec3? = null
    private var lastPoleOverrideComponent: Vec3? = null

    private val footOffsetSpring = SpringFloatState()
    private var currentFootOffsetY: Float = 0f

    enum class LegSide {
        LEFT, RIGHT;

        companion object {
            /**
             * Any value other than "right" or "r" (in any case), including an empty string, falls
             * back to LEFT.
             */
            fun fromString(s: String): LegSide {
                return when (s.lowercase()) {
                    "right", "r" -> RIGHT
                    else -> LEFT
                }
            }
        }
    }

    // 沿父骨骼链向上查找，判断 child 是否为 ancestor 的后代（名称忽略大小写，同名不算）。
    private fun isBoneDescendantOf(model: OModel, childName: String?, ancestorName: String?): Boolean {
        // A null, empty or whitespace-only name on either side counts as "not a descendant" rather
        // than throwing.
        val child = childName?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        val ancestor = ancestorName?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        // A bone is not treated as its own descendant, so equal names return false before any
        // parent lookup.
        if (child.equals(ancestor, ignoreCase = true)) {
            return false
        }
        var parentName = model.getBone(child)?.parentName
        // The walk ends when a bone has no parent or its name is not found in the model, so an
        // unknown child also returns false.
        while (parentName != null) {
            if (parentName.equals(ancestor, ignoreCase = true)) {
                return true
            }
            parentName = model.getBone(parentName)?.parentName
        }
        return false
    }

    override fun onInitialize(context: GraphContext) {
        super.onInitialize(context)
        val chainBones = parseChainParameter(context)
        // Fewer than three bones leaves chainDefinition and calikoChain null, so the node stays
        // inert instead of failing later when the chain is indexed as thigh, calf and foot.
        if (chainBones.size < 3) {
            logger.warn("LegIKNode '{}' 的 chain 配置不足（需要至少 3 个骨骼：大腿/小腿/脚），当前: {}", id, chainBones)
            return
        }

        // 优先由 chain 骨骼名推导左右腿，推导不出时才使用显式 leg_side 参数。
        val legSideStr = getStringParam("legSide", "leg_side", "left", context)
        val configuredLegSide = LegSide.fromString(legSideStr)
        val inferredLegSide = inferLegSideFromChainBones(chainBones)
        if (inferredLegSide != null && inferredLegSide != configuredLegSide) {
            logger.warn(
                "LegIKNode '{}' leg_side='{}' seems inconsistent with chain bones {}; auto using {}",
                id,
                legSideStr,
                chainBones,
                inferredLegSide
            )
        }
        // The side inferred from the chain bone names overrides the configured leg_side; the
        // configured value is used only when nothing can be inferred, and a mismatch is logged but
        // not treated as an error.
        legSide = inferredLegSide ?: configuredLegSide

        // 未配置 effector_id 时使用腿的左右侧名称
        effectorId = getStringParam("effectorId", "effector_id", "", context).trim().lowercase()
            .ifBlank { legSide.name.lowercase() }

        // With no chain_id, the last chain bone names the chain, and the node id is used only if
        // that list were empty.
        val chainId = getStringParam("chain_id", "chainId", "", context)
            .ifEmpty { chainBones.lastOrNull() ?: id }
        // 支持链自动调整长度参数
        val allowAutoAdjustChainLength = getBoolParam("allowStretching", "allow_stretching", false, context)
        // 骨骼长度最大拉伸倍数，至少为 1
        val maxLengthEnhancementRatio = getFloatParam("maxStretchScale", "max_stretch_scale", 1.2f, context)
            .coerceAtLeast(1f)
        // start_stretch_ratio: 触发增伸的链接近限制比例 default 1 0.01 to 1
        val startStretchRatio = getFloatParam("startStretchRatio", "start_stretch_ratio", 1f, context).coerceIn(0.01f, 1f)

        val model = context.modelController.model
        // Without a model there is no bind pose to measure, so the definition is built from
        // parameters alone and no Caliko chain or thigh axis is created below.
        chainDefinition = if (model != null) {
            IKNodeUtils.loadOrBuildDefinition(
                chainId = chainId,
                chainBones = chainBones,
                model = model,
                jointConstraints = null,
                allowAutoAdjustChainLength = allowAutoAdjustChainLength,
                startStretchRatio = startStretchRatio,
                maxLengthEnhancementRatio = maxLengthEnhancementRatio
            )
        } else {
            IKChainDefinition.fromParameters(
                chainId = chainId,
                chainBones = chainBones,
                allowAutoAdjustChainLength = allowAutoAdjustChainLength,
                startStretchRatio = startStretchRatio,
                maxLengthEnhancementRatio = maxLengthEnhancementRatio
            )
        }

        val effectiveConstraintBone = resolveConstraintTargetBone(chainId, model)
        ikTargetBoneOverride = effectiveConstraintBone
        // The override is still applied even when it names a bone inside the chain; this case only
        // produces a warning.
        if (effectiveConstraintBone != null && chainBones.contains(effectiveConstraintBone)) {
            logger.warn(
                "LegIKNode '{}' constraint target bone '{}' is inside IK chain {}; UE-style IK bone should be outside chain",
                id,
                effectiveConstraintBone,
                chainBones
            )
        }

        // The Caliko chain is built from the bind pose (model.origin), so its bone lengths follow
        // the rest pose rather than the current animated pose.
        if (model != null && chainDefinition != null) {
            val definition = chainDefinition!!
            calikoChain = CalikoStructureBuilder.buildChainFromPath(
                animatable = context.animatable,
                chainId = definition.chainId,
                chainBones = chainBones,
                bindPose = model.origin,
                jointConstraints = definition.jointConstraints
            )
            calikoChain?.let { chain ->
                configureCalikoChain(chain, definition)
                if (shouldDebugTraceLog()) {
                    logger.debug(
                        "LegIKNode '{}' 初始化完成，legSide={}, 骨骼链 = {}, poleTargetBone={}",
                        id,
                        legSide,
                        chainBones,
                        chainDefinition?.poleTargetBone
                    )
                }
            } ?: run {
                logger.warn("LegIKNode '{}' 无法构建 Caliko 链", id)
            }
        }

        if (model != null && chainBones.size >= 2) {
            val rootBone = model.origin.getBone(chainBones[0])
            val midBone = model.origin.getBone(chainBones[1])
            if (rootBone != null && midBone != null) {
                val axis = midBone.pivot.subtract(rootBone.pivot)
                val axisLen = axis.length()
                // A zero-length thigh, where the first two pivots coincide, cannot be normalized,
                // so thighAxisComponent stays null instead of becoming NaN.
                if (axisLen > 1.0e-6) {
                    thighAxisComponent = axis.normalize()
                }
            }
        }
    }

    /**
     * Reactivation clears every per-activation cache, including the foot lock, both latches,
     * movement-base id and pole override, so state from an earlier activation never drives the
     * first solved frame.
     */
    override fun onActivate() {
        super.onActivate()
        lockedFootWorldPos = null
        lockedFootComponentPos = null
        footLockAmount = 0f
        forcedFootHoldPlanarLatch.reset()
        forcedFootWorldLockLatch.reset()
        lastHorizontalReferenceComponent = null
        lastBodyYawDeg = 0f
        lastFinalTargetComponent = null
        lastSolvedFootWorldPos = null
        // Long.MIN_VALUE acts as the "no movement base seen yet" marker.
        lastMovementBaseId = Long.MIN_VALUE
        teleportGraceTime = 0f
        // 关键：重新激活时立即重置足底弹簧状态
        // 这样 IK 启动时不会有残留的偏移值
        footOffsetSpring.reset()
        currentFootOffsetY = 0f

        lastBendDirComponent = null
        lastSolveError = 0f
        lastSolveMode = "FABRIK"
        lastSolveUseTwoBone = false
        lastChainNumBones = 0
        lastEffectiveInfluence = 1f
        lastRuntimeInfluence = 1f
        lastBaseInfluence = 1f
        poleOverrideLocal = null
        lastPoleOverrideComponent = null
        // Debug output for the world foot lock is cleared on both activate and deactivate, so a
        // stale lock gizmo is never left visible.
        publishForcedFootWorldLockDebug(false, null)
    }

    override fun onDeactivate() {
        publishForcedFootWorldLockDebug(false, null)
        super.onDeactivate()
    }

    companion object {
        private val logger = LoggerFactory.getLogger(LegIKNode::class.java)

        private fun shouldDebugTraceLog(): Boolean = TRACE_LOGGING_ENABLED && logger.isDebugEnabled

        /**
         * Passing true forces logging for one frame even when trace logging or debug level is off.
         */
        private fun shouldTraceLog(traceThisFrame: Boolean): Boolean {
            // 本帧要求追踪，或已开启调试追踪日志时输出诊断日志。
            return traceThisFrame || shouldDebugTraceLog()
        }
    }
}
