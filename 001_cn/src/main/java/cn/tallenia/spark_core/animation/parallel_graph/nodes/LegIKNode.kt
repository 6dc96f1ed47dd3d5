/*
 * Runs one leg's inverse kinematics inside an animation graph: it takes a LOCAL-space input pose,
 * picks a foot target in component space and bends the thigh, shin and foot chain toward it. The
 * target comes from an explicit target_position parameter, a typed ik_target command or the IK
 * environment's foot probe, in that order. It then passes through a springed vertical offset,
 * optional vertical-only projection, foot locking (curve, auto or forced latches), stair-specific
 * reach guards and recovery blending, soft IK and stretch limits. The result is loaded into a
 * Caliko FabrikChain3D and solved by an analytic two-bone, CCD or FABRIK pass, then written back
 * as local bone transforms blended by influence. onInitialize must build the chain definition
 * before onEvaluate can solve, and onActivate clears all per-activation state. The top-level
 * functions at the end hold the pure reach, influence, recovery, rotation-continuity and
 * typed-command maths, so they need no node instance.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import au.edu.federation.caliko.FabrikChain3D
import au.edu.federation.utils.Vec3f
import cn.tallenia.spark_core.animation.anim.FootHitInfo
import cn.tallenia.spark_core.animation.ik.IKChainDefinition
import cn.tallenia.spark_core.animation.ik.origin.OIKConstraint
import cn.tallenia.spark_core.animation.model.ModelInstance
import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.IKDebugSupport
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Locale
import cn.tallenia.spark_core.animation.ik.CalikoStructureBuilder
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.PoseSpace
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.IKDebugHelper
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphExecutionPhase
import cn.tallenia.spark_core.debug.SparkRuntimeDiagnostics
import kotlin.math.abs
import kotlin.math.sqrt
import org.joml.Quaternionf
import org.joml.Vector3f
import kotlin.math.max
import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.ik.IKSpaceSolver
import cn.tallenia.spark_core.animation.model.origin.OBone
import org.joml.Matrix4f
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import cn.tallenia.spark_core.animation.ik.CcdIkSolver
import cn.tallenia.spark_core.animation.ik.PoleTargetHelper
import cn.tallenia.spark_core.util.math.SpaceConversion
import kotlin.math.min
import cn.tallenia.spark_core.animation.anim.AnimController
import cn.tallenia.spark_core.animation.footplacement.FootTargetResolver
import cn.tallenia.spark_core.animation.footplacement.FootTargetSource
import cn.tallenia.spark_core.animation.parallel_graph.data.FootLockData
import org.joml.Vector3d
import com.mojang.serialization.Dynamic
import kotlin.ranges.coerceIn
import cn.tallenia.spark_core.animation.parallel_graph.data.IkTargetData

/**
 * 腿部IK节点
 */
open class LegIKNode : NodeInstance(), IKDebugSupport {
    enum class LegSide {
        LEFT,
        RIGHT;

        companion object {
            /**
             * Matching ignores case, and only "right" or "r" give RIGHT. Every other string,
             * including an empty one or "R " with a trailing space, falls back to LEFT.
             */
            fun fromString(s: String): LegSide {
                return if (s.lowercase(Locale.ROOT) == "right" || s.lowercase(Locale.ROOT) == "r") {
                    RIGHT
                } else LEFT
            }
        }
    }

    /**
     * Built once in onInitialize from the chain parameter. It stays null when fewer than three
     * bones are configured, and onEvaluate then passes the pose through untouched.
     */
    private var chainDefinition: IKChainDefinition? = null
    /**
     * Built from the bind pose in onInitialize. Each evaluation overwrites its joint locations
     * from the current pose before solving, so between frames it only carries bone lengths, joint
     * constraints and solver settings.
     */
    private var calikoChain: FabrikChain3D? = null

    // ========== 状态 ==========
    /** 左右腿标识 */
    private var legSide: LegSide = LegSide.LEFT

    /**
     * Lower-cased key used to look up this foot in the IK environment and in typed commands.
     * onInitialize replaces it with the leg side name when no effector_id is configured, so "left"
     * is only a value held until initialisation.
     */
    private var effectorId: String = "left"

    // ===========================================
    // Foot lock
    // ===========================================
    private var lockedFootWorldPos: Vec3? = null

    /**
     * Component-space twin of lockedFootWorldPos. applyFootLocking re-derives it from the world
     * point when only that point is set, uses it to rebuild the world point during teleport grace,
     * and clears both together once footLockAmount reaches zero.
     */
    private var lockedFootComponentPos: Vec3? = null
    /**
     * Current lock weight in 0..1, carried across frames. CURVE mode snaps it to 1 at full alpha
     * and otherwise only lets it fall. AUTO mode moves it toward the alpha at the blend-in or
     * blend-out rate. The distance-release rule drains it, and the auto-release rules cap the
     * alpha against it.
     */
    private var footLockAmount: Float = 0f
    /**
     * Supplies the horizontal reference while a forced lock alpha is positive.
     * resolveTargetPosition feeds it the raw reference, the last unforced reference and the locked
     * component position.
     */
    private val forcedFootHoldPlanarLatch = ForcedFootHoldPlanarLatch()

    /**
     * Latches the forced world target during a forced lock. Its active flag and world position are
     * published as graph parameters after applyFootLocking, and it is reset whenever locking is
     * disabled, a teleport occurs or the node is activated.
     */
    private val forcedFootWorldLockLatch = ForcedFootWorldLockLatch()

    /**
     * Last horizontal reference seen on a frame with no forced lock. It gives the planar latch a
     * pre-lock value to hold once a forced lock begins.
     */
    private var lastHorizontalReferenceComponent: Vec3? = null

    // 上一帧的躯干 Yaw，用于计算阈值检测转身速度
    private var lastBodyYawDeg: Float = 0f

    /**
     * Target that applyFootLocking returned on its last call. It is only read back through
     * getDebugCustomData and saveDebugState.
     */
    private var lastFinalTargetComponent: Vec3? = null

    /**
     * Foot pivot in world space after the last solve or straight bypass. applyFootLocking prefers
     * it over the live foot position as the reference handed to the world-lock latch.
     */
    private var lastSolvedFootWorldPos: Vec3? = null

    /**
     * Long.MIN_VALUE means no movement base has been seen yet, so the first frame after activation
     * never counts as a base change.
     */
    private var lastMovementBaseId: Long = Long.MIN_VALUE

    /**
     * Seconds left in the post-teleport window. It is set to 0.2 on a teleporting frame and
     * counted down by deltaTime, and while it is positive the locked world point is rebuilt from
     * its component anchor each frame.
     */
    private var teleportGraceTime: Float = 0f

    // 大腿轴：用于保持“骨盆旋转”不改变大腿方向（只改 Y，不改 XZ）
    // 组件空间中的大腿方向（由链根骨骼指向第二根骨骼的单位向量）。
    private var thighAxisComponent: Vec3? = null

    // [IK] Optional bone override for IK target transforms
    private var ikTargetBoneOverride: String? = null

    // [IK] Cached parameters for debugging
    /** 上一次解算得到的膝盖弯曲方向，用于保持帧间连续 */
    private var lastBendDirComponent: Vec3f? = null

    /**
     * Diagnostics from the last evaluation, surfaced through getDebugCustomData.
     * lastEffectiveInfluence also gates the pole gizmo update in applyPoleDebugOverrideIfNeeded.
     * None of the others feed back into solving.
     */
    private var lastSolveError: Float = 0f
    private var lastSolveMode: String = "FABRIK"
    private var lastSolveUseTwoBone: Boolean = false
    private var lastChainNumBones: Int = 0
    private var lastEffectiveInfluence: Float = 1f
    private var lastRuntimeInfluence: Float = 1f
    private var lastBaseInfluence: Float = 1f
    /**
     * Previous-frame component pivots of the IK target bone and of the foot bone. The AUTO foot
     * target source compares against them to spot an IK bone that stays still while the foot
     * moves. A teleport clears them, and onActivate does not.
     */
    private var lastAutoIkBonePosComponent: Vec3? = null
    private var lastAutoFootBonePosComponent: Vec3? = null

    /** 缓存的极向量覆盖值（局部空间），在 Gizmo 移动时更新 */
    private var poleOverrideLocal: Vec3? = null

    /**
     * Last pole gizmo position in component space. The bone-space override in poleOverrideLocal is
     * recomputed only when the gizmo moves by more than 1e-4 units, which is a squared distance
     * above 1e-8.
     */
    private var lastPoleOverrideComponent: Vec3? = null

    // 极向量标记缓存（局部坐标）
    private var cachedPoleMarkerLocal: Vec3? = null

    /**
     * Cache key for cachedPoleMarkerLocal. The cached local marker is reused only when both the
     * marker bone and the reference bone equal the ones requested.
     */
    private var cachedPoleMarkerBone: String? = null
    private var cachedPoleMarkerRefBone: String? = null

    // Vertical footOffset spring
    private val footOffsetSpring = SpringFloatState()

    /**
     * Vertical offset actually added to the base target. The spring eases this value toward the
     * pelvis-capped raw offset each frame, and a teleport snaps it to that offset.
     */
    private var currentFootOffsetY: Float = 0f

    /**
     * Picks the foot base target in priority order. The visual prediction wins when present and
     * the foot is swinging or the prediction locks its planar position. The pose-resolved pivot
     * comes next, then the IK environment's own target. Only the last two set applyOffset, so the
     * springed vertical offset is never added to a visual prediction. preferIkEnvTarget only
     * changes the source label, from IK_ENV to IK_ENV_FALLBACK.
     */
    internal fun selectBaseTarget(
        footInfo: FootHitInfo,
        resolvedPosePivot: Vec3?,
        isSwing: Boolean,
        preferIkEnvTarget: Boolean,
    ): LegIkBaseTargetSelection {
        val visualTargetComponent = footInfo.visualTargetComponentPosition
        if (visualTargetComponent != null && (isSwing || footInfo.visualTargetLocksPlanarPosition)) {
            return LegIkBaseTargetSelection(
                visualTargetComponent,
                false,
                footInfo.visualTargetSource ?: "VISUAL_PREDICT_IK",
            )
        }

        val posePivot = resolvedPosePivot
        if (posePivot != null) {
            return LegIkBaseTargetSelection(
                posePivot,
                true,
                "POSE_RESOLVER",
            )
        }

        return LegIkBaseTargetSelection(
            footInfo.targetComponentPosition,
            true,
            if (preferIkEnvTarget) "IK_ENV_FALLBACK" else "IK_ENV",
        )
    }

    /**
     * Keeps the target's height and takes X and Z from the reference, so the foot can only move
     * vertically. Example: reference (0.2, 5, -0.1) and target (0.3, 0.05, 0.0) give (0.2, 0.05,
     * -0.1). A reference with a non-finite X or Z returns the target unchanged.
     */
    internal fun projectTargetToVerticalAxis(
        horizontalReferenceComponent: Vec3,
        targetComponent: Vec3,
    ): Vec3 {
        if (!horizontalReferenceComponent.x.isFinite() || !horizontalReferenceComponent.z.isFinite()) {
            return targetComponent
        }
        return Vec3(horizontalReferenceComponent.x, targetComponent.y, horizontalReferenceComponent.z)
    }

    /**
     * Applies the vertical-only projection only when the vertical_only_target parameter is on.
     * onEvaluate calls it after each stage that can move the target horizontally, so every stage
     * stays on the reference column.
     */
    private fun maybeProjectTargetToVerticalAxis(
        horizontalReferenceComponent: Vec3,
        targetComponent: Vec3,
        verticalOnlyTarget: Boolean,
    ): Vec3 {
        return if (verticalOnlyTarget) {
            projectTargetToVerticalAxis(horizontalReferenceComponent, targetComponent)
        } else {
            targetComponent
        }
    }

    /**
     * When the offset applies, the reference is the resolved pose pivot, or the IK environment's
     * target when no pivot was found. When it does not apply, the base target is its own
     * reference, so vertical-only projection leaves it as it is.
     */
    internal fun resolveHorizontalReferenceComponent(
        baseTargetComponent: Vec3,
        applyOffset: Boolean,
        resolvedPosePivot: Vec3?,
        fallbackComponent: Vec3,
    ): Vec3 {
        if (applyOffset) {
            val pivot = resolvedPosePivot ?: fallbackComponent
            return pivot
        }
        return baseTargetComponent
    }

    /**
     * Returns whichever spelling of a parameter the node definition declares, camelCase first.
     * Null means neither spelling is declared, and the getters below then return their default
     * without consulting the context at all.
     */
    private fun pickParamKey(primary: String, alias: String): String? {
        return when {
            definition.defaultParams.containsKey(primary) -> primary
            definition.defaultParams.containsKey(alias) -> alias
            else -> null
        }
    }

    private fun getStringParam(primary: String, alias: String, default: String, context: GraphContext): String {
        val key = pickParamKey(primary, alias) ?: return default
        return getStringParameter(key, default, context)
    }

    private fun getBoolParam(primary: String, alias: String, default: Boolean, context: GraphContext): Boolean {
        val key = pickParamKey(primary, alias) ?: return default
        return getBoolParameter(key, default, context)
    }

    private fun getFloatParam(primary: String, alias: String, default: Float, context: GraphContext): Float {
        val key = pickParamKey(primary, alias) ?: return default
        return getFloatParameter(key, default, context)
    }

    /**
     * Numbers are truncated by toInt, numeric strings are parsed, and booleans become 1 or 0.
     * Anything else, including text that does not parse, gives the default.
     */
    private fun getIntParam(primary: String, alias: String, default: Int, context: GraphContext): Int {
        val key = pickParamKey(primary, alias) ?: return default
        val value = getParameter(key, context)
        return when (value) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull() ?: default
            is Boolean -> if (value) 1 else 0
            else -> default
        }
    }

    private fun getAnyParam(primary: String, alias: String, context: GraphContext): Any? {
        val key = pickParamKey(primary, alias) ?: return null
        return getParameter(key, context)
    }

    /**
     * Returns null instead of a default when the key is undeclared or the value is neither a
     * number nor a parsable string, so callers can tell unset from zero.
     */
    private fun getOptionalFloatParam(primary: String, alias: String, context: GraphContext): Float? {
        val key = pickParamKey(primary, alias) ?: return null
        return when (val value = getParameter(key, context)) {
            is Number -> value.toFloat()
            is String -> value.toFloatOrNull()
            else -> null
        }
    }

    private fun getOptionalStringParam(primary: String, alias: String, context: GraphContext): String? {
        val key = pickParamKey(primary, alias) ?: return null
        // The value is trimmed, and a blank result counts as unset.
        return getParameter(key, context)?.toString()?.trim()?.ifEmpty { null }
    }

    /**
     * Prefers the game time of the animated entity's level. Animatables that are not entities fall
     * back to the controller's last sampled debug tick, which may itself be null. Only log output
     * uses it.
     */
    private fun resolveCurrentGameTick(context: GraphContext): Long? {
        val entity = context.animatable.animatable as? Entity
        val entityTime = entity?.level()?.gameTime
        if (entityTime != null) {
            return entityTime
        }
        return context.animController.getIkSamplingDebugLastGameTime()
    }

    /**
     * Parsing of the raw value is left to the base class helper, with null as the default when the
     * parameter is missing.
     */
    private fun getOptionalVec3Param(primary: String, alias: String, context: GraphContext): Vec3? {
        val key = pickParamKey(primary, alias) ?: return null
        return getVec3Parameter(key, null, context)
    }

    /**
    * 解析 CCDIK 各关节角度限制（度）。
    *
    * 支持单值 / 列表 / 逗号分隔字符串，按链路顺序映射。
    * 允许长度为 numBones-1（默认 tip=180），长度为 1 时扩展到全链路。
    */
    private fun parseCcdIkAngleLimitsDeg(context: GraphContext, numBones: Int): List<Float> {
        // No joints can be limited on a one-bone chain, and an undeclared parameter or empty text
        // also yields no limits. Every parsed value is clamped to 0..180 degrees.
        if (numBones <= 1) return emptyList()
        val raw = getAnyParam("ccdikJointAngleLimitsDeg", "ccdik_joint_angle_limits_deg", context) ?: return emptyList()
        val values = when (raw) {
            is Number -> listOf(raw.toFloat())
            is String -> {
                val text = raw.trim()
                if (text.isEmpty()) emptyList()
                else {
                    // Square brackets are stripped and the text is split on commas, spaces, tabs
                    // and newlines, so "[10, 20 30]" yields 10, 20, 30. Tokens that do not parse
                    // as floats are dropped silently.
                    val cleaned = text.removePrefix("[").removeSuffix("]")
                    cleaned.split(',', ' ', '\t', '\n')
                        .mapNotNull { token -> token.trim().takeIf { it.isNotEmpty() }?.toFloatOrNull() }
                }
            }
            is List<*> -> raw.mapNotNull {
                when (it) {
                    is Number -> it.toFloat()
                    is String -> it.toFloatOrNull()
                    else -> null
                }
            }
            else -> emptyList()
        }.map { it.coerceIn(0f, 180f) }

        // Examples for numBones = 3: "30,60,90" is used as is, and "60,90" becomes [180, 60, 90]
        // with 180 put first. A single 45 becomes [180, 45, 45], and four values are cut to three.
        // Two values on a four-bone chain match no rule and come back unchanged, shorter than the
        // chain.
        if (values.isEmpty()) return emptyList()
        if (values.size == numBones) return values
        if (values.size == numBones - 1) {
            val tipCap = 180f
            return listOf(tipCap) + values
        }
        if (values.size == 1) {
            return List(numBones) { index -> if (index == 0) 180f else values[0] }
        }
        return if (values.size > numBones) values.take(numBones) else values
    }

    /**
     * Scans the joined, lower-cased bone names for "left" and "right". Only a chain that mentions
     * exactly one of them yields a side, so a chain naming both, or neither, returns null and the
     * configured side is used.
     */
    private fun inferLegSideFromChainBones(chainBones: List<String>): LegSide? {
        if (chainBones.isEmpty()) return null
        val joined = chainBones.joinToString("|").lowercase(Locale.ROOT)
        val hasLeft = joined.contains("left")
        val hasRight = joined.contains("right")
        return when {
            hasLeft && !hasRight -> LegSide.LEFT
            hasRight && !hasLeft -> LegSide.RIGHT
            else -> null
        }
    }

    /**
    * 解析 IK 约束目标骨骼
    * 按名称（chainId）查找约束优先，否则退回模型命名空间下的 ik_constraints/{chainId}
    */
    private fun resolveConstraintTargetBone(chainId: String, model: ModelInstance?): String? {
        val constraint = OIKConstraint.findByName(chainId) ?: model?.let { loadedModel ->
            val baseLoc = loadedModel.index.location
            // A chainId that is no resource path (a bone name such as leftFoot) names no constraint there.
            ResourceLocation.tryBuild(
                baseLoc.namespace,
                "ik_constraints/$chainId"
            )?.let(OIKConstraint::get)
        } ?: return null
        // A non-blank targetBone declared on the constraint wins. Otherwise the constraint's own
        // target bone lookup is used, and a blank answer becomes null, which leaves
        // resolveTargetPosition without a default IK target bone.
        val explicitTarget = constraint.targetBone?.trim()?.takeIf { it.isNotEmpty() }
        return explicitTarget ?: constraint.getConstraintTargetBone()?.takeIf { it.isNotBlank() }
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(LegIKNode::class.java)
        const val IMPL_ID: String = "sparkcore:leg_ik"
        private const val TELEPORT_LOCK_WINDOW: Float = 0.2f
        private const val DEBUG_GIZMO_UPDATE_MIN_INFLUENCE: Float = 0.05f
        private const val AUTO_IK_STATIC_DISTANCE_SQ: Double = 1.0e-6
        private const val AUTO_FOOT_MOVING_DISTANCE_SQ: Double = 1.0e-4
        private const val IK_SNAPSHOT_MAX_FUTURE_TICKS: Long = 1L
        private const val IK_SNAPSHOT_MAX_STALE_TICKS: Long = 2L
        private const val FORCED_LOCK_DEBUG_PREFIX: String = "spark.leg_ik"


        /**
         * Read once when the companion initialises. The environment variable must equal "true" in
         * any case, or the JVM system property must be true. Changing either afterwards has no
         * effect on a running process.
         */
        private val TRACE_LOGGING_ENABLED: Boolean = System.getenv("SPARK_LEG_IK_TRACE_LOGS")
            ?.equals("true", ignoreCase = true) ?: false
            || java.lang.Boolean.getBoolean("spark.legIk.traceLogs")

        /**
         * The global switch alone is not enough: the logger must also be at DEBUG. Most verbose
         * logs in this class gate on this check, and per-frame tracing falls back to INFO when it
         * is false.
         */
        private fun shouldDebugTraceLog(): Boolean {
            return TRACE_LOGGING_ENABLED && logger.isDebugEnabled
        }

        /**
         * Passing true forces logging for one frame even when trace logging or debug level is off.
         * A per-frame request forces tracing even when debug tracing is off.
         * Explicit per-frame tracing bypasses the debug log level; the global switch also requires
         * the logger to be at debug level.
         */
        private fun shouldTraceLog(traceThisFrame: Boolean): Boolean {
            // 本帧要求追踪，或已开启调试追踪日志时输出诊断日志。
            return traceThisFrame || shouldDebugTraceLog()
        }
    }

    // 沿父骨骼链向上查找，判断 child 是否为 ancestor 的后代（名称忽略大小写，同名不算）。
    private fun isBoneDescendantOf(model: OModel, childName: String?, ancestorName: String?): Boolean {
        val child = childName?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        val ancestor = ancestorName?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        if (child.equals(ancestor, ignoreCase = true)) {
            return false
        }
        // Walks parent names toward the root and stops with false at the root or at a bone the
        // model does not know. The ancestor comparison ignores case, but each lookup uses the
        // parent name exactly as stored.
        var parentName = model.getBone(child)?.parentName
        while (parentName != null) {
            if (parentName.equals(ancestor, ignoreCase = true)) {
                return true
            }
            parentName = model.getBone(parentName)?.parentName
        }
        return false
    }

    /**
     * Builds the chain definition and the Caliko chain once. Every early return leaves both null,
     * and onEvaluate then passes poses through unchanged.
     */
    override fun onInitialize(context: GraphContext) {
        super.onInitialize(context)
        val chainBones = parseChainParameter(context)
        // Thigh, shin and foot are the minimum. With fewer bones nothing is built, and only a
        // warning is logged.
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
        // Inference from bone names beats the configured side. For example, leg_side="left" with a
        // chain of rightThigh, rightShin and rightFoot logs a warning and the node solves as
        // RIGHT.
        legSide = inferredLegSide ?: configuredLegSide

        // 未配置 effector_id 时使用腿的左右侧名称
        effectorId = getStringParam("effectorId", "effector_id", "", context).trim().lowercase()
            .ifBlank { legSide.name.lowercase() }

        // Without a chain id the last chain bone name is used. That name is also what
        // resolveConstraintTargetBone looks up.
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
        // With a model loaded, the definition is loaded or built against its skeleton. Without one
        // it is built from parameters alone, and no Caliko chain or thigh axis is created in this
        // call, so onEvaluate passes the pose through.
        chainDefinition = if (model != null) {
            IKNodeUtils.loadOrBuildDefinition(
                chainId = chainId,
                chainBones = chainBones,
                model = model,
                influenceOverride = null,
                allowStretching = allowAutoAdjustChainLength,
                startStretchRatio = startStretchRatio,
                maxStretchScale = maxLengthEnhancementRatio
            )
        } else {
            IKChainDefinition.fromParameters(
                chainId = chainId,
                bonePathNames = chainBones,
                allowStretching = allowAutoAdjustChainLength,
                startStretchRatio = startStretchRatio,
                maxStretchScale = maxLengthEnhancementRatio
            )
        }

        // The constraint's target bone becomes the default IK target bone in
        // resolveTargetPosition. A bone inside the chain is still stored, and only a warning is
        // logged.
        val effectiveConstraintBone = resolveConstraintTargetBone(chainId, model)
        ikTargetBoneOverride = effectiveConstraintBone
        if (effectiveConstraintBone != null && chainBones.contains(effectiveConstraintBone)) {
            logger.warn(
                "LegIKNode '{}' constraint target bone '{}' is inside IK chain {}; UE-style IK bone should be outside chain",
                id,
                effectiveConstraintBone,
                chainBones
            )
        }

        if (model != null && chainDefinition != null) {
            val definition = chainDefinition!!
            calikoChain = CalikoStructureBuilder.buildChainFromPath(
                animatable = context.animatable,
                chainId = definition.chainId,
                chainBones = chainBones,
                bindPose = model.origin,
                jointConstraints = definition.jointConstraints
            )
            // configureCalikoChain runs right after the build so the solve threshold is scaled to
            // the real chain length. A failed build leaves calikoChain null, and evaluation passes
            // through.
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

        // Caches the bind-pose thigh direction, from the root pivot to the second pivot and
        // normalised, for the foot-lock angle limit. A thigh shorter than 1e-6 leaves the per-side
        // default axis in force.
        if (model != null && chainBones.size >= 2) {
            val rootBone = model.origin.getBone(chainBones[0])
            val midBone = model.origin.getBone(chainBones[1])
            if (rootBone != null && midBone != null) {
                val axis = midBone.pivot.subtract(rootBone.pivot)
                val axisLen = axis.length()
                if (axisLen > 1.0e-6) {
                    thighAxisComponent = axis.normalize()
                }
            }
        }
    }

    /**
     * Clears per-activation memory so a reactivated node starts with an unlocked foot, a fresh
     * spring, no remembered bend direction and no pole override. The pole marker cache, the thigh
     * axis, the chain and the AUTO-source bone history are kept.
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
        // Also withdraws this side's published force-lock flag and target.
        publishForcedFootWorldLockDebug(false, null)
    }

    /**
     * Withdraws the published force-lock parameters before the base class deactivates, so the last
     * published lock does not outlive the node's activity.
     */
    override fun onDeactivate() {
        publishForcedFootWorldLockDebug(false, null)
        super.onDeactivate()
    }

    /**
     * 脚部锁定模式：
     * - curve：从 `$anim.<curveName>` 读取锁脚强度（0..1）
     * - auto：锁脚强度由脚部锁定期（`ik_lock_signals.<翻译后的footBoneName>`）决定
     */
    enum class FootLockMode {
        /**
         * CURVE reads a lock alpha from a parameter or curve each frame. AUTO derives it from lock
         * signals or the grounded state and eases footLockAmount toward it over time.
         */
        CURVE,
        AUTO
    }

    /**
     * Chooses what drives the AUTO lock alpha: animation lock signals, with the grounded flag as a
     * fallback, or the IK environment's grounded flag alone.
     */
    enum class FootLockPhaseSource {
        ANIM_NOTIFY,
        IK_ENV_GROUNDED
    }

    /**
     * Runs the whole per-frame pipeline. Passing the input pose through unchanged is the answer to
     * every missing precondition: no input, pre-pose phase, no IK source, no model, no valid
     * chain, zero influence, no target or a non-LOCAL pose. Every one of these exits except the
     * pre-pose one also clears the published force-lock parameters.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val inputPose = getInputOrNull("inputPose")
        val poseData = inputPose?.pose ?: run {
            logger.warn("LegIKNode '{}' 输入端口 'inputPose' 为空，返回空姿态", id)
            publishForcedFootWorldLockDebug(false, null)
            return NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
        }

        val inputRootMotion = inputPose.rootMotion

        // In the pre-pose phase the node returns at once, before any state is touched, so locks,
        // springs and latches only advance during the main pass.
        if (context.executionPhase == GraphExecutionPhase.PRE_POSE) {
            return NodeOutput.fromPoseWithRootMotionSource(poseData, inputRootMotion, inputPose)
        }

        // Without an IK environment the node still runs when an explicit non-zero target_position,
        // or a forced foot lock alpha or world target, is present.
        if (context.ikEnv == null && !hasExplicitTargetPosition(context) && !hasForcedFootControl(context)) {
            publishForcedFootWorldLockDebug(false, null)
            return NodeOutput.fromPoseWithRootMotionSource(poseData, inputRootMotion, inputPose)
        }

        val model = context.modelController.model ?: run {
            logger.warn("LegIKNode '{}' 无法获取 ModelInstance，直接透传", id)
            publishForcedFootWorldLockDebug(false, null)
            return NodeOutput.fromPoseWithRootMotionSource(poseData, inputRootMotion, inputPose)
        }

        val definition = chainDefinition
        val chain = calikoChain
        if (definition == null || !definition.isValid || chain == null) {
            publishForcedFootWorldLockDebug(false, null)
            return NodeOutput.fromPoseWithRootMotionSource(poseData, inputRootMotion, inputPose)
        }

        val traceEveryNFrames = getIntParam("traceEveryNFrames", "trace_every_n_frames", 0, context)
            .coerceAtLeast(0)
        // Tracing every N frames: with N = 4, frames 0, 4 and 8 trace. N = 0, the default, turns
        // per-frame tracing off.
        val traceThisFrame = traceEveryNFrames > 0 &&
            (context.animController.ikSamplingDebugFrameIndex % traceEveryNFrames == 0L)

        // Target resolution runs before the influence check, so its side effects happen even on
        // frames that are skipped afterwards. These include teleport resets, AUTO bone history and
        // the planar latch.
        val resolvedTarget = resolveTargetPosition(context, definition, poseData)
        val targetPos = resolvedTarget?.baseTargetComponent
        // Forced alpha comes from a typed foot_lock command or from the per-side graph parameter.
        // Any value above 0.001 is clamped into 0..1 and turns forced locking on.
        val forcedLockAlpha = resolveForcedFootLockAlpha(context)
        val forcedLockWorldTarget = resolveForcedFootLockWorldTarget(context)
        val forceFootLock = forcedLockAlpha != null && forcedLockAlpha > 0f
        // Stair-path graph parameters say which leg is rear- or front-locked and in what mode.
        // Each side string is trimmed and lower-cased before it is compared with this node's side.
        val stairRearLockActive = readGraphBoolean(context.getGraphParameter("spark.stair_path.rear_lock_active"))
        val stairRearLockSide = context.getGraphParameter("spark.stair_path.rear_lock_side") as? String
        val stairRearLockMode = context.getGraphParameter("spark.stair_path.rear_lock_mode") as? String
        val stairFrontLockActive = readGraphBoolean(context.getGraphParameter("spark.stair_path.front_lock_active"))
        val stairFrontLockSide = context.getGraphParameter("spark.stair_path.front_lock_side") as? String
        val normalizedLegSide = legSide.name.lowercase()
        val normalizedStairFrontLockSide = stairFrontLockSide?.trim()?.lowercase()
        val stairFrontLockMatchesLeg =
            stairFrontLockActive && normalizedStairFrontLockSide == normalizedLegSide
        val stairRearRecoverySide = context.getGraphParameter("spark.stair_path.rear_recovery_side") as? String
            ?: context.getGraphParameter("spark.stair_path.rear_leg_recovery_side") as? String
        val normalizedStairRearRecoverySide = stairRearRecoverySide?.trim()?.lowercase()
        val normalizedStairRearLockSide = stairRearLockSide?.trim()?.lowercase()
        val stairRearLockMatchesLeg =
            stairRearLockActive && normalizedStairRearLockSide == normalizedLegSide
        val normalizedStairRearLockMode = stairRearLockMode?.trim()?.lowercase()
        // Any rear lock mode other than mesh_recovery, including a missing mode, counts as the
        // straight-bypass mode.
        val stairRearLockMeshRecoveryPhase =
            normalizedStairRearLockMode == "mesh_recovery"
        val stairRearLockUsesStraightBypass =
            normalizedStairRearLockMode != "mesh_recovery"
        // The thigh pitch defaults to -13 degrees when the graph supplies no finite value.
        val stairRearLegPitchDeg =
            readGraphDouble(context.getGraphParameter("spark.stair_path.rear_leg_pitch_deg")) ?: -13.0
        // Only the X (pitch) component of the per-side post-tilt rotation vector is used, in
        // degrees, defaulting to 0 when absent or non-finite.
        val stairRearGraphPostTiltPitchDeg =
            parseVec3(
                context.getGraphParameter(
                    if (normalizedLegSide == "left") {
                        "spark.stair_path.rear_leg_tilt_left_rotation"
                    } else {
                        "spark.stair_path.rear_leg_tilt_right_rotation"
                    }
                )
            )
                ?.x
                ?.takeIf { it.isFinite() }
                ?: 0.0
        val stairRearRecoveryTargetWorld = parseVec3(context.getGraphParameter("spark.stair_path.rear_recovery_target"))
        val stairRearRecoveryMatchesLeg =
            stairRearLockMeshRecoveryPhase && normalizedStairRearRecoverySide == normalizedLegSide
        // The recovery target arrives in world space and is converted through the visible
        // component transform. It is used only when the rear lock is in mesh_recovery mode and the
        // recovery side names this leg.
        val rawStairRearRecoveryTargetComponent =
            if (stairRearRecoveryTargetWorld != null && stairRearRecoveryMatchesLeg) {
                visibleWorldToComponent(context, stairRearRecoveryTargetWorld)
            } else {
                null
            }
        // Recovery alpha defaults to 1 when the graph gives none, and is 0 whenever there is no
        // recovery target for this leg.
        val rawStairRearRecoveryIkAlpha =
            if (rawStairRearRecoveryTargetComponent != null) {
                val graphAlpha =
                    readGraphDouble(context.getGraphParameter("spark.stair_path.rear_recovery_ik_alpha"))
                        ?.toFloat()
                        ?.takeIf { it.isFinite() }
                        ?.coerceIn(0f, 1f)
                        ?: 1f
                graphAlpha
            } else {
                0f
            }
        // An alpha at or below the minimum active alpha, 0.05 by default, makes the recovery
        // inactive, which zeroes both the target and the alpha used below.
        val stairRearRecoveryTargetActive =
            resolveStairRearRecoveryTargetActive(
                rawStairRearRecoveryTargetComponent != null,
                rawStairRearRecoveryIkAlpha
            )
        val stairRearRecoveryTargetComponent =
            if (rawStairRearRecoveryTargetComponent != null && stairRearRecoveryTargetActive) {
                rawStairRearRecoveryTargetComponent
            } else {
                null
            }
        val stairRearRecoveryIkAlpha =
            if (stairRearRecoveryTargetActive) {
                rawStairRearRecoveryIkAlpha
            } else {
                0f
            }
        val baseInfluence = definition.influence
        val runtimeInfluence = resolveInfluence(context, poseData)
        // Example: base 1.0, runtime curve 0.4, forced alpha 0.7 and no recovery give max(0.4,
        // 0.7) = 0.7. With recovery active at alpha 0.3 the runtime curve is ignored and the
        // result is max(0.7, 0.3) = 0.7.
        val effectiveInfluence =
            resolveLegIkEffectiveSolveInfluence(
                baseInfluence,
                runtimeInfluence,
                forcedLockAlpha,
                stairRearRecoveryTargetActive,
                stairRearRecoveryIkAlpha
            )
        lastBaseInfluence = baseInfluence
        lastRuntimeInfluence = runtimeInfluence
        lastEffectiveInfluence = effectiveInfluence

        // The skip needs both zero effective influence and no forced lock. Even a skipped frame
        // has already resolved its target and advanced the related latches.
        if (effectiveInfluence <= 0f && !forceFootLock) {
            if (shouldTraceLog(traceThisFrame)) {
                val frame = context.animController.ikSamplingDebugFrameIndex
                val tick = context.animController.ikSamplingDebugLastGameTime ?: -1L
                if (shouldDebugTraceLog()) {
                    logger.debug(
                        "[IK Target] frame={} tick={} node={} leg={} skip (effectiveInfluence<=0) baseInfluence={} runtimeInfluence={} effectiveInfluence={}",
                        frame,
                        tick,
                        id,
                        legSide.name,
                        "%.6f".format(baseInfluence),
                        "%.6f".format(runtimeInfluence),
                        "%.6f".format(effectiveInfluence)
                    )
                } else {
                    // A per-frame trace request logs at INFO when debug tracing is off, so sampled
                    // frames show up without raising the logger level.
                    logger.info(
                        "[IK Target] frame={} tick={} node={} leg={} skip (effectiveInfluence<=0) baseInfluence={} runtimeInfluence={} effectiveInfluence={}",
                        frame,
                        tick,
                        id,
                        legSide.name,
                        "%.6f".format(baseInfluence),
                        "%.6f".format(runtimeInfluence),
                        "%.6f".format(effectiveInfluence)
                    )
                }
            }
            publishForcedFootWorldLockDebug(false, null)
            return NodeOutput.fromPoseWithRootMotionSource(poseData, inputRootMotion, inputPose)
        }

        if (targetPos == null) {
            publishForcedFootWorldLockDebug(false, null)
            if (shouldDebugTraceLog()) {
                logger.debug("LegIKNode '{}' 无法解析目标位置（无 targetPosition 且 IkEnv 无数据），直接透传", id)
            }
            return NodeOutput.fromPoseWithRootMotionSource(poseData, inputRootMotion, inputPose)
        }

        // Cannot fail, because targetPos was taken from this object and was just checked for null.
        val resolved = requireNotNull(resolvedTarget)
        val softIKEnabled = getBoolParam("softIKEnabled", "soft_ik_enabled", false, context)
        // The ratio is clamped to 0.01..1. At 1 the soft range collapses, and soft IK only caps
        // reach at 0.01 below chain length.
        val softIKRatio = getFloatParam("softIKRatio", "soft_ik_ratio", 0.9f, context).coerceIn(0.01f, 1f)

        val footLockMode = resolveFootLockMode(context)
        val footLockPhaseSource = resolveFootLockPhaseSource(context)
        val footLockBlendInTimeSec = getFloatParam("footLockBlendInTimeSec", "foot_lock_blend_in_time_sec", 0.08f, context)
            .coerceAtLeast(0f)
        val footLockBlendOutTimeSec = getFloatParam("footLockBlendOutTimeSec", "foot_lock_blend_out_time_sec", 0.12f, context)
            .coerceAtLeast(0f)
        val verticalOnlyTarget = getBoolParam("verticalOnlyTarget", "vertical_only_target", false, context)
        val currentFootWorldPos = resolveFootBoneWorldPosition(context, poseData, definition)

        val footBoneName = definition.bonePathNames.lastOrNull() ?: ""
        // During a swing, dynamic locking is off unless a forced lock is present, so curve or auto
        // alpha never pins a swinging foot.
        val allowDynamicFootLock = !resolved.isSwing || forceFootLock
        // Alpha precedence: zero while swinging without a forced lock, then any forced alpha, then
        // the curve or auto source chosen by the foot lock mode.
        val footLockingAlpha = if (!allowDynamicFootLock) {
            0f
        } else if (forcedLockAlpha != null) {
            forcedLockAlpha
        } else when (footLockMode) {
            FootLockMode.CURVE -> resolveFootLockAlpha(context, poseData)
            FootLockMode.AUTO -> resolveFootLockAlphaAuto(
                context,
                footBoneName,
                resolved.isGrounded,
                footLockPhaseSource
            )
        }
        val hasFootLockSignal = hasFootLockSignal(context, poseData)
        // Weight on the vertical offset: none while airborne; full when forced, swinging or
        // without any lock signal; otherwise the lock alpha. A planted foot with a lock curve at
        // 0.3 therefore gets 30% of the offset.
        val footOffsetWeight = when {
            !resolved.isGrounded -> 0f
            forceFootLock -> 1f
            resolved.isSwing -> 1f
            hasFootLockSignal -> footLockingAlpha.coerceIn(0f, 1f)
            else -> 1f
        }
        val weightedOffsetY = resolved.offsetY * footOffsetWeight
        // Only pose-pivot and IK-environment targets receive the springed offset. Explicit, typed
        // and visual targets are used as given, and the spring is not stepped for them.
        val targetPosWithOffset = if (resolved.applyOffset) {
            applyFootOffset(context, targetPos, weightedOffsetY, traceThisFrame)
        } else {
            targetPos
        }
        val projectedTargetPosWithOffset = maybeProjectTargetToVerticalAxis(
            resolved.horizontalReferenceComponent,
            targetPosWithOffset,
            verticalOnlyTarget
        )

        // A gizmo override from the animation controller replaces the target outright, and is
        // projected again so vertical-only mode constrains it too.
        val animTargetPos = applyDebugOverrideIfNeeded(projectedTargetPosWithOffset, context, poseData, model.origin)
            ?: run {
                publishForcedFootWorldLockDebug(false, null)
                return NodeOutput.fromPoseWithRootMotionSource(poseData, inputRootMotion, inputPose)
            }
        val animTargetPosWithOffset = maybeProjectTargetToVerticalAxis(
            resolved.horizontalReferenceComponent,
            animTargetPos,
            verticalOnlyTarget
        )

        // On the client, the target gizmo follows the pre-lock target when no lock is forced. With
        // a forced lock it is updated later from the final constrained target instead. Updates
        // stop below 0.05 influence unless an override is active, and a missing gizmo class is
        // tolerated.
        if (!forceFootLock && context.animatable.animLevel?.isClientSide == true) {
            val hasOverride = context.animController.getIKDebugOverride(id) != null
            val shouldUpdateGizmo = hasOverride || effectiveInfluence >= 0.05f
            if (shouldUpdateGizmo) {
                try {
                    IKDebugHelper.updateGizmo(id, animTargetPosWithOffset, context.animatable)
                } catch (e: NoClassDefFoundError) {
                    // Debug gizmo classes may be unavailable; skip the update.
                }
            } else if (shouldTraceLog(traceThisFrame)) {
                val frame = context.animController.ikSamplingDebugFrameIndex
                val tick = context.animController.ikSamplingDebugLastGameTime ?: -1L
                if (shouldDebugTraceLog()) {
                    logger.debug(
                        "[IK Target] frame={} tick={} node={} leg={} gizmo skipped (effectiveInfluence < {}) effectiveInfluence={}",
                        frame,
                        tick,
                        id,
                        legSide.name,
                        "%.6f".format(0.05f),
                        "%.6f".format(effectiveInfluence)
                    )
                } else {
                    logger.info(
                        "[IK Target] frame={} tick={} node={} leg={} gizmo skipped (effectiveInfluence < {}) effectiveInfluence={}",
                        frame,
                        tick,
                        id,
                        legSide.name,
                        "%.6f".format(0.05f),
                        "%.6f".format(effectiveInfluence)
                    )
                }
            }
        }

        // Locking needs both the swing permission and the enable rule, but a forced lock turns it
        // on regardless.
        val initialFootLocking = allowDynamicFootLock && resolveFootLockingEnabled(context, footLockingAlpha, footLockMode)
        val footLockingEnabled = if (forceFootLock) true else initialFootLocking
        val footLockAngleLimitDeg =
            getFloatParam("footLockAngleLimitDeg", "foot_lock_angle_limit_deg", 90.0f, context).coerceIn(0f, 180f)

        val autoReleaseOnTurn = getBoolParam("autoReleaseOnTurn", "auto_release_on_turn", false, context)
        val turnSpeedThresholdDeg = getFloatParam("turnSpeedThresholdDeg", "turn_speed_threshold_deg", 60.0f, context)
        val footLockReleaseSpeed = getFloatParam("footLockReleaseSpeed", "foot_lock_release_speed", 2.0f, context)
        val autoUnlockWhenMoving = getBoolParam("autoUnlockWhenMoving", "auto_unlock_when_moving", true, context)
        val autoUnlockWhenAirborne = getBoolParam("autoUnlockWhenAirborne", "auto_unlock_when_airborne", true, context)
        val movingUnlockSpeed = getFloatParam("movingUnlockSpeed", "moving_unlock_speed", 5.0f, context)
        val airborneUnlockSpeed = getFloatParam("airborneUnlockSpeed", "airborne_unlock_speed", 0.6f, context)
        val movingSpeedThreshold = getFloatParam("movingSpeedThreshold", "moving_speed_threshold", 0.1f, context)
        val footLockDistanceThreshold = getFloatParam("footLockDistanceThreshold", "foot_lock_distance_threshold", 0.3f, context)
        val distanceUnlockSpeed = getFloatParam("distanceUnlockSpeed", "distance_unlock_speed", 10.0f, context)

        // Auto-release only shapes unforced, enabled locking. Forced or disabled locking passes
        // the alpha through untouched.
        val effectiveFootLockAlpha = when {
            forceFootLock -> footLockingAlpha
            !footLockingEnabled -> footLockingAlpha
            else -> processFootLockAutoRelease(
                context,
                footLockingAlpha,
                autoReleaseOnTurn,
                turnSpeedThresholdDeg,
                footLockReleaseSpeed,
                autoUnlockWhenMoving,
                autoUnlockWhenAirborne,
                movingUnlockSpeed,
                airborneUnlockSpeed,
                movingSpeedThreshold
            )
        }

        // Everything below treats the pose as local bone transforms, so other spaces are passed
        // through with a warning. The check comes after auto-release, so the turn rule may already
        // have stored the body yaw on such a frame.
        if (poseData.space != PoseSpace.LOCAL) {
            publishForcedFootWorldLockDebug(false, null)
            logger.warn("LegIKNode '{}' 输入 Pose 应为 LOCAL 空间，当前为 {}，直接透传", id, poseData.space)
            return NodeOutput.fromPoseWithRootMotionSource(poseData, inputRootMotion, inputPose)
        }

        // The distance unlock speed is passed as applyFootLocking's release speed. The trailing
        // lambda maps a forced world target into chain-target component space through the visible
        // component transform.
        val lockedTargetPos = applyFootLocking(
            context,
            animTargetPosWithOffset,
            footLockingEnabled,
            effectiveFootLockAlpha,
            effectiveInfluence,
            footLockAngleLimitDeg,
            footLockDistanceThreshold,
            distanceUnlockSpeed,
            footLockMode,
            footLockBlendInTimeSec,
            footLockBlendOutTimeSec,
            forceFootLock,
            forcedLockWorldTarget,
            currentFootWorldPos
        ) { worldPos -> visibleWorldToComponent(context, worldPos) }
        // Publishes this side's force-lock flag and latched world target for other graph
        // consumers. The flag is true only while a forced lock is requested and the latch holds a
        // position.
        publishForcedFootWorldLockDebug(
            forceFootLock && forcedFootWorldLockLatch.active,
            forcedFootWorldLockLatch.worldPosition
        )

        // Under a forced lock the locked point is its own horizontal reference, so vertical-only
        // projection cannot pull it back onto the animation's X and Z.
        val finalTargetHorizontalReference =
            if (forceFootLock) {
                lockedTargetPos
            } else {
                resolved.horizontalReferenceComponent
            }
        val finalTargetPos = maybeProjectTargetToVerticalAxis(
            finalTargetHorizontalReference,
            lockedTargetPos,
            verticalOnlyTarget
        )
        val chainLength = chain.chainLength.toDouble()
        val rootBoneName = definition.bonePathNames.firstOrNull().orEmpty()
        val forcedLockReachGuardEnabled =
            getBoolParam(
                "forcedLockReachGuardEnabled",
                "forced_lock_reach_guard_enabled",
                true,
                context
            )
        // The rear stair leg has its thigh pitched by the stair pitch before any reach test,
        // except in mesh recovery. The reach guard, soft IK, stretch limit, recovery clamp and the
        // solve all read root positions from this tilted pose.
        val forcedLockRearPose =
            if (stairRearLockMatchesLeg && !stairRearLockMeshRecoveryPhase) {
                applyStairRearLegThighTilt(
                    poseData,
                    definition.bonePathNames,
                    stairRearLegPitchDeg
                )
            } else {
                poseData
            }
        // Slack defaults to 0.03 for a stair-locked leg and 0 otherwise.
        // resolveForcedFootLockReachGuardMaxDistance later caps it at the smaller of 0.05 and 5%
        // of chain length.
        val forcedLockReachSlack =
            when {
                stairRearLockMatchesLeg -> getFloatParam(
                    "stairRearForcedLockReachSlack",
                    "stair_rear_forced_lock_reach_slack",
                    0.03f,
                    context
                )
                stairFrontLockMatchesLeg -> getFloatParam(
                    "stairFrontForcedLockReachSlack",
                    "stair_front_forced_lock_reach_slack",
                    0.03f,
                    context
                )
                else -> getFloatParam(
                    "forcedLockReachSlack",
                    "forced_lock_reach_slack",
                    0f,
                    context
                )
            }
        // Only forced locks are reach-guarded. Otherwise an unclamped pass-through result is
        // built, so later code and logs can read the same fields either way.
        val forcedLockReachGuard =
            if (
                forceFootLock &&
                rootBoneName.isNotEmpty()
            ) {
                applyForcedFootLockReachGuard(
                    context,
                    forcedLockRearPose,
                    rootBoneName,
                    chainLength,
                    finalTargetPos,
                    model.origin,
                    forcedLockReachSlack,
                    forcedLockReachGuardEnabled
                )
            } else {
                ForcedFootLockReachGuardResult(
                    finalTargetPos,
                    finalTargetPos,
                    null,
                    0.0,
                    0.0,
                    0.0,
                    false
                )
            }
        // The straight bypass is tried only for a forced lock on the rear stair leg in a mode
        // other than mesh_recovery.
        val bypassRearTakeoverIk = forceFootLock && stairRearLockMatchesLeg && stairRearLockUsesStraightBypass
        val finalTargetPosAfterReachGuard = forcedLockReachGuard.targetComponent
        // Under a forced lock, later projections use the guarded target as the reference, so
        // vertical-only mode keeps its X and Z.
        val processingHorizontalReference =
            if (forceFootLock) {
                finalTargetPosAfterReachGuard
            } else {
                finalTargetHorizontalReference
            }
        // A recovery alpha at or below 0.001 skips blending. Otherwise the target is lerped toward
        // the recovery point, so alpha 0.25 moves it a quarter of the way there.
        val stairRearRecoveryBlendedTarget =
            stairRearRecoveryTargetComponent
                ?.takeIf { stairRearRecoveryIkAlpha > 0.001f }
                ?.let {
                    resolveStairRearRecoveryBlendedTarget(
                        finalTargetPosAfterReachGuard,
                        it,
                        stairRearRecoveryIkAlpha
                    )
                }
        // A blended recovery target is also pulled to within 90% of chain length from the root, so
        // the chain cannot reach it fully straightened.
        val finalTargetPosForSolve =
            if (stairRearRecoveryBlendedTarget != null && rootBoneName.isNotEmpty()) {
                applyStairRearRecoveryBendReachClamp(
                    forcedLockRearPose,
                    rootBoneName,
                    chainLength,
                    stairRearRecoveryBlendedTarget,
                    model.origin
                )
            } else {
                stairRearRecoveryBlendedTarget ?: finalTargetPosAfterReachGuard
            }
        // Recovery consumption is traced on every fifth frame, and only with mesh-recovery tracing
        // and INFO logging on.
        if (
            stairRearRecoveryTargetActive &&
            SparkRuntimeDiagnostics.meshRecoveryTraceEnabled() &&
            logger.isInfoEnabled
        ) {
            val frame = context.animController.ikSamplingDebugFrameIndex
            if (frame % 5L == 0L) {
                logger.info(
                    "[StairRearRecoveryConsumeTrace] node={} leg={} tick={} frame={} recoverySide={} targetWorld={} targetComponent={} finalWorld={} recoveryAlpha={} effectiveInfluence={} forceFootLock={}",
                    id,
                    legSide,
                    resolveCurrentGameTick(context) ?: Long.MIN_VALUE,
                    frame,
                    normalizedStairRearRecoverySide ?: "null",
                    stairRearRecoveryTargetWorld,
                    stairRearRecoveryTargetComponent,
                    visibleComponentToWorld(context, finalTargetPosForSolve),
                    "%.4f".format(stairRearRecoveryIkAlpha),
                    "%.4f".format(effectiveInfluence),
                    forceFootLock
                )
            }
        }

        // Soft IK is skipped for forced locks, so a pinned foot is not drawn short of its lock
        // point beyond what the reach guard allowed.
        val softIKTarget = if (!forceFootLock && softIKEnabled && rootBoneName.isNotEmpty()) {
            applySoftIKWithSolver(
                forcedLockRearPose,
                rootBoneName,
                chainLength,
                finalTargetPosForSolve,
                softIKRatio,
                model.origin
            )
        } else {
            finalTargetPosForSolve
        }
        val constrainedSoftIKTarget = maybeProjectTargetToVerticalAxis(
            processingHorizontalReference,
            softIKTarget,
            verticalOnlyTarget
        )

        // The stretch limit likewise skips forced locks, because the reach guard has already
        // bounded their distance from the root.
        val finalTarget = if (!forceFootLock && rootBoneName.isNotEmpty()) {
            applyStretchingControlWithSolver(
                forcedLockRearPose,
                rootBoneName,
                chainLength,
                constrainedSoftIKTarget,
                definition,
                model.origin
            )
        } else {
            constrainedSoftIKTarget
        }
        val constrainedFinalTarget = maybeProjectTargetToVerticalAxis(
            processingHorizontalReference,
            finalTarget,
            verticalOnlyTarget
        )

        // Forced-lock gizmos show the fully processed target, after reach, recovery and vertical
        // projection.
        if (forceFootLock && context.animatable.animLevel?.isClientSide == true) {
            val hasOverride = context.animController.getIKDebugOverride(id) != null
            val shouldUpdateGizmo = hasOverride || effectiveInfluence >= 0.05f
            if (shouldUpdateGizmo) {
                try {
                    IKDebugHelper.updateGizmo(id, constrainedFinalTarget, context.animatable)
                } catch (e: NoClassDefFoundError) {
                    // Debug gizmo classes may be unavailable; skip the update.
                }
            }
        }

        // Logged when the reach guard clamped, and otherwise on every fifth frame.
        if (
            forceFootLock &&
            forcedLockWorldTarget != null &&
            SparkRuntimeDiagnostics.meshRecoveryTraceEnabled() &&
            logger.isInfoEnabled
        ) {
            val frame = context.animController.ikSamplingDebugFrameIndex
            if (forcedLockReachGuard.clamped || frame % 5L == 0L) {
                logger.info(
                    "[ForcedFootLockConsumeTrace] node={} leg={} tick={} frame={} markerWorld={} latchWorld={} currentFootWorld={} targetDeltaFromCurrent={} baseTargetWorld={} finalWorld={} guardedWorld={} stretchedWorld={} reachClamped={} requestedDist={} maxDist={} reachSlack={} rootComponent={} requestedComponent={} processedComponent={} stretchedComponent={} meshOffsetY={}",
                    id,
                    legSide,
                    resolveCurrentGameTick(context) ?: Long.MIN_VALUE,
                    frame,
                    forcedLockWorldTarget,
                    forcedFootWorldLockLatch.worldPosition,
                    currentFootWorldPos,
                    currentFootWorldPos?.let { forcedLockWorldTarget.subtract(it) },
                    visibleComponentToWorld(context, animTargetPosWithOffset),
                    visibleComponentToWorld(context, finalTargetPos),
                    visibleComponentToWorld(context, finalTargetPosForSolve),
                    visibleComponentToWorld(context, constrainedFinalTarget),
                    forcedLockReachGuard.clamped,
                    "%.4f".format(forcedLockReachGuard.requestedDistance),
                    "%.4f".format(forcedLockReachGuard.maxDistance),
                    "%.4f".format(forcedLockReachGuard.reachSlack),
                    forcedLockReachGuard.rootComponent,
                    forcedLockReachGuard.requestedComponent,
                    constrainedSoftIKTarget,
                    constrainedFinalTarget,
                    "%.6f".format(context.animController.meshTranslationOffset.y)
                )
            }
        }

        if (shouldDebugTraceLog()) {
            val targetWorldPos = visibleComponentToWorld(context, constrainedFinalTarget)
            logger.debug(
                "LegIKNode '{}' debug: legSide={}, baseInfluence={}, runtimeInfluence={}, effectiveInfluence={}, footLockAlpha={}, footLockEnabled={}, footLockAmount={}, softIKEnabled={}, softIKRatio={}, forceFootLock={}, forcedLockWorldTarget={}, forcedLockLatchWorld={}, target={}, finalTarget={}, forceLockReachClamped={}, forceLockReachDist={}, forceLockReachMax={}, forceLockRoot={}, forceLockRequestedTarget={}, processedTarget={}, stretchedTarget={}, stretchedTargetWorld={}",
                id,
                legSide,
                "%.3f".format(baseInfluence),
                "%.3f".format(runtimeInfluence),
                "%.3f".format(effectiveInfluence),
                "%.3f".format(footLockingAlpha),
                footLockingEnabled,
                "%.3f".format(footLockAmount),
                softIKEnabled,
                "%.3f".format(softIKRatio),
                forceFootLock,
                forcedLockWorldTarget,
                forcedFootWorldLockLatch.worldPosition,
                animTargetPosWithOffset,
                finalTargetPos,
                forcedLockReachGuard.clamped,
                "%.4f".format(forcedLockReachGuard.requestedDistance),
                "%.4f".format(forcedLockReachGuard.maxDistance),
                forcedLockReachGuard.rootComponent,
                forcedLockReachGuard.requestedComponent,
                constrainedSoftIKTarget,
                constrainedFinalTarget,
                targetWorldPos
            )
        }

        // Rear stair leg: try a straight chain anchored at the target, fall back to IK when it misses.
        if (bypassRearTakeoverIk) {
            // The bypass works in world space. It rebuilds the leg as a straight chain, rotates
            // only the root toward the target and then measures how far the foot lands from it.
            val straightBypassTargetWorld = visibleComponentToWorld(context, constrainedFinalTarget)
            val straightBypassMaxAnchorError =
                getFloatParam(
                    "stairRearStraightBypassMaxAnchorError",
                    "stair_rear_straight_bypass_max_anchor_error",
                    0.08f,
                    context
                ).toDouble()
            // Sets the thigh to a pure pitch and zeroes every other chain bone's rotation,
            // offsetting by the graph post-tilt so the thigh pitch after that tilt equals the
            // stair pitch.
            val straightThighPitchCompressedPose =
                applyStairRearTakeoverStraightBoneRotations(
                    poseData,
                    definition.bonePathNames,
                    stairRearLegPitchDeg,
                    stairRearGraphPostTiltPitchDeg
                )
            // Preview poses add the graph post-tilt to the root, so the measured positions include
            // that tilt. The raw preview is only used for logging.
            val rawStraightFinalPreviewPose =
                previewStairRearGraphPostTilt(
                    straightThighPitchCompressedPose,
                    definition,
                    stairRearGraphPostTiltPitchDeg
                )
            val rawStraightFootWorld =
                if (SparkRuntimeDiagnostics.meshRecoveryTraceEnabled() && logger.isInfoEnabled) {
                    resolveFootBoneWorldPosition(
                        context,
                        rawStraightFinalPreviewPose,
                        definition
                    )
                } else {
                    null
                }
            // Rotates the straight chain's root so its hip-to-foot line points at the target, then
            // removes the post-tilt again from the stored rotation.
            val straightPose =
                anchorStairRearStraightBypassChain(
                    context,
                    straightThighPitchCompressedPose,
                    definition,
                    straightBypassTargetWorld,
                    model.origin,
                    stairRearGraphPostTiltPitchDeg
                )
            val straightFinalPreviewPose =
                previewStairRearGraphPostTilt(
                    straightPose,
                    definition,
                    stairRearGraphPostTiltPitchDeg
                )
            val straightThighRotation = if (rootBoneName.isNotEmpty()) {
                straightFinalPreviewPose.boneTransforms[rootBoneName]?.rotation
            } else {
                null
            }
            // Set from the preview pose even if the bypass is then abandoned. The IK path below
            // overwrites it once a solved pose exists.
            lastSolvedFootWorldPos =
                resolveFootBoneWorldPosition(context, straightFinalPreviewPose, definition)
            val anchoredChainWorld =
                if (SparkRuntimeDiagnostics.meshRecoveryTraceEnabled() && logger.isInfoEnabled) {
                    resolveChainBoneWorldPositions(context, straightFinalPreviewPose, definition)
                } else {
                    null
                }
            val anchoredLocalPositions =
                if (SparkRuntimeDiagnostics.meshRecoveryTraceEnabled() && logger.isInfoEnabled) {
                    definition.bonePathNames.associateWith { boneName ->
                        straightPose.boneTransforms[boneName]?.position
                    }
                } else {
                    null
                }
            val chainLineError =
                anchoredChainWorld?.let { chainWorld ->
                    maxDistanceFromLine(
                        chainWorld,
                        chainWorld.firstOrNull(),
                        straightBypassTargetWorld
                    )
                } ?: Double.NaN
            // A NaN anchor error, when there is no foot position, never triggers a fallback by
            // itself. Only a finite error above the threshold, or a clamped reach, does.
            val anchorError =
                lastSolvedFootWorldPos?.let { footWorld ->
                    straightBypassTargetWorld.subtract(footWorld).length()
                } ?: Double.NaN
            val fallbackToIk =
                shouldFallbackStairRearStraightBypassToIk(
                    anchorError,
                    forcedLockReachGuard.clamped,
                    straightBypassMaxAnchorError
                )
            if (SparkRuntimeDiagnostics.meshRecoveryTraceEnabled() && logger.isInfoEnabled) {
                logger.info(
                    "[StairRearLegStraightBypass] node={} leg={} tick={} frame={} rearLockSide={} thighRotation={} postTiltPitchDeg={} chain={} targetWorld={} markerWorld={} rawFootWorld={} anchoredFootWorld={} anchorError={} maxAnchorError={} reachClamped={} fallbackToIk={} alignMode={} chainWorld={} chainLineError={} localPositions={}",
                    id,
                    legSide,
                    resolveCurrentGameTick(context) ?: Long.MIN_VALUE,
                    context.animController.ikSamplingDebugFrameIndex,
                    normalizedStairRearLockSide ?: "null",
                    straightThighRotation,
                    "%.4f".format(stairRearGraphPostTiltPitchDeg),
                    definition.bonePathNames,
                    straightBypassTargetWorld,
                    forcedLockWorldTarget,
                    rawStraightFootWorld,
                    lastSolvedFootWorldPos,
                    "%.6f".format(anchorError),
                    "%.6f".format(straightBypassMaxAnchorError),
                    forcedLockReachGuard.clamped,
                    fallbackToIk,
                    "root_only_connected",
                    anchoredChainWorld,
                    "%.6f".format(chainLineError),
                    anchoredLocalPositions
                )
            }
            // The pose returned is straightPose without the preview tilt, which served only for
            // measurement, and the IK solve is skipped entirely.
            if (!fallbackToIk) {
                lastSolveMode = "STAIR_REAR_STRAIGHT_BYPASS"
                lastSolveError = 0f
                return NodeOutput.fromPoseWithRootMotionSource(straightPose, inputRootMotion, inputPose)
            }
            if (SparkRuntimeDiagnostics.meshRecoveryTraceEnabled() && logger.isInfoEnabled) {
                logger.info(
                    "[StairRearLegStraightBypassFallback] node={} leg={} tick={} frame={} reason={} targetWorld={} markerWorld={} anchoredFootWorld={} anchorError={} maxAnchorError={} reachClamped={} requestedDist={} maxDist={} meshOffsetY={}",
                    id,
                    legSide,
                    resolveCurrentGameTick(context) ?: Long.MIN_VALUE,
                    context.animController.ikSamplingDebugFrameIndex,
                    if (forcedLockReachGuard.clamped) "reach_guard" else "anchor_error",
                    straightBypassTargetWorld,
                    forcedLockWorldTarget,
                    lastSolvedFootWorldPos,
                    "%.6f".format(anchorError),
                    "%.6f".format(straightBypassMaxAnchorError),
                    forcedLockReachGuard.clamped,
                    "%.4f".format(forcedLockReachGuard.requestedDistance),
                    "%.4f".format(forcedLockReachGuard.maxDistance),
                    "%.6f".format(context.animController.meshTranslationOffset.y)
                )
            }
        }
        // The solve uses the stair-tilted pose when one was made, and the final target after all
        // constraints.
        val solvedOutput = evaluateWithFabrikUsingSolver(
            context,
            forcedLockRearPose,
            chain,
            definition,
            constrainedFinalTarget,
            model,
            inputRootMotion,
            inputPose,
            effectiveInfluence,
            forceFootLock
        )
        // For forced locks with a world target, the solved foot is slid onto the guarded target by
        // moving the root bone. Otherwise the solver output is kept.
        val anchoredSolvedOutput = solvedOutput.pose?.let { solvedPose ->
            if (!forceFootLock || forcedLockWorldTarget == null) {
                solvedOutput
            } else {
                val anchoredPose = anchorSolvedEndEffectorToForcedLock(
                    context,
                    solvedPose,
                    definition,
                    visibleComponentToWorld(context, constrainedFinalTarget)
                )
                if (anchoredPose == null) {
                    solvedOutput
                } else {
                    NodeOutput.fromPoseWithRootMotionSource(
                        anchoredPose,
                        solvedOutput.rootMotion,
                        solvedOutput
                    )
                }
            }
        } ?: solvedOutput
        // Stored as the latch reference for the next frame's applyFootLocking.
        anchoredSolvedOutput.pose?.let { solvedPose ->
            lastSolvedFootWorldPos =
                resolveFootBoneWorldPosition(context, solvedPose, definition)
            if (
                forceFootLock &&
                forcedLockWorldTarget != null &&
                SparkRuntimeDiagnostics.meshRecoveryTraceEnabled() &&
                logger.isInfoEnabled
            ) {
                val meshRecoveryVisible =
                    context.getGraphParameter("spark.mesh_recovery.visible") as? Boolean ?: false
                val meshRecoveryActive = context.animController.meshCompensationActive
                val meshOffsetY = context.animController.meshTranslationOffset.y
                // The residual report is only written while mesh recovery is visible or active, or
                // the mesh offset is larger than 1e-4.
                if (meshRecoveryVisible || meshRecoveryActive || abs(meshOffsetY) > 1.0e-4) {
                    val actualPos = lastSolvedFootWorldPos
                    val error = actualPos?.let { forcedLockWorldTarget.subtract(it).length() } ?: Double.NaN
                    val errorY = actualPos?.let { abs(forcedLockWorldTarget.y - it.y) } ?: Double.NaN
                    val errorH = actualPos?.let {
                        val dx = forcedLockWorldTarget.x - it.x
                        val dz = forcedLockWorldTarget.z - it.z
                        sqrt(dx * dx + dz * dz)
                    } ?: Double.NaN
                    val frontLockSide = normalizedStairFrontLockSide
                    val frontLockMatches = stairFrontLockMatchesLeg
                    val rearLockSide = normalizedStairRearLockSide
                    val rearLockMatches = stairRearLockMatchesLeg
                    logger.info(
                        "[StairFrontLockRootComp] node={} leg={} tick={} frame={} forceLock={} frontLockActive={} frontLockSide={} frontLockMatches={} rearLockActive={} rearLockSide={} rearLockMatches={} meshActive={} meshVisible={} meshOffsetY={} meshTargetOffsetY={} reachClamped={} requestedDist={} maxDist={} reachSlack={} targetWorld={} actualWorld={} guardedWorld={} errorTotal={} errorY={} errorHorizontal={}",
                        id,
                        legSide,
                        resolveCurrentGameTick(context) ?: Long.MIN_VALUE,
                        context.animController.ikSamplingDebugFrameIndex,
                        forceFootLock,
                        stairFrontLockActive,
                        frontLockSide ?: "null",
                        frontLockMatches,
                        stairRearLockActive,
                        rearLockSide ?: "null",
                        rearLockMatches,
                        meshRecoveryActive,
                        meshRecoveryVisible,
                        "%.6f".format(meshOffsetY),
                        "%.6f".format(context.animController.meshCompensationTargetOffsetY),
                        forcedLockReachGuard.clamped,
                        "%.4f".format(forcedLockReachGuard.requestedDistance),
                        "%.4f".format(forcedLockReachGuard.maxDistance),
                        "%.4f".format(forcedLockReachGuard.reachSlack),
                        forcedLockWorldTarget,
                        actualPos,
                        visibleComponentToWorld(context, finalTargetPosForSolve),
                        "%.4f".format(error),
                        "%.4f".format(errorY),
                        "%.4f".format(errorH)
                    )
                }
            }
        }
        return anchoredSolvedOutput
    }

    /**
     * Each rule caps the incoming alpha at the stored footLockAmount minus a speed times a fixed
     * 1/60 s step, whatever the real frame time. For example, moving with speed 5 and an amount of
     * 1 caps alpha at 1 - 5/60 ≈ 0.917. The rules are checked in the order moving, airborne,
     * turning, and the first one that fires decides. The stored amount itself is changed later, in
     * applyFootLocking.
     */
    private fun processFootLockAutoRelease(
        context: GraphContext,
        inputAlpha: Float,
        autoReleaseOnTurn: Boolean,
        turnSpeedThresholdDeg: Float,
        footLockReleaseSpeed: Float,
        autoUnlockWhenMoving: Boolean,
        autoUnlockWhenAirborne: Boolean,
        movingUnlockSpeed: Float,
        airborneUnlockSpeed: Float,
        movingSpeedThreshold: Float
    ): Float {
        // A missing velocity counts as standing still and a missing ground state as grounded, so
        // the moving and airborne rules stay quiet without data.
        val vel = context.entityVelocity ?: Vec3.ZERO
        val horizontalSpeed = sqrt(vel.x * vel.x + vel.z * vel.z).toFloat()
        val isOnGround = context.entityOnGround ?: true
        val dt = 1f / 60f

        if (autoUnlockWhenMoving && horizontalSpeed > movingSpeedThreshold) {
            return inputAlpha.coerceAtMost((footLockAmount - movingUnlockSpeed * dt).coerceAtLeast(0f))
        }
        if (autoUnlockWhenAirborne && !isOnGround) {
            return inputAlpha.coerceAtMost((footLockAmount - airborneUnlockSpeed * dt).coerceAtLeast(0f))
        }

        // 检测原地转身：仅在水平移动速度低于阈值时触发
        if (autoReleaseOnTurn) {
            // lastBodyYawDeg is updated only while this rule is enabled and neither earlier rule
            // returned first.
            val currentYaw = context.bodyYawDeg
            val yawDelta = wrapDegrees(currentYaw - lastBodyYawDeg)
            // The yaw change per call times 60 gives degrees per second under the 1/60 s
            // assumption. A 2-degree change reads as 120 deg/s, above the 60 deg/s default.
            val turnSpeed = abs(yawDelta) * 60f // 转换为度/秒
            lastBodyYawDeg = currentYaw

            val isTurningInPlace = horizontalSpeed < movingSpeedThreshold && turnSpeed > turnSpeedThresholdDeg
            if (isTurningInPlace) {
                return inputAlpha.coerceAtMost((footLockAmount - footLockReleaseSpeed * dt).coerceAtLeast(0f))
            }
        }

        return inputAlpha
    }

    // Helper to ensure degrees wrap correctly
    private fun wrapDegrees(deg: Float): Float {
        // Example: 350 becomes -10 and -190 becomes 170, while exactly 180 and -180 are kept.
        var res = deg
        while (res > 180f) res -= 360f
        while (res < -180f) res += 360f
        return res
    }

    /**
     * Writes spark.leg_ik.<side>.force_lock_active and, while active, the world target. Otherwise
     * the target key is removed, so only an active lock leaves a target behind.
     */
    private fun publishForcedFootWorldLockDebug(active: Boolean, targetWorld: Vec3?) {
        val sideKey = legSide.name.lowercase()
        // Every comparison with NaN is false, so this drops both NaN and infinite components, and
        // a dropped target also forces the flag to false.
        val safeTarget = targetWorld?.takeIf {
            abs(it.x) <= Double.MAX_VALUE
                    && abs(it.y) <= Double.MAX_VALUE
                    && abs(it.z) <= Double.MAX_VALUE
        }
        val active = active && safeTarget != null
        val prefix = "spark.leg_ik.$sideKey"
        try {
            graphInstance.setParameter("$prefix.force_lock_active", active)
            if (active) {
                graphInstance.setParameter("$prefix.force_lock_world_target", safeTarget!!)
            } else {
                graphInstance.parameterStorage.remove("$prefix.force_lock_world_target")
            }
        } catch (_: UninitializedPropertyAccessException) {
            // graphInstance 可能尚未注入，此时跳过参数发布。
        }
    }

    /**
     * Turns the animation target into the foot-lock target and maintains the lock state:
     * footLockAmount, the locked world and component points, the forced latch and the last base
     * id. The forced world latch takes precedence over everything. Otherwise the lock point is
     * captured when locking starts, re-anchored during teleport grace or on a base change,
     * released by distance, limited in angle and finally blended with the animation target by
     * footLockAmount.
     */
    private fun applyFootLocking(
        context: GraphContext,
        targetComponent: Vec3,
        enabled: Boolean,
        footLockAlpha: Float,
        ikAlpha: Float,
        footLockAngleLimitDeg: Float,
        footLockDistanceThreshold: Float,
        footLockReleaseSpeed: Float,
        mode: FootLockMode,
        footLockBlendInTimeSec: Float,
        footLockBlendOutTimeSec: Float,
        holdLockFromLatch: Boolean,
        forcedLockWorldTarget: Vec3?,
        liveSolvedWorldTarget: Vec3?,
        forcedLockWorldToChainTargetComponent: ((Vec3) -> Vec3)? = null
    ): Vec3 {
        val currentBaseId = context.movementBaseId
        // A base change only counts once a base id has been recorded, so the first frame never
        // re-samples the lock.
        val movementBaseChanged = lastMovementBaseId != Long.MIN_VALUE && lastMovementBaseId != currentBaseId

        if (context.isTeleporting) {
            teleportGraceTime = 0.2f
        } else if (teleportGraceTime > 0f) {
            teleportGraceTime = (teleportGraceTime - context.deltaTime).coerceAtLeast(0f)
        }
        val inTeleportGracePeriod = teleportGraceTime > 0f

        val inputAlpha = footLockAlpha.coerceIn(0f, 1f)
        // In AUTO mode a lock that is still fading out stays active even after the input alpha
        // drops, so the lock is not cut in a single frame.
        val effectiveAlpha = when (mode) {
            FootLockMode.CURVE -> inputAlpha
            FootLockMode.AUTO -> max(inputAlpha, footLockAmount)
        }

        // The combined weight ikAlpha * effectiveAlpha must exceed 0.001. For example, influence
        // 0.5 with lock alpha 0.001 gives 0.0005 and clears all lock state.
        if (!enabled || !(ikAlpha * effectiveAlpha > 0.001f)) {
            if (footLockAmount > 0f) {
                footLockAmount = 0f
                lockedFootWorldPos = null
                lockedFootComponentPos = null
            }
            forcedFootWorldLockLatch.reset()
            lastFinalTargetComponent = targetComponent
            lastMovementBaseId = currentBaseId
            return targetComponent
        }

        // Last frame's solved foot is preferred as the latch reference, with the live foot
        // position as the fallback.
        val referenceWorld = lastSolvedFootWorldPos ?: liveSolvedWorldTarget
        val forcedFootWorldTarget = forcedFootWorldLockLatch.resolve(
            holdLockFromLatch,
            forcedLockWorldTarget,
            referenceWorld,
            { worldPos -> visibleWorldToComponent(context, worldPos) },
            forcedLockWorldToChainTargetComponent
        )
        // A latched forced target pins the foot at full weight, bypassing curve and auto blending,
        // angle limits and distance release.
        if (forcedFootWorldTarget != null) {
            footLockAmount = 1f
            lockedFootComponentPos = forcedFootWorldTarget
            lockedFootWorldPos = forcedFootWorldLockLatch.worldPosition
            lastFinalTargetComponent = forcedFootWorldTarget
            lastMovementBaseId = currentBaseId
            return forcedFootWorldTarget
        }

        // A forced lock without a latched target passes the animation target through and leaves
        // the lock amount untouched.
        if (holdLockFromLatch) {
            lastFinalTargetComponent = targetComponent
            lastMovementBaseId = currentBaseId
            return targetComponent
        }

        // 传送期间：根据组件空间锚点重新计算世界锁定位置
        if (inTeleportGracePeriod && footLockAmount > 0f) {
            lockedFootComponentPos?.let { localPos ->
                lockedFootWorldPos = componentToWorld(context, localPos)
            }
        }

        // 基座切换时：以当前目标原地重新采样锁定点
        if (movementBaseChanged && footLockAmount > 0f) {
            lockedFootComponentPos = targetComponent
            lockedFootWorldPos = componentToWorld(context, targetComponent)
        }

        when (mode) {
            // CURVE captures a new lock point only when alpha rises to at least 0.999 from below.
            // Partial alpha can lower footLockAmount but never raise it. For example, 0.6 then 0.8
            // keeps 0.6, while 0.6 then 1.0 relocks at the current target.
            FootLockMode.CURVE -> {
                val nextAlpha = inputAlpha
                if (nextAlpha >= 0.999f) {
                    if (nextAlpha > footLockAmount) {
                        lockedFootComponentPos = targetComponent
                        lockedFootWorldPos = componentToWorld(context, targetComponent)
                    }
                    footLockAmount = 1f
                } else if (nextAlpha <= footLockAmount) {
                    footLockAmount = nextAlpha
                }
            }

            // AUTO moves the amount by at most deltaTime divided by the blend time per frame. With
            // a 0.08 s blend-in and 1/60 s frames it takes about five frames to go from 0 to 1. A
            // blend time of zero jumps straight there. The lock point is captured on the first
            // frame the amount rises above zero.
            FootLockMode.AUTO -> {
                val current = footLockAmount
                val target = footLockAlpha.coerceIn(0f, 1f)
                val dt = context.deltaTime.coerceAtLeast(0f)
                val timeSec = if (target > current) footLockBlendInTimeSec else footLockBlendOutTimeSec
                val maxDelta = if (timeSec <= 1e-6f) Float.MAX_VALUE else dt / timeSec
                val next = moveTowards(current, target, maxDelta).coerceIn(0f, 1f)
                if (current <= 0f && next > 0f) {
                    lockedFootComponentPos = targetComponent
                    lockedFootWorldPos = componentToWorld(context, targetComponent)
                }
                footLockAmount = next
            }
        }

        // Rebuilds a missing component anchor from the world point, so teleport re-anchoring has a
        // value to work from.
        if (lockedFootComponentPos == null && lockedFootWorldPos != null) {
            lockedFootComponentPos = worldToComponent(context, lockedFootWorldPos!!)
        }

        // The lock point is re-read from world space every frame, so it stays fixed in the world
        // while the capsule moves under it.
        var baseLocked = lockedFootWorldPos?.let { worldToComponent(context, it) } ?: targetComponent

        // 目标与锁定点的距离超过阈值时逐步释放锁定
        if (!holdLockFromLatch && footLockDistanceThreshold > 0f && footLockReleaseSpeed > 0f && footLockAmount > 0f) {
            val dist = targetComponent.subtract(baseLocked).length()
            if (dist > footLockDistanceThreshold) {
                val dt = 1f / 60f
                footLockAmount = (footLockAmount - footLockReleaseSpeed * dt).coerceAtLeast(0f)
                if (footLockAmount <= 0f) {
                    lockedFootWorldPos = null
                    lockedFootComponentPos = null
                    lastFinalTargetComponent = targetComponent
                    lastMovementBaseId = currentBaseId
                    return targetComponent
                }
                baseLocked = lockedFootWorldPos?.let { worldToComponent(context, it) } ?: targetComponent
            }
        }

        // 在组件空间对锁定点施加角度限制
        val clampedLocked = if (holdLockFromLatch) baseLocked else applyFootLockAngleLimit(baseLocked, footLockAngleLimitDeg)

        // Blend example: amount 0.25, lock point y = 0 and target y = 0.4 give y = 0 * 0.25 + 0.4
        // * 0.75 = 0.3.
        val finalAlpha = footLockAmount.coerceIn(0f, 1f)
        val final = if (finalAlpha >= 1f) {
            clampedLocked
        } else {
            Vec3(
                clampedLocked.x * finalAlpha + targetComponent.x * (1f - finalAlpha),
                clampedLocked.y * finalAlpha + targetComponent.y * (1f - finalAlpha),
                clampedLocked.z * finalAlpha + targetComponent.z * (1f - finalAlpha)
            )
        }
        lastFinalTargetComponent = final
        lastMovementBaseId = currentBaseId

        // A CURVE alpha of zero lands here, and the lock points are dropped so the next full alpha
        // captures new ones.
        if (footLockAmount <= 0f) {
            lockedFootWorldPos = null
            lockedFootComponentPos = null
        }

        return final
    }

    // Component/world conversions through the animatable's capsule world matrix.
    private fun componentToWorld(context: GraphContext, local: Vec3): Vec3 {
        // Uses the capsule world matrix, not the visible component transform, and the lock anchors
        // in applyFootLocking convert only through this pair so they stay consistent with each
        // other.
        return transformComponentPositionToWorld(
            local,
            context.animatable.getCapsuleWorldPositionMatrix()
        )
    }

    private fun worldToComponent(context: GraphContext, world: Vec3): Vec3 {
        return transformWorldPositionToComponent(
            world,
            context.animatable.getCapsuleWorldPositionMatrix()
        )
    }

    // Conversions through the visible component transform, falling back to the animatable's world matrix.
    private fun visibleComponentToWorld(context: GraphContext, local: Vec3): Vec3 {
        // With a component translation present, world = translation + rotation * local, and a
        // missing rotation means identity. Only without a translation does it use the animatable's
        // world position matrix.
        val origin = context.componentTranslation
        if (origin != null) {
            val rotated = Vector3f(local.x.toFloat(), local.y.toFloat(), local.z.toFloat())
            context.componentRotation?.transform(rotated)
            return Vec3(
                origin.x + rotated.x,
                origin.y + rotated.y,
                origin.z + rotated.z
            )
        }
        return transformComponentPositionToWorld(
            local,
            context.animatable.getWorldPositionMatrix()
        )
    }

    private fun visibleWorldToComponent(context: GraphContext, world: Vec3): Vec3 {
        val origin = context.componentTranslation
        if (origin != null) {
            val world32 = Vector3f(
                (world.x - origin.x).toFloat(),
                (world.y - origin.y).toFloat(),
                (world.z - origin.z).toFloat()
            )
            // Inverse of visibleComponentToWorld: subtract the translation, then apply the inverse
            // rotation. The rotation is copied before it is inverted, so the context's quaternion
            // is left unchanged.
            context.componentRotation?.let { rotation ->
                Quaternionf(rotation).invert().transform(world32)
            }
            return Vec3(world32.x.toDouble(), world32.y.toDouble(), world32.z.toDouble())
        }
        return transformWorldPositionToComponent(
            world,
            context.animatable.getWorldPositionMatrix()
        )
    }

    /**
     * 旁路台阶后侧锁点：
     * 保持当前骨架姿态，仅对根关节做“锁定世界目标位姿”。
     */
    private fun anchorStairRearStraightBypassChain(
        context: GraphContext,
        localPose: PoseData,
        definition: IKChainDefinition,
        forcedLockWorldTarget: Vec3?,
        model: OModel,
        expectedPostTiltPitchOffsetDeg: Double
    ): PoseData {
        // Returns the input pose unchanged for a non-finite target, a chain of fewer than two
        // bones, a degenerate direction, a foot already at the target, a missing root bone or
        // matrix, or an unsafe solved transform.
        val targetWorld = forcedLockWorldTarget ?: return localPose
        if (!targetWorld.x.isFinite() || !targetWorld.y.isFinite() || !targetWorld.z.isFinite()) {
            return localPose
        }

        val chainBones = definition.bonePathNames
        if (chainBones.size < 2) return localPose

        val targetComponent = visibleWorldToComponent(context, targetWorld)
        if (!targetComponent.x.isFinite() || !targetComponent.y.isFinite() || !targetComponent.z.isFinite()) {
            return localPose
        }

        // 当前姿态参考点
        val previewComponentPose = previewStairRearGraphPostTilt(
            localPose = localPose,
            definition = definition,
            postTiltPitchOffsetDeg = expectedPostTiltPitchOffsetDeg
        )
        // Positions are measured on the post-tilt preview, so the root is aimed with the graph's
        // tilt already included.
        val (currentChainTransforms, _) = IKSpaceSolver.computeChainGlobalTransforms(
            pose = previewComponentPose,
            boneNames = chainBones,
            model = model
        )
        if (currentChainTransforms.any { it == null }) return localPose
        val currentPivots = currentChainTransforms.map { it!!.pivotPosition }

        val rootPivot = currentPivots.first()
        val currentEnd = currentPivots.last()
        val currentDirection = currentEnd.subtract(rootPivot)
        val targetDirection = targetComponent.subtract(rootPivot)
        if (!targetDirection.length().isFinite() || targetDirection.length() <= 1e-6) return localPose

        // A squared distance of 1e-10 means the foot is within 1e-5 units of the target, and the
        // pose is returned unchanged.
        if (currentEnd.subtract(targetComponent).lengthSqr() <= 1e-10) return localPose

        val baseLeftSign = resolveStairRearOutwardAxisSign(definition, model)

        val firstBoneName = chainBones.first()
        val rootBone = model.getBone(firstBoneName) ?: return localPose
        val originalRootLocal = previewComponentPose.getBoneTransform(firstBoneName) ?: KeyAnimData()
        val originalRootGt = IKSpaceSolver.computeGlobalTransform(
            pose = previewComponentPose,
            boneName = firstBoneName,
            model = model,
            mutableMapOf()
        )
        val originalWorldMatrix = originalRootGt?.worldMatrix ?: return localPose
        val parentWorldMatrix = rootBone.parentName?.let { parentName ->
            IKSpaceSolver.computeGlobalTransform(
                pose = previewComponentPose,
                boneName = parentName,
                model = model,
                mutableMapOf()
            )?.worldMatrix
        } ?: Matrix4f()
        // The desired root world matrix keeps the root pivot where it is and rotates it so the
        // hip-to-foot line points at the target.
        val targetWorldMatrix = buildStairRearRootOnlyTargetMatrix(
            targetPivotPos = rootPivot,
            currentEndDirection = currentDirection,
            targetDirection = targetDirection,
            originalWorld = originalWorldMatrix,
            rootBone = rootBone,
            outwardAxisSign = baseLeftSign
        )
        val solvedLocalTransform = IKSpaceSolver.solveLocalTransform(
            parentWorld = parentWorldMatrix,
            targetWorld = targetWorldMatrix,
            bone = rootBone
        )

        if (!isSafeSolvedLocalTransform(solvedLocalTransform)) {
            return localPose
        }

        val newTransforms = localPose.boneTransforms.toMutableMap()

        // 将后倾角度补偿到此时的关节旋转上
        val postTiltPitchRad = Math.toRadians(expectedPostTiltPitchOffsetDeg.takeIf { it.isFinite() } ?: 0.0)
        // The original root position is kept so the hip stays connected; only the solved rotation
        // is taken.
        val connectedRootLocal = solvedLocalTransform.copy(position = originalRootLocal.position)
        // The preview's post-tilt pitch is subtracted back out, so adding that tilt again
        // reproduces the measured pose. For example, a solved pitch of 0.3 rad with a 10-degree
        // post-tilt stores about 0.3 - 0.175 = 0.125 rad.
        val finalTransform = if (kotlin.math.abs(postTiltPitchRad) > 1e-7) {
            connectedRootLocal.copy(rotation = connectedRootLocal.rotation.add(-postTiltPitchRad, 0.0, 0.0))
        } else {
            connectedRootLocal
        }

        newTransforms[firstBoneName] = finalTransform
        return localPose.copy(boneTransforms = newTransforms)
    }

    /**
     * 只旋转根关节来把“根->末端点”方向拉向“（世界目标-根锚点）”方向，
     * 根关节位移保持不变（根关节位置不动）。
     */
    private fun buildStairRearRootOnlyTargetMatrix(
        targetPivotPos: Vec3,
        currentEndDirection: Vec3,
        targetDirection: Vec3,
        originalWorld: Matrix4f,
        rootBone: OBone,
        outwardAxisSign: Float
    ): Matrix4f {
        // Degenerate current or target directions fall back to a matrix that only moves the pivot,
        // built from the original world matrix.
        val currentDir = currentEndDirection.normalize()
        val targetDir = targetDirection.normalize()
        if (currentDir.lengthSqr() <= 1e-12 || targetDir.lengthSqr() <= 1e-12) {
            return IKSpaceSolver.buildTargetMatrixFromPosition(targetPivotPos, originalWorld, rootBone)
        }

        val targetX = toVector3f(targetDir)
        val currentX = toVector3f(currentDir)
        if (targetX.lengthSquared() <= 1e-12f || currentX.lengthSquared() <= 1e-12f) {
            return IKSpaceSolver.buildTargetMatrixFromPosition(targetPivotPos, originalWorld, rootBone)
        }

        targetX.normalize()
        currentX.normalize()

        val originalRot = Quaternionf()
        originalWorld.getNormalizedRotation(originalRot)
        // 第一步：直接沿“当前方向 -> 目标方向”旋转，保证 root-only 方向对齐正确
        val swingAlign = Quaternionf().rotationTo(currentX, targetX)
        // The swing is applied in world space, premultiplied onto the root's current world
        // rotation.
        val baseRot = Quaternionf(swingAlign).mul(originalRot)

        // 第二步：在目标方向的垂直平面内补一个自旋，尽量把外侧轴拉回目标 X（左腿 +X / 右腿 -X）
        val baseTargetMatrix = buildStairRearTargetMatrixFromRotation(targetPivotPos, baseRot, rootBone)

        val wantedLocalAxis = Vector3f(outwardAxisSign, 0f, 0f)
        val currentOutward = Vector3f(wantedLocalAxis)
        baseRot.transform(currentOutward)

        // If either outward axis lies along the target direction, no twist can be found and the
        // swing-only matrix is used. The wanted axis falls back to +Z when ±X lies along the
        // target.
        val currentProj = projectOntoPlane(currentOutward, targetX) ?: return baseTargetMatrix
        val targetProj = projectOntoPlane(wantedLocalAxis, targetX)
            ?: projectOntoPlane(Vector3f(0f, 0f, 1f), targetX)
            ?: return baseTargetMatrix

        val twistTo = Quaternionf().rotationTo(currentProj, targetProj)
        val finalRot = Quaternionf(twistTo).mul(baseRot)
        return buildStairRearTargetMatrixFromRotation(targetPivotPos, finalRot, rootBone)
    }

    private fun buildStairRearTargetMatrixFromRotation(
        targetPivotPos: Vec3,
        rotation: Quaternionf,
        rootBone: OBone
    ): Matrix4f {
        // Chooses the translation so the rotated bind pivot lands on the target pivot: T = target
        // - R * pivot, giving the matrix T * R.
        val rotatedRootPivot = toVector3f(rootBone.pivot).also { rotation.transform(it) }
        val translation = toVector3f(targetPivotPos).sub(rotatedRootPivot)
        return Matrix4f().translate(translation).rotate(rotation)
    }

    private fun resolveStairRearOutwardAxisSign(definition: IKChainDefinition, model: OModel): Float {
        // 由根关节枢轴 X 的符号决定外侧轴方向，无法判断时按左右腿取 +X / -X
        val rootBone = definition.rootBone
        // For example, a root pivot at x = -0.12 yields -1 and one at x = 0.12 yields +1. A pivot
        // within 1e-6 of zero, or an undefined root bone, falls back to the leg side.
        val rootPivotX = rootBone
            ?.let { name -> model.getBone(name)?.pivot?.x }
            ?.takeIf { it.isFinite() && kotlin.math.abs(it) > 1e-6 }

        return when {
            rootPivotX != null -> if (rootPivotX >= 0.0) 1f else -1f
            legSide == LegSide.LEFT -> 1f
            else -> -1f
        }
    }

    /**
     * Removes the part along the normal and normalises the rest. Returns null when the normal is
     * degenerate or the vector is almost parallel to it, with a squared remainder of at most
     * 1e-10.
     */
    private fun projectOntoPlane(vector: Vector3f, normal: Vector3f): Vector3f? {
        if (normal.lengthSquared() <= 1e-12f) return null
        val unitNormal = Vector3f(normal).normalize()
        val projected = Vector3f(vector).sub(Vector3f(unitNormal).mul(vector.dot(unitNormal)))
        if (projected.lengthSquared() <= 1e-10f) return null
        return projected.normalize()
    }

    private fun toVector3f(value: Vec3): Vector3f {
        return Vector3f(value.x.toFloat(), value.y.toFloat(), value.z.toFloat())
    }

    /**
     * Returns null when the model or any chain bone transform is missing, so a partial chain is
     * never reported. Only bypass diagnostics use it.
     */
    private fun resolveChainBoneWorldPositions(
        context: GraphContext,
        pose: PoseData,
        definition: IKChainDefinition
    ): List<Vec3>? {
        val model = context.modelController.getModel() ?: return null
        val origin = model.origin ?: return null
        val (globalTransforms, _) = IKSpaceSolver.computeChainGlobalTransforms(
            pose = pose,
            boneNames = definition.bonePathNames,
            model = origin
        )
        if (globalTransforms.any { it == null }) return null

        return globalTransforms.map { gt ->
            visibleComponentToWorld(context, gt!!.pivotPosition)
        }
    }

    /**
     * Perpendicular distance of each point from the infinite line through start and end, computed
     * as |w × v| / |v|. A line from (0,0,0) to (0,2,0) and the point (0.1,1,0) give 0.1. The
     * result is NaN when either end is null, the line is shorter than 1e-9 or the list is empty.
     */
    private fun maxDistanceFromLine(
        points: List<Vec3>,
        lineStart: Vec3?,
        lineEnd: Vec3?
    ): Double {
        if (lineStart == null || lineEnd == null) return Double.NaN

        val vx = lineEnd.x - lineStart.x
        val vy = lineEnd.y - lineStart.y
        val vz = lineEnd.z - lineStart.z
        val lineLength = kotlin.math.sqrt(vx * vx + vy * vy + vz * vz)
        if (!lineLength.isFinite() || lineLength <= 1e-9) return Double.NaN

        val maxDistance = points.maxOfOrNull { point ->
            val wx = point.x - lineStart.x
            val wy = point.y - lineStart.y
            val wz = point.z - lineStart.z
            val cx = wy * vz - wz * vy
            val cy = wz * vx - wx * vz
            val cz = wx * vy - wy * vx
            kotlin.math.sqrt(cx * cx + cy * cy + cz * cz) / lineLength
        }

        return maxDistance ?: Double.NaN
    }

    // 防御性校验：解出的局部变换出现 NaN/Infinity 或位移过大都判定为不安全
    private fun isSafeSolvedLocalTransform(transform: KeyAnimData): Boolean {
        if (!transform.position.x.isFinite() || !transform.position.y.isFinite() || !transform.position.z.isFinite()) return false
        if (!transform.rotation.x.isFinite() || !transform.rotation.y.isFinite() || !transform.rotation.z.isFinite()) return false
        // The 100-unit bound on the local translation is the only size check; rotation is only
        // tested for finiteness.
        if (transform.position.length() > 100.0) return false
        return true
    }

    /**
     * Adds the post-tilt pitch, converted from degrees to radians, to the root's X rotation. A
     * non-finite or near-zero pitch, or a missing root name or transform, returns the same pose
     * object.
     */
    private fun previewStairRearGraphPostTilt(
        localPose: PoseData,
        definition: IKChainDefinition,
        postTiltPitchOffsetDeg: Double
    ): PoseData {
        val rootBoneName = definition.rootBone ?: return localPose
        val safePitchDeg = postTiltPitchOffsetDeg.takeIf { it.isFinite() } ?: 0.0
        if (kotlin.math.abs(safePitchDeg) <= 1.0e-7) return localPose
        val rootTransform = localPose.getBoneTransform(rootBoneName) ?: return localPose
        val postTiltRotation = rootTransform.rotation.add(Math.toRadians(safePitchDeg), 0.0, 0.0)
        if (postTiltRotation == rootTransform.rotation) return localPose
        val nextBoneTransforms = localPose.boneTransforms.toMutableMap()
        nextBoneTransforms[rootBoneName] = rootTransform.copy(rotation = postTiltRotation)
        return localPose.copy(boneTransforms = nextBoneTransforms)
    }

    /**
     * The foot is the end-effector bone when one is defined, otherwise the last chain bone. Its
     * component pivot is mapped to world through the visible component transform, with a fresh
     * transform cache on each call.
     */
    private fun resolveFootBoneWorldPosition(
        context: GraphContext,
        pose: PoseData,
        definition: IKChainDefinition
    ): Vec3? {
        val model = context.modelController.getModel() ?: return null
        val origin = model.getOrigin() ?: return null
        val footBoneName = definition.endEffectorBone
            ?: definition.bonePathNames.lastOrNull()
            ?: return null
        val footComponent = IKSpaceSolver.computeGlobalTransform(
            pose = pose,
            boneName = footBoneName,
            model = origin,
            cache = mutableMapOf()
        )?.pivotPosition ?: return null
        return visibleComponentToWorld(context, footComponent)
    }

    /**
     * Moves the foot onto targetWorld by shifting the root bone's local position by the foot's
     * component-space offset. All rotations stay as they are, so the solved knee shape is kept and
     * the whole leg slides. Offsets below 1e-6 units, or non-finite ones, leave the pose
     * unchanged.
     */
    private fun anchorSolvedEndEffectorToForcedLock(
        context: GraphContext,
        pose: PoseData,
        definition: IKChainDefinition,
        targetWorld: Vec3
    ): PoseData {
        val model = context.modelController.getModel() ?: return pose
        val origin = model.getOrigin() ?: return pose
        val footBoneName = definition.endEffectorBone
            ?: definition.bonePathNames.lastOrNull()
            ?: return pose
        val currentFootComponent = IKSpaceSolver.computeGlobalTransform(
            pose = pose,
            boneName = footBoneName,
            model = origin,
            cache = mutableMapOf()
        )?.pivotPosition ?: return pose
        val currentFootWorld = visibleComponentToWorld(context, currentFootComponent)
        val worldDelta = targetWorld.subtract(currentFootWorld)
        if (!worldDelta.x.isFinite() || !worldDelta.y.isFinite() || !worldDelta.z.isFinite()) return pose
        if (worldDelta.lengthSqr() <= 1.0e-12) return pose

        val rootBoneName = definition.bonePathNames.firstOrNull() ?: return pose
        val rootTransform = pose.getBoneTransform(rootBoneName) ?: return pose
        // Converting current plus delta and subtracting the current component point gives the
        // delta in component space, with the visible rotation taken into account.
        val shiftedFootWorld = currentFootWorld.add(worldDelta)
        val shiftedFootComponent = visibleWorldToComponent(context, shiftedFootWorld)
        val rootDeltaComponent = shiftedFootComponent.subtract(currentFootComponent)
        val nextRootTransform = rootTransform.copy(
            position = rootTransform.position.add(rootDeltaComponent)
        )
        val nextBoneTransforms = pose.boneTransforms.toMutableMap()
        nextBoneTransforms[rootBoneName] = nextRootTransform
        return pose.copy(boneTransforms = nextBoneTransforms)
    }

    /**
     * 固定锁定源角度限制
     *
     * 根据大腿轴向将锁定位置的水平方向约束在 angleLimitDeg 内。
     * 使用 X-Z 平面投影计算角度差，但保留锁定目标的原始 Y 坐标。
     */
    private fun applyFootLockAngleLimit(
        lockedComponent: Vec3,
        angleLimitDeg: Float
    ): Vec3 {
        // 大腿轴向，未设置时按左右腿取默认值
        val axis = thighAxisComponent ?: when (legSide) {
            LegSide.LEFT -> Vec3(-1.0, 0.0, 0.0)   // thigh -X
            LegSide.RIGHT -> Vec3(1.0, 0.0, 0.0)    // thigh +X
        }
        // Only the horizontal part of the thigh axis counts. A vertical thigh gives no direction,
        // and the lock point is returned unchanged.
        val axisXZ = Vec3(axis.x, 0.0, axis.z)
        val axisLen = axisXZ.length()
        if (axisLen < 1e-6) return lockedComponent

        val thighAxisXZ = Vec3(axisXZ.x / axisLen, 0.0, axisXZ.z / axisLen)
        // The angle is measured around the component origin, not around the hip, and a lock point
        // within 1e-6 of that vertical axis is returned unchanged.
        val targetXZ = Vec3(lockedComponent.x, 0.0, lockedComponent.z)
        val targetLen = targetXZ.length()
        if (targetLen < 1e-6) return lockedComponent

        // 有向角度计算（X-Z 平面 cross/dot → 角度）
        val dot = thighAxisXZ.x * targetXZ.x + thighAxisXZ.z * targetXZ.z
        val cross = thighAxisXZ.x * targetXZ.z - thighAxisXZ.z * targetXZ.x
        // Signed angle from the thigh axis to the lock point about +Y in the X-Z plane. Axis
        // (1,0,0) and point (0,0,1) give +90 degrees.
        val angleDeg = Math.toDegrees(atan2(cross, dot))

        if (abs(angleDeg) <= angleLimitDeg) return lockedComponent // 无需修正

        val clampedDeg = angleDeg.coerceIn(-angleLimitDeg.toDouble(), angleLimitDeg.toDouble())
        if (shouldDebugTraceLog()) {
            logger.debug("LegIKNode '{}' 角度限制触发: angleDeg={}, constrained={}, legSide={}", id, angleDeg, clampedDeg, legSide)
        }
        val clampedRad = Math.toRadians(clampedDeg)
        val cosA = cos(clampedRad)
        val sinA = sin(clampedRad)

        // Rotates the thigh axis by the clamped angle in the same convention. A 45-degree limit
        // with a 90-degree point gives the direction (0.707, 0, 0.707), which is then scaled back
        // to the point's horizontal length.
        val clampedDir = Vec3(
            thighAxisXZ.x * cosA - thighAxisXZ.z * sinA,
            0.0,
            thighAxisXZ.x * sinA + thighAxisXZ.z * cosA
        )

        // 按锁定目标的水平长度缩放，保留原始 Y
        return Vec3(
            clampedDir.x * targetLen,
            lockedComponent.y,          // 保留原始 Y
            clampedDir.z * targetLen
        )
    }

    /**
     * Finds the root pivot in the given pose and passes the maths to
     * resolveForcedFootLockReachGuardTarget, using the forcedLockReachRatio parameter (default
     * 0.985, clamped to 0.5..0.999). A chain shorter than 1e-5, or a missing root, returns the
     * request unchanged with no root set.
     */
    private fun applyForcedFootLockReachGuard(
        context: GraphContext,
        localPose: PoseData,
        rootBoneName: String,
        chainLength: Double,
        requestedTarget: Vec3,
        model: OModel,
        reachSlack: Float,
        clampEnabled: Boolean
    ): ForcedFootLockReachGuardResult {
        if (chainLength < 1e-5) {
            return ForcedFootLockReachGuardResult(requestedTarget, requestedTarget, null, 0.0, 0.0, 0.0, false)
        }

        val solverMemoCache: MutableMap<String, Matrix4f> = mutableMapOf()

        val root = IKSpaceSolver.computeGlobalTransform(
            pose = localPose,
            boneName = rootBoneName,
            model = model,
            cache = solverMemoCache
        )?.pivotPosition
            ?: return ForcedFootLockReachGuardResult(requestedTarget, requestedTarget, null, 0.0, 0.0, 0.0, false)

        val reachRatio = getFloatParam("forcedLockReachRatio", "forced_lock_reach_ratio", 0.985f, context)
            .coerceIn(0.5f, 0.999f)
        val result = resolveForcedFootLockReachGuardTarget(
            root,
            requestedTarget,
            chainLength,
            reachRatio,
            reachSlack,
            clampEnabled
        )

        if (!result.clamped) {
            // With the guard disabled an over-reach is only logged, and the foot is asked to reach
            // past the guarded distance.
            if (!clampEnabled && result.requestedDistance > result.maxDistance && shouldDebugTraceLog()) {
                logger.debug(
                    "LegIKNode '{}' forced lock reach guard bypassed: legSide={} requestedDist={} maxDist={} reachSlack={} root={} requestedTarget={} requestedWorld={}",
                    id,
                    legSide,
                    "%.4f".format(result.requestedDistance),
                    "%.4f".format(result.maxDistance),
                    "%.4f".format(result.reachSlack),
                    root,
                    requestedTarget,
                    visibleComponentToWorld(context, requestedTarget)
                )
            }
            return result
        }

        if (shouldDebugTraceLog()) {
            logger.debug(
                "LegIKNode '{}' forced lock reach guard: legSide={} requestedDist={} maxDist={} reachSlack={} root={} requestedTarget={} guardedTarget={} requestedWorld={} guardedWorld={}",
                id,
                legSide,
                "%.4f".format(result.requestedDistance),
                "%.4f".format(result.maxDistance),
                "%.4f".format(result.reachSlack),
                root,
                requestedTarget,
                result.targetComponent,
                visibleComponentToWorld(context, requestedTarget),
                visibleComponentToWorld(context, result.targetComponent)
            )
        }
        return result
    }

    /**
     * Numbers above 0.5 count as true, so 0.5 itself is false. Strings accept 1, true, yes and on
     * after trimming, in any case.
     */
    private fun readGraphBoolean(value: Any?): Boolean {
        return when (value) {
            is Boolean -> value
            is Number -> value.toDouble() > 0.5
            is String -> value.trim().lowercase() in setOf("1", "true", "yes", "on")
            else -> false
        }
    }

    /**
     * Non-finite numbers and non-numeric strings are treated as missing.
     */
    private fun readGraphDouble(value: Any?): Double? {
        return when (value) {
            is Number -> value.toDouble().takeIf { it.isFinite() }
            is String -> value.trim().toDoubleOrNull()?.takeIf { it.isFinite() }
            else -> null
        }
    }

    /**
     * 固定锁定前的柔性伸展补偿
     *
     * 目标距离超过 chainLength * softIKRatio 后，按指数曲线压缩超出部分，
     * 结果长度不超过 chainLength - 0.01。
     */
    private fun applySoftIKWithSolver(
        localPose: PoseData,
        rootBoneName: String,
        chainLength: Double,
        targetPos: Vec3,
        softIKRatio: Float,
        model: OModel
    ): Vec3 {
        if (chainLength < 1e-5) return targetPos
        
        // A fresh cache on each call, so this root lookup never reuses matrices from another pose.
        val solverMemoCache: MutableMap<String, Matrix4f> = mutableMapOf()

        val rootGlobalTransform = IKSpaceSolver.computeGlobalTransform(
            pose = localPose,
            boneName = rootBoneName,
            model = model,
            cache = solverMemoCache
        ) ?: return targetPos

        val rootPosition = rootGlobalTransform.pivotPosition

        val rootToTarget = targetPos.subtract(rootPosition)
        val distanceToTarget = rootToTarget.length()

        if (distanceToTarget < 1e-5) return targetPos

        val softStartLength = chainLength * softIKRatio

        if (distanceToTarget <= softStartLength) {
            return targetPos
        }

        // Example: chain 1.0, ratio 0.9, target 1.0 away. The excess is 0.1, the soft range 0.1,
        // the normalised excess 1 and the factor 1 - e^-3 ≈ 0.950. The extra is 0.1 * 0.950 * 0.95
        // ≈ 0.090, giving about 0.990, which the 0.01 margin caps at 0.99.
        val excessDistance = distanceToTarget - softStartLength
        val softRange = (chainLength - softStartLength).coerceAtLeast(1e-5)
        val normalizedExcess = excessDistance / softRange

        val softFactor = 1.0 - kotlin.math.exp(-normalizedExcess * 3.0)

        val softenedExtra = (chainLength - softStartLength) * softFactor * 0.95

        val effectiveLength = softStartLength + softenedExtra

        val direction = rootToTarget.normalize()
        val softenedTarget = rootPosition.add(direction.scale(effectiveLength.coerceAtMost(chainLength - 0.01)))

        return softenedTarget
    }

    /**
     * 应用拉伸控制
     *
     * 启用拉伸时，目标距离超过 chainLength * startStretchRatio 后，
     * 允许链条伸长至 chainLength * maxStretchScale；否则限制在链长以内。
     */
    private fun applyStretchingControlWithSolver(
        localPose: PoseData,
        rootBoneName: String,
        chainLength: Double,
        targetPos: Vec3,
        definition: IKChainDefinition,
        model: OModel
    ): Vec3 {
        if (chainLength < 1e-5) return targetPos
        
        val solverMemoCache: MutableMap<String, Matrix4f> = mutableMapOf()

        // 计算根骨骼全局位置
        val rootGlobalTransform = IKSpaceSolver.computeGlobalTransform(
            pose = localPose,
            boneName = rootBoneName,
            model = model,
            cache = solverMemoCache
        ) ?: return targetPos

        val rootPosition = rootGlobalTransform.pivotPosition
        val rootToTarget = targetPos.subtract(rootPosition)
        val distanceToTarget = rootToTarget.length()

        if (distanceToTarget < 1e-5) return targetPos

        val allowStretching = definition.allowStretching
        val startStretchRatio = definition.startStretchRatio
        val maxStretchScale = definition.maxStretchScale

        // Stretching needs all three of: enabled, a start ratio below 1 and a maximum scale above
        // 1. With chain 1.0, start 0.8 and max 1.2, a target at 0.7 stays at 0.7 and one at 1.5
        // becomes 1.2. Without stretching, 1.5 becomes 0.9999.
        val finalDistance = if (allowStretching && startStretchRatio < 1.0 && maxStretchScale > 1.0) {
            val startStretchLength = (chainLength * startStretchRatio).coerceAtLeast(0.0001)
            val maxStretchLength = chainLength * maxStretchScale
            
            if (distanceToTarget <= startStretchLength) {
                distanceToTarget.coerceAtMost(chainLength - 0.0001)
            } else {
                // 允许在 startStretchLength 与 maxStretchLength 之间拉伸
                distanceToTarget.coerceIn(startStretchLength, maxStretchLength)
            }
        } else {
            // 不拉伸：限制在链长以内
            distanceToTarget.coerceAtMost(chainLength - 0.0001)
        }

        val direction = rootToTarget.normalize()
        // Changes smaller than 1e-4 units return the original target object.
        if ((finalDistance - distanceToTarget) * (finalDistance - distanceToTarget) < 1e-8) return targetPos
        
        return rootPosition.add(direction.scale(finalDistance))
    }

    private fun applyStairRearRecoveryBendReachClamp(
        localPose: PoseData,
        rootBoneName: String,
        chainLength: Double,
        targetPos: Vec3,
        model: OModel
    ): Vec3 {
        if (chainLength < 1.0e-5) return targetPos
        val cache = mutableMapOf<String, Matrix4f>()
        val root = IKSpaceSolver.computeGlobalTransform(localPose, rootBoneName, model, cache)
            ?.pivotPosition ?: return targetPos
        val toTarget = targetPos.subtract(root)
        val d = toTarget.length()
        if (!d.isFinite() || d < 1.0e-5) return targetPos
        // Caps the root-to-target distance at 90% of chain length. A chain of 0.9 with the target
        // 0.85 away moves the target to 0.81 in the same direction.
        val maxReach = (chainLength * 0.9).coerceAtLeast(0.0001)
        if (d <= maxReach) return targetPos
        return root.add(toTarget.normalize().scale(maxReach))
    }

    /**
     * Runs whichever solver is selected. The root is first swung so the animated leg points at the
     * target, and the Caliko chain is loaded from the resulting pivots. The chain is then solved
     * by two-bone, CCD or FABRIK with a pole target, optionally retried analytically, and written
     * back into local transforms blended by influence.
     */
    private fun evaluateWithFabrikUsingSolver(
        context: GraphContext,
        localPose: PoseData,
        chain: FabrikChain3D,
        definition: IKChainDefinition,
        targetPos: Vec3,
        model: ModelInstance,
        inputRootMotion: RootMotionData?,
        inputSource: NodeOutput,
        influence: Float,
        forceFootLock: Boolean
    ): NodeOutput {
        val oModel = model.origin
        val bonePathNames = definition.bonePathNames

        // 计算链上骨骼的当前状态 - 使用 IKSpaceSolver.computeChainGlobalTransforms
        val (chainTransforms, _) = IKSpaceSolver.computeChainGlobalTransforms(localPose, bonePathNames, oModel)
        // Any missing chain bone aborts the solve and passes the pose through.
        if (chainTransforms.any { it == null }) {
            logger.warn("LegIKNode '{}' 链上有骨骼缺失，直接透传", id)
            return NodeOutput.fromPoseWithRootMotionSource(localPose, inputRootMotion, inputSource)
        }

        val pivotPositions = chainTransforms.map { it!!.pivotPosition }
        val rootPivot = pivotPositions[0]
        val endPivot = pivotPositions[pivotPositions.size - 1]

        if (shouldDebugTraceLog()) {
            val targetDist = targetPos.subtract(rootPivot).length()
            val chainLen = chain.chainLength.toDouble()
            val ratio = if (chainLen > 1e-6) targetDist / chainLen else 0.0
            logger.debug("LegIKNode '{}' targetDist={}, chainLen={}, ratio={}", 
                id,
                "%.4f".format(targetDist),
                "%.4f".format(chainLen), 
                "%.3f".format(ratio))
            if (targetDist >= chainLen - 0.0001) {
                logger.debug("LegIKNode '{}' targetDist>=chainLen -> chain may be fully stretched", id)
            }
        }

        // The solver starts from a leg already pointing at the target, with only the root rotation
        // changed.
        val orientedPose = orientLegTowardsIKUsingSolver(
            localPose, definition, targetPos, rootPivot, endPivot, oModel
        )

        // 获取更新后的变换 - 使用IKSpaceSolver.computeChainGlobalTransforms
        val (orientedTransforms, orientedCache) = IKSpaceSolver.computeChainGlobalTransforms(orientedPose, bonePathNames, oModel)
        // All bones were found above, and orienting only changes the root's rotation, so every
        // transform is expected here.
        val orientedPivots = orientedTransforms.map { it!!.pivotPosition }

        syncCalikoChainFromPivots(chain, orientedPivots)
        val targetVec3f = Vec3f(targetPos.x.toFloat(), targetPos.y.toFloat(), targetPos.z.toFloat())
        // pole_target wins over joint_target, and the space defaults to component.
        val poleTargetParam = getOptionalVec3Param("poleTarget", "pole_target", context)
            ?: getOptionalVec3Param("jointTarget", "joint_target", context)
        val jointTargetSpaceStr = getStringParam("jointTargetSpace", "joint_target_space", "component", context)
        val jointTargetSpace = SpaceConversion.IkVectorSpace.fromString(jointTargetSpaceStr)
        val poleAngleDegParam = getOptionalFloatParam("poleAngleDeg", "pole_angle_deg", context)
        val poleTargetBoneParam = getOptionalStringParam("poleTargetBone", "pole_target_bone", context)
        val jointTargetReferenceBone = getOptionalStringParam("jointTargetReferenceBone", "joint_target_reference_bone", context)
        // The explicit parameter comes first, then the definition's angle, then 0.
        val poleAngleDeg = poleAngleDegParam ?: definition.poleAngleDeg ?: 0f
        val preferTwoBone = getBoolParam("preferTwoBone", "prefer_two_bone", true, context)
        val allowTwoBoneWithConstraints = getBoolParam(
            "allowTwoBoneWithConstraints",
            "allow_two_bone_with_constraints",
            false,
            context
        )
        val isTwoBoneChain = chain.numBones == 2
        // Two-bone analytics need exactly two Caliko bones and, unless explicitly allowed, no
        // joint constraints.
        val canUseTwoBone = isTwoBoneChain && (definition.jointConstraints.isEmpty() || allowTwoBoneWithConstraints)
        // The default solver is ccdik. Unknown names map to AUTO, which uses two-bone when
        // preferred and possible and FABRIK otherwise.
        val solverStr = getStringParam("ikSolver", "ik_solver", "ccdik", context)
        val solverMode = IkSolveMode.fromString(solverStr)
        val useTwoBone = when (solverMode) {
            IkSolveMode.TWO_BONE -> canUseTwoBone
            IkSolveMode.AUTO -> preferTwoBone && canUseTwoBone
            else -> false
        }
        val useCcdIk = solverMode == IkSolveMode.CCDIK
        lastChainNumBones = chain.numBones
        lastSolveUseTwoBone = useTwoBone
        if (shouldDebugTraceLog()) {
            logger.debug(
                "LegIKNode '{}' solver config: chainId={}, bones={}, numBones={}, constraints={}, solver={}, preferTwoBone={}, allowTwoBoneWithConstraints={}, useTwoBone={}, useCcdIk={}",
                id,
                definition.chainId,
                bonePathNames,
                chain.numBones,
                definition.jointConstraints.size,
                solverStr,
                preferTwoBone,
                allowTwoBoneWithConstraints,
                useTwoBone,
                useCcdIk
            )
        }
        val poleTargetComponent = resolvePoleTargetComponent(
            context,
            definition,
            orientedPose,
            poleTargetParam,
            jointTargetSpace,
            poleAngleDegParam,
            poleTargetBoneParam ?: jointTargetReferenceBone
        )
        val poleReferenceBone = poleTargetBoneParam ?: jointTargetReferenceBone ?: definition.poleTargetBone
        val poleFollowChain = getBoolParam("poleTargetFollowChain", "pole_target_follow_chain", false, context)
        // Following the chain ties the pole gizmo override to the chain's first bone, so the
        // stored override moves with the thigh.
        val poleOverrideReferenceBone = if (poleFollowChain) {
            bonePathNames.firstOrNull() ?: poleReferenceBone
        } else {
            poleReferenceBone
        }
        val finalPoleTargetComponent = applyPoleDebugOverrideIfNeeded(poleTargetComponent, context, orientedPose, poleOverrideReferenceBone)
        var usedSolveMode = when {
            useTwoBone -> IkSolveMode.TWO_BONE
            useCcdIk -> IkSolveMode.CCDIK
            else -> IkSolveMode.FABRIK
        }


        if (useTwoBone) {
            // Without any pole target, the current knee pivot is used, or the root pivot when
            // there is no second pivot.
            val poleTargetToUse = finalPoleTargetComponent
                ?: orientedPivots.getOrNull(1)?.let { Vec3f(it.x.toFloat(), it.y.toFloat(), it.z.toFloat()) }
                ?: Vec3f(rootPivot.x.toFloat(), rootPivot.y.toFloat(), rootPivot.z.toFloat())
            applyTwoBoneAnalyticSolve(chain, targetVec3f, poleTargetToUse, poleAngleDeg)
        } else if (useCcdIk) {
            // At least one iteration. The distance threshold defaults to 0.1% of chain length but
            // never drops below 0.0001.
            val ccdIkMaxIterations = getIntParam("ccdikMaxIterations", "ccdik_max_iterations", 32, context).coerceAtLeast(1)
            val threshold = getFloatParam("ccdikSolveDistanceThreshold", "ccdik_solve_distance_threshold", 0f, context)
                .let { if (it > 0f) it else (chain.chainLength * 0.001f).coerceAtLeast(0.0001f) }
            // Angle limits are dropped under a forced lock, so the pinned target is reached
            // without joint caps.
            val lockedAngleLimitsDeg = if (forceFootLock) emptyList() else parseCcdIkAngleLimitsDeg(context, chain.numBones)
            // CCD solves first, then the pole target rotates the chain. When limits exist, a
            // second limited CCD pass follows the pole rotation.
            CcdIkSolver.solve(chain, targetVec3f, ccdIkMaxIterations, threshold, lockedAngleLimitsDeg)
            if (finalPoleTargetComponent != null) {
                PoleTargetHelper.applyPoleTarget(chain, finalPoleTargetComponent, poleAngleDeg)
            } else {
                val refBone = poleTargetBoneParam ?: jointTargetReferenceBone
                IKNodeUtils.applyPoleTargetIfNeeded(context, chain, definition, orientedPose, poleTargetParam, jointTargetSpace, poleAngleDegParam, refBone)
            }
            if (lockedAngleLimitsDeg.isNotEmpty()) {
                CcdIkSolver.solve(chain, targetVec3f, ccdIkMaxIterations, threshold, lockedAngleLimitsDeg)
            }
        } else {
            // FABRIK runs through Caliko in fixed base mode, and the pole is applied afterwards.
            chain.solveForTarget(targetVec3f)
            
            if (finalPoleTargetComponent != null) {
                PoleTargetHelper.applyPoleTarget(chain, finalPoleTargetComponent, poleAngleDeg)
            } else {
                val refBone = poleTargetBoneParam ?: jointTargetReferenceBone
                IKNodeUtils.applyPoleTargetIfNeeded(context, chain, definition, orientedPose, poleTargetParam, jointTargetSpace, poleAngleDegParam, refBone)
            }
        }

        // 计算求解误差（target -> effectorLocation）
        val effectorRef = chain.effectorLocation
        val dx = effectorRef.x - targetVec3f.x
        val dy = effectorRef.y - targetVec3f.y
        val dz = effectorRef.z - targetVec3f.z
        var solveError = kotlin.math.sqrt(dx * dx + dy * dy + dz * dz)
        // A FABRIK result that leaves the effector more than 5% of chain length from the target is
        // redone analytically, when the chain has two bones, no constraints and a pole. A chain of
        // 0.9 gives a threshold of 0.045.
        val solveErrorRetryThreshold = chain.chainLength * 0.05f
        if (!useTwoBone && usedSolveMode != IkSolveMode.CCDIK && solveError > solveErrorRetryThreshold
            && isTwoBoneChain
            && definition.jointConstraints.isEmpty()
            && finalPoleTargetComponent != null
        ) {
            applyTwoBoneAnalyticSolve(chain, targetVec3f, finalPoleTargetComponent, poleAngleDeg)
            val effector2 = chain.effectorLocation
            val dx2 = effector2.x - targetVec3f.x
            val dy2 = effector2.y - targetVec3f.y
            val dz2 = effector2.z - targetVec3f.z
            solveError = kotlin.math.sqrt(dx2 * dx2 + dy2 * dy2 + dz2 * dz2)
            usedSolveMode = IkSolveMode.TWO_BONE
        }
        lastSolveError = solveError
        lastSolveMode = usedSolveMode.name
        
        // 精细化日志：打印详细信息用于调试
        val residual = solveError
        val chainLength = chain.chainLength
        
        // The residual is logged only above 0.1% of chain length, with 0.0001 as the floor.
        val residualEpsilon = (chainLength * 0.001f).coerceAtLeast(0.0001f)
        if (shouldDebugTraceLog() && residual > residualEpsilon) {
            // 只在debug模式下打印详细信息
            val effector = chain.effectorLocation
            val effectorForLog: Vec3 = Vec3(effector.x.toDouble(), effector.y.toDouble(), effector.z.toDouble())
            logger.debug("LegIKNode '{}' solve residualDist={} mode={} (target={}, effector={})", 
                id,
                "%.4f".format(residual),
                lastSolveMode,
                targetPos, 
                effectorForLog)
        } else if (logger.isTraceEnabled) {
            // 只在trace模式下打印详细信息
            val effector = chain.effectorLocation
            val effectorForLog: Vec3 = Vec3(effector.x.toDouble(), effector.y.toDouble(), effector.z.toDouble())
            logger.trace("LegIKNode '{}' solve residualDist={} mode={} (target={}, effector={})", 
                id,
                "%.4f".format(residual),
                lastSolveMode,
                targetPos, 
                effectorForLog)
        }

        // 将结果应用回骨架
        val newPose = applyIKResultWithSolver(context, orientedPose, chain, definition, oModel, orientedCache, influence)
        // Diagnostics only. They read the solved chain before nothing else changes it.
        logStairRearRecoverySolveTraceIfNeeded(
            context, definition, chain, targetPos, solveError = solveError, solveMode = usedSolveMode.name
        )
        return NodeOutput.fromPoseWithRootMotionSource(newPose, inputRootMotion, inputSource)
    }

    /**
     * Logs the knee angle, reach ratios and solve error every fifth frame, for the leg named by
     * the recovery side. It runs only with mesh-recovery tracing and INFO logging on, and with a
     * recovery alpha above 0.001.
     */
    private fun logStairRearRecoverySolveTraceIfNeeded(
        context: GraphContext,
        definition: IKChainDefinition,
        chain: FabrikChain3D,
        targetPos: Vec3,
        solveError: Float,
        solveMode: String
    ) {
        if (!SparkRuntimeDiagnostics.meshRecoveryTraceEnabled() || !logger.isInfoEnabled) {
            return
        }
        val recoveryTarget = parseVec3(context.getGraphParameter("spark.stair_path.rear_recovery_target")) ?: return
        val recoveryAlpha = readGraphDouble(context.getGraphParameter("spark.stair_path.rear_recovery_ik_alpha"))
            ?.toFloat()
            ?.takeIf { it.isFinite() }
            ?.coerceIn(0f, 1f)
            ?: 1f
        if (recoveryAlpha <= 1.0e-3f) {
            return
        }
        val recoverySide = (context.getGraphParameter("spark.stair_path.rear_recovery_side") as? String
            ?: (context.getGraphParameter("spark.stair_path.rear_leg_recovery_side") as? String))
            ?.trim()
            ?.lowercase(Locale.ROOT)
        val sideName = legSide.name.lowercase(Locale.ROOT)
        if (recoverySide != sideName) {
            return
        }
        val frame = context.animController.ikSamplingDebugFrameIndex
        if (frame % 5L != 0L || chain.getNumBones() < 2) {
            return
        }

        val root = chain.getBone(0).getStartLocation().toMinecraftVec3()
        val joint = chain.getBone(0).getEndLocation().toMinecraftVec3()
        val end = chain.getBone(chain.getNumBones() - 1).getEndLocation().toMinecraftVec3()
        val rootToJoint = root.subtract(joint)
        val endToJoint = end.subtract(joint)
        val len0 = rootToJoint.length()
        val len1 = endToJoint.length()
        // The knee angle is the angle at the first joint between the hip and end points. 180 is a
        // straight leg, so the bend is 180 minus the knee angle.
        val kneeAngleDeg = if (len0 > 1.0e-6 && len1 > 1.0e-6) {
            val dot = ((rootToJoint.x * endToJoint.x) + (rootToJoint.y * endToJoint.y) + (rootToJoint.z * endToJoint.z)) /
                (len0 * len1)
            Math.toDegrees(kotlin.math.acos(dot.coerceIn(-1.0, 1.0)))
        } else {
            Double.NaN
        }
        val chainReach = root.distanceTo(end)
        val chainLength = chain.getChainLength().toDouble()
        val reachRatio = if (chainLength > 1.0e-6) chainReach / chainLength else Double.NaN
        val targetReachRatio = if (chainLength > 1.0e-6) root.distanceTo(targetPos) / chainLength else Double.NaN
        val bendDeg = if (kneeAngleDeg.isFinite()) 180.0 - kneeAngleDeg else Double.NaN
        val tick = resolveCurrentGameTick(context) ?: Long.MIN_VALUE
        logger.info(
            "[StairRearRecoverySolveTrace] node={} leg={} tick={} frame={} side={} mode={} targetWorld={} targetComponent={} root={} joint={} end={} recoveryAlpha={} kneeAngleDeg={} bendDeg={} reachRatio={} targetReachRatio={} solveError={} chainLength={} bones={}",
            id,
            legSide,
            tick,
            frame,
            recoverySide,
            solveMode,
            recoveryTarget,
            targetPos,
            root,
            joint,
            end,
            "%.4f".format(recoveryAlpha),
            "%.2f".format(kneeAngleDeg),
            "%.2f".format(bendDeg),
            "%.4f".format(reachRatio),
            "%.4f".format(targetReachRatio),
            "%.4f".format(solveError),
            "%.4f".format(chainLength),
            definition.bonePathNames
        )
    }

    private fun Vec3f.toMinecraftVec3(): Vec3 = Vec3(x.toDouble(), y.toDouble(), z.toDouble())

    /**
     * Writes pose pivots into the Caliko chain: pivots i and i+1 become the start and end of bone
     * i, and pivot 0 also becomes the base location. Bones or pivots beyond the shorter list keep
     * their old values, and fewer than two pivots does nothing.
     */
    private fun syncCalikoChainFromPivots(chain: FabrikChain3D, pivots: List<Vec3>) {
        if (pivots.size < 2 || chain.getNumBones() == 0) return
        val rootPivot = pivots[0]
        chain.setBaseLocation(Vec3f(rootPivot.x.toFloat(), rootPivot.y.toFloat(), rootPivot.z.toFloat()))
        val count = min(chain.getNumBones(), pivots.size - 1)
        for (i in 0 until count) {
            val startPivot = pivots[i]
            val endPivot = pivots[i + 1]
            val bone = chain.getBone(i)
            bone.setStartLocation(Vec3f(startPivot.x.toFloat(), startPivot.y.toFloat(), startPivot.z.toFloat()))
            bone.setEndLocation(Vec3f(endPivot.x.toFloat(), endPivot.y.toFloat(), endPivot.z.toFloat()))
        }
    }

    /**
     * The threshold is the smaller of the definition's value and 1% of chain length, at least
     * 0.0001, so a 0.9-unit chain caps it at 0.009. Fixed base mode keeps the base where
     * syncCalikoChainFromPivots places it.
     */
    private fun configureCalikoChain(chain: FabrikChain3D, definition: IKChainDefinition) {
        chain.setMaxIterationAttempts(definition.maxIterationAttempts)
        val chainLen = chain.getChainLength()
        val scaledThreshold =
            if (chainLen > 1.0e-5f) (chainLen * 0.01f).coerceAtLeast(0.0001f) else 0.0001f
        chain.setSolveDistanceThreshold(min(definition.solveDistanceThreshold, scaledThreshold))
        chain.setFixedBaseMode(true)
    }

    /**
     * Resolves the pole in component space from three sources in order. First an explicit pole
     * vector in the configured space. Then, when following the chain, a marker for the reference
     * bone expressed relative to the chain's first bone. Finally the reference bone's own origin.
     * When the pose lacks a full parent chain, the model's current bone pose does the conversion
     * instead.
     */
    private fun resolvePoleTargetComponent(
        context: GraphContext,
        definition: IKChainDefinition,
        inputPose: PoseData,
        poleTargetParam: Vec3?,
        jointTargetSpace: SpaceConversion.IkVectorSpace,
        poleAngleDegParam: Float?,
        jointTargetReferenceBone: String?
    ): Vec3f? {
        val modelInstance = context.modelController.model
        val model = modelInstance?.origin
        val referenceBone = jointTargetReferenceBone ?: definition.poleTargetBone
        val followChain = getBoolParam("poleTargetFollowChain", "pole_target_follow_chain", false, context)
        val followBone: String? = definition.bonePathNames.firstOrNull()
        val useExplicitTarget = getBoolParam("useExplicitTarget", "use_explicit_target", false, context)
        // use_explicit_pole_target defaults to the value of use_explicit_target.
        val useExplicitPoleTarget = getBoolParam("useExplicitPoleTarget", "use_explicit_pole_target", useExplicitTarget, context)

        // A zero vector is ignored unless explicit pole use is switched on.
        val explicitPoleTarget = poleTargetParam?.let { target ->
            val isZero = target.lengthSqr() < 1.0e-10
            if (isZero && !useExplicitPoleTarget) {
                if (shouldDebugTraceLog()) {
                    logger.debug(
                        "LegIKNode '{}' resolvePoleTargetComponent: explicit poleTarget ignored (zero & useExplicitPoleTarget=false)",
                        id
                    )
                }
                null
            } else {
                val componentPos = SpaceConversion.positionToComponentSpace(
                    position = target,
                    sourceSpace = jointTargetSpace,
                    animatable = context.animatable,
                    pose = inputPose,
                    model = model,
                    referenceBone = referenceBone
                )
                Vec3f(componentPos.x.toFloat(), componentPos.y.toFloat(), componentPos.z.toFloat())
            }
        }

        // ========== 方案B: 跟随链,生成极向量标记 ==========
        val followChainPoleTarget: Vec3f? = if (explicitPoleTarget == null && followChain && referenceBone != null && followBone != null && model != null) {
            val local = ensurePoleMarkerLocalInBone(referenceBone, followBone, model)
            if (local != null) {
                // Converting from bone space through the pose needs every ancestor transform in a
                // local pose; otherwise the model's current bone matrix is used.
                val canUsePose = inputPose.space == PoseSpace.COMPONENT ||
                    hasCompleteParentChainInPose(inputPose, model, followBone)
                val componentPos = if (canUsePose) {
                    SpaceConversion.positionToComponentSpace(
                        position = local,
                        sourceSpace = SpaceConversion.IkVectorSpace.BONE,
                        animatable = context.animatable,
                        pose = inputPose,
                        model = model,
                        referenceBone = followBone
                    )
                } else {
                    boneSpaceToComponentUsingModelPose(local, modelInstance, followBone)
                }
                Vec3f(componentPos.x.toFloat(), componentPos.y.toFloat(), componentPos.z.toFloat())
            } else null
        } else null

        // ========== 回退: 骨骼原点 ==========
        val poleTarget = explicitPoleTarget
            ?: followChainPoleTarget
            ?: if (referenceBone != null && model != null) {
                val bone = model.getBone(referenceBone)
                val boneTransform = inputPose.getBoneTransform(referenceBone)
                val canUsePose = bone != null && boneTransform != null && (
                    inputPose.space == PoseSpace.COMPONENT || hasCompleteParentChainInPose(inputPose, model, referenceBone)
                )
                if (canUsePose) {
                    val componentPos = SpaceConversion.positionToComponentSpace(
                        position = Vec3.ZERO,
                        sourceSpace = SpaceConversion.IkVectorSpace.BONE,
                        animatable = context.animatable,
                        pose = inputPose,
                        model = model,
                        referenceBone = referenceBone
                    )
                    Vec3f(componentPos.x.toFloat(), componentPos.y.toFloat(), componentPos.z.toFloat())
                } else {
                    if (shouldDebugTraceLog() && boneTransform != null) {
                        logger.debug(
                            "LegIKNode '{}' resolvePoleTargetComponent: bone '{}' missing parent chain in pose, fallback to model pose",
                            id,
                            referenceBone
                        )
                    }
                    // Last resort: the model pose's space pivot, then the bind pivot from the
                    // skeleton, then null.
                    val bonePose = modelInstance.pose.bonePoses[referenceBone]
                    if (bonePose != null) {
                        val pivot = bonePose.getSpaceBonePivot()
                        Vec3f(pivot.x, pivot.y, pivot.z)
                    } else {
                        model.getBone(referenceBone)?.pivot?.let {
                            Vec3f(it.x.toFloat(), it.y.toFloat(), it.z.toFloat())
                        }
                    }
                }
            } else null

        // 如果指定了 poleAngleDeg 但没有 poleTarget，忽略该参数
        if (poleTarget == null && poleAngleDegParam != null) {
            return null
        }

        return poleTarget
    }

    /**
     * Expresses the marker bone's origin in the reference bone's space using the T-pose, computed
     * once per pair of bones. The caller passes the pole reference bone as the marker and the
     * chain's first bone as the reference.
     */
    private fun ensurePoleMarkerLocalInBone(markerBone: String, referenceBone: String, model: OModel): Vec3? {
        val cached = cachedPoleMarkerLocal
        if (cached != null && cachedPoleMarkerBone == markerBone && cachedPoleMarkerRefBone == referenceBone) {
            return cached
        }

        // 确保骨骼存在
        if (model.getBone(markerBone) == null || model.getBone(referenceBone) == null) {
            return null
        }

        // 使用 T-Pose 计算标记点局部坐标
        val bindPose = PoseData.tPose(model)
        val markerComponent = SpaceConversion.positionToComponentSpace(
            Vec3.ZERO,
            SpaceConversion.IkVectorSpace.BONE,
            null,
            bindPose,
            model,
            markerBone
        )
        val local = SpaceConversion.componentToBoneSpace(markerComponent, referenceBone, bindPose, model)

        cachedPoleMarkerLocal = local
        cachedPoleMarkerBone = markerBone
        cachedPoleMarkerRefBone = referenceBone

        if (shouldDebugTraceLog()) {
            logger.debug("LegIKNode '{}' pole marker cached: markerBone={}, refBone={}, local={}",
                id, markerBone, referenceBone, local)
        }

        return local
    }

    /**
     * Places the knee and foot directly with the law of cosines. The knee sits upperLen from the
     * root at the angle whose cosine is (a² + d² - b²) / (2ad), offset toward the bend direction.
     * With upper 0.5, lower 0.5 and the target 0.6 away, cos = (0.25 + 0.36 - 0.25) / 0.6 = 0.6,
     * so the knee lies 0.3 along the chain and 0.4 to the side.
     */
    private fun applyTwoBoneAnalyticSolve(
        chain: FabrikChain3D,
        target: Vec3f,
        poleTarget: Vec3f,
        poleAngleDeg: Float
    ) {
        if (chain.numBones != 2) return

        val bone0 = chain.getBone(0)
        val bone1 = chain.getBone(1)
        val root = bone0.startLocation
        val upperLen = bone0.length()
        val lowerLen = bone1.length()
        // 最大伸展长度略小于两段骨骼长度之和
        val reach = (upperLen + lowerLen - 1.0e-4f).coerceAtLeast(1.0e-4f)

        val rootToTarget = Vec3f(target).minus(root)
        var targetDistance = rootToTarget.length()
        if (targetDistance < 1.0e-6f) return

        // Targets beyond upper + lower - 1e-4 are pulled in along the same direction, so the foot
        // then lands at that distance, not on the target.
        val chainDir = Vec3f(rootToTarget).normalise()
        // 目标超出可达范围时钳制到最大伸展长度
        if (targetDistance > reach) {
            targetDistance = reach
        }

        // 取极点相对链轴的垂直分量作为膝盖弯曲方向
        val targetToPole = Vec3f(poleTarget).minus(root)
        // The bend direction is the pole's offset from the root with its along-chain part removed.
        val projection = Vec3f(chainDir).times(targetToPole.dot(chainDir))
        var bendDir = Vec3f(targetToPole).minus(projection)
        val previousBendDir = lastBendDirComponent
        var usingPreviousBendDir = false

        // 若极点与链轴完全平行，则退化为使用当前关节偏转方向
        if (bendDir.length() < 1.0e-6f) {
            val jointOffset = Vec3f(bone0.endLocation).minus(root)
            val jointProjection = Vec3f(chainDir).times(jointOffset.dot(chainDir))
            bendDir = Vec3f(jointOffset).minus(jointProjection)
        }

        if (bendDir.length() < 1.0e-6f) {
            // Fallback order: the current knee offset, then last frame's direction, used as stored
            // without the pole angle or a flip, then +Z.
            if (previousBendDir != null && previousBendDir.length() >= 1.0e-6f) {
                // 当前极点布局退化，直接沿用上一帧膝盖弯曲方向
                bendDir = Vec3f(previousBendDir)
                usingPreviousBendDir = true
            } else {
                // 默认弯曲方向取 +Z
                bendDir = Vec3f(0f, 0f, 1f)
            }
        }

        if (!usingPreviousBendDir) {
            bendDir = bendDir.normalise()

            if (poleAngleDeg != 0f) {
                val angleRad = Math.toRadians(poleAngleDeg.toDouble()).toFloat()
                bendDir = rotateAroundAxis(bendDir, chainDir, angleRad)
            }

            // 保持膝盖角度连续：若新计算的弯曲方向与上一帧方向夹角为钝角，则翻转
            if (previousBendDir != null && previousBendDir.length() >= 1.0e-6f) {
                // Flips any bend direction more than 90 degrees away from last frame's, so the
                // knee cannot snap to the opposite side between frames until onActivate clears the
                // stored direction.
                if (bendDir.dot(previousBendDir) < 0f) {
                    bendDir = Vec3f(bendDir).times(-1f)
                }
            }
        }

        val denom = 2f * upperLen * targetDistance
        val cosAngle = if (denom > 1.0e-6f) {
            val value = (upperLen * upperLen + targetDistance * targetDistance - lowerLen * lowerLen) / denom
            value.coerceIn(-1f, 1f)
        } else {
            0f
        }

        val sinAngle = sqrt((1f - cosAngle * cosAngle).coerceAtLeast(0f))

        val along = Vec3f(chainDir).times(upperLen * cosAngle)
        val lateral = Vec3f(bendDir).times(upperLen * sinAngle)
        val newKnee = Vec3f(root).plus(along).plus(lateral)

        // 末端放置在链方向上目标距离处
        val endEffector = Vec3f(chainDir).times(targetDistance)

        // Writes root, knee and foot into both bones, and stores the bend direction for the next
        // frame's continuity check.
        chain.baseLocation = Vec3f(root)
        bone0.setStartLocation(Vec3f(root))
        bone0.setEndLocation(Vec3f(newKnee))
        bone1.setStartLocation(Vec3f(newKnee))
        bone1.setEndLocation(Vec3f(root).plus(endEffector))
        lastBendDirComponent = Vec3f(bendDir)
    }

    /**
     * Rodrigues' rotation: v cosθ + (k × v) sinθ + k (k·v)(1 - cosθ), with the axis taken as unit
     * length, which chainDir is. Rotating (1,0,0) about (0,1,0) by 90 degrees gives (0,0,-1).
     */
    private fun rotateAroundAxis(vector: Vec3f, axis: Vec3f, angleRadians: Float): Vec3f {
        val cosTheta = cos(angleRadians)
        val sinTheta = sin(angleRadians)

        val parallel = Vec3f(vector).times(cosTheta)
        val cross = Vec3f(axis).cross(vector).times(sinTheta)
        val dotValue = axis.dot(vector)
        val normal = Vec3f(axis).times(dotValue * (1 - cosTheta))

        return Vec3f(parallel).plus(cross).plus(normal)
    }

    /**
     * 使用 IKSpaceSolver 将 FABRIK 结果写回为本地空间变换
     *
     * 逐骨骼由解算后的关节位置构建目标世界矩阵，再逆解为本地变换并按影响权重混合。
     */
    private fun applyIKResultWithSolver(
        context: GraphContext,
        inputPose: PoseData,
        chain: FabrikChain3D,
        definition: IKChainDefinition,
        model: OModel,
        matrixCache: MutableMap<String, Matrix4f>,
        influence: Float
    ): PoseData {
        val chainBoneNames = definition.bonePathNames
        val clampedInfluence = influence.coerceIn(0f, 1f)
        val newBoneTransforms = inputPose.boneTransforms.toMutableMap()

        val boneCount = chain.numBones
        val jointPositions = mutableListOf<Vec3>()
        // Collects each bone's start plus the last bone's end, one more joint than bones. Joint i
        // pairs with chain bone name i.
        for (i in 0 until boneCount) {
            val bone = chain.getBone(i)
            jointPositions.add(Vec3(bone.startLocation.x.toDouble(), bone.startLocation.y.toDouble(), bone.startLocation.z.toDouble()))
        }
        val lastBone = chain.getBone(boneCount - 1)
        jointPositions.add(Vec3(lastBone.endLocation.x.toDouble(), lastBone.endLocation.y.toDouble(), lastBone.endLocation.z.toDouble()))

        if (shouldDebugTraceLog() && jointPositions.size >= 3) {
            val root = jointPositions[0]
            val joint = jointPositions[1]
            val end = jointPositions[2]
            val v0 = root.subtract(joint)
            val v1 = end.subtract(joint)
            val len0 = v0.length()
            val len1 = v1.length()
            if (len0 > 1e-6 && len1 > 1e-6) {
                val dot = (v0.x * v1.x + v0.y * v1.y + v0.z * v1.z) / (len0 * len1)
                val angleDeg = Math.toDegrees(Math.acos(dot.coerceIn(-1.0, 1.0)))
                logger.debug(
                    "LegIKNode '{}' knee angle={}; legSide={}; root={}, joint={}, end={}",
                    id, String.format("%.2f", angleDeg), legSide, root, joint, end
                )
            } else {
                logger.debug("LegIKNode '{}' knee angle skipped (degenerate vectors), legSide={}", id, legSide)
            }
        }

        // Snapshots each chain bone's world matrix before IK, before the loop below starts
        // overwriting cache entries with blended results.
        val originalWorldMatrices = mutableMapOf<String, Matrix4f>()
        for (boneName in chainBoneNames) {
            val bone = model.getBone(boneName) ?: continue
            val cachedWorldMatrix = matrixCache[boneName]
                ?: IKSpaceSolver.computeGlobalTransform(inputPose, boneName, model, matrixCache)?.worldMatrix
            if (cachedWorldMatrix != null) {
                originalWorldMatrices[boneName] = Matrix4f(cachedWorldMatrix)
                continue
            }

            val parentWorldMatrix = bone.parentName?.let { parentName ->
                matrixCache[parentName]
                    ?: IKSpaceSolver.computeGlobalTransform(inputPose, parentName, model, matrixCache)?.worldMatrix
                    ?: Matrix4f()
            } ?: Matrix4f()

            val originalLocalTransform = inputPose.getBoneTransform(boneName) ?: KeyAnimData()
            originalWorldMatrices[boneName] = Matrix4f(parentWorldMatrix).mul(IKSpaceSolver.buildLocalMatrix(originalLocalTransform, bone))
        }

        for (boneIndex in chainBoneNames.indices) {
            val boneName = chainBoneNames[boneIndex]
            val bone = model.getBone(boneName) ?: continue

            val originalLocalTransform = inputPose.getBoneTransform(boneName) ?: KeyAnimData()

            // The parent world comes from the cache, which by now holds the blended result for
            // earlier chain bones, so each child is solved against its updated parent.
            val parentWorldMatrix = bone.parentName?.let { parentName ->
                matrixCache[parentName]
                    ?: IKSpaceSolver.computeGlobalTransform(inputPose, parentName, model, matrixCache)?.worldMatrix
                    ?: Matrix4f()
            } ?: Matrix4f()

            val targetPivot = jointPositions.getOrNull(boneIndex) ?: continue

            val originalWorldMatrix = originalWorldMatrices[boneName]
                ?: Matrix4f(parentWorldMatrix).mul(IKSpaceSolver.buildLocalMatrix(originalLocalTransform, bone))

            // Every bone except the last aims from its pivot toward the next solved pivot. The
            // last bone, and any bone whose next pivot coincides with its own, only gets a
            // position-based target built from its original world matrix.
            val targetWorldMatrix = if (boneIndex < chainBoneNames.lastIndex) {
                val nextPivot = jointPositions.getOrNull(boneIndex + 1)
                val solvedDirection = nextPivot?.subtract(targetPivot)
                if (nextPivot != null && solvedDirection != null && solvedDirection.lengthSqr() > 1.0e-12) {
                    val nextBoneName = chainBoneNames[boneIndex + 1]
                    val nextBone = model.getBone(nextBoneName)
                    IKSpaceSolver.buildTargetMatrixFromPositionAndDirection(
                        targetPivotPos = targetPivot,
                        direction = solvedDirection,
                        originalWorld = originalWorldMatrix,
                        bone = bone,
                        nextBonePivotLocal = nextBone?.pivot
                    )
                } else {
                    IKSpaceSolver.buildTargetMatrixFromPosition(
                        targetPivotPos = targetPivot,
                        originalWorld = originalWorldMatrix,
                        bone = bone
                    )
                }
            } else {
                IKSpaceSolver.buildTargetMatrixFromPosition(
                    targetPivotPos = targetPivot,
                    originalWorld = originalWorldMatrix,
                    bone = bone
                )
            }

            val solvedTransform = IKSpaceSolver.solveLocalTransform(
                parentWorld = parentWorldMatrix,
                targetWorld = targetWorldMatrix,
                bone = bone
            )
            // Solved Euler angles are shifted by whole turns toward the input rotation, so
            // blending does not spin the long way round. An input x of 3.1 with a solved -3.1
            // becomes about 3.18.
            val ikWriteBackTransform = solvedTransform.copy(
                rotation = resolveLegIkContinuousEulerRotation(
                    referenceRotation = originalLocalTransform.rotation,
                    solvedRotation = solvedTransform.rotation
                )
            )
            if (shouldDebugTraceLog() &&
                hasMeaningfulRotationWrap(
                    raw = solvedTransform.rotation,
                    continuous = ikWriteBackTransform.rotation
                )
            ) {
                val currentTick = resolveCurrentGameTick(context)
                logger.debug(
                    "[LegIKRotationContinuity] node={} leg={} tick={} frame={} bone={} originalRot={} rawSolvedRot={} continuousRot={}",
                    id,
                    legSide,
                    currentTick ?: Long.MIN_VALUE,
                    context.animController.ikSamplingDebugFrameIndex,
                    boneName,
                    originalLocalTransform.rotation,
                    solvedTransform.rotation,
                    ikWriteBackTransform.rotation
                )
            }

            if (logger.isTraceEnabled) {
                logger.trace(
                    "LegIKNode '{}' writeback: bone={}, targetPivot={}, solvedPos={}, solvedRot={}",
                    id, boneName, targetPivot, ikWriteBackTransform.position, ikWriteBackTransform.rotation
                )
            }

            // Debug: 检查根骨骼的父世界位置
            if (boneIndex == 0) {
                val parentPos = Vector3f()
                parentWorldMatrix.getTranslation(parentPos)
            }

            // 关键安全检查：检测最终变换中的异常值
            if (ikWriteBackTransform.position.length() > 100.0 ||
                ikWriteBackTransform.rotation.x.isNaN() || ikWriteBackTransform.rotation.y.isNaN() ||
                ikWriteBackTransform.rotation.z.isNaN()) {
                logger.error("[IK异常] bone={} 逆解值异常！", boneName)
            }

            // Below full influence, position and scale are lerped and rotation slerped; at 1 the
            // IK transform is used as is.
            val blendedTransform = if (clampedInfluence >= 1f) {
                ikWriteBackTransform
            } else {
                val lerpedPos = originalLocalTransform.position.lerp(ikWriteBackTransform.position, clampedInfluence.toDouble())
                val lerpedRot = lerpRotation(originalLocalTransform.rotation, ikWriteBackTransform.rotation, clampedInfluence.toDouble())
                val lerpedScl = originalLocalTransform.scale.lerp(ikWriteBackTransform.scale, clampedInfluence.toDouble())
                KeyAnimData(lerpedPos, lerpedRot, lerpedScl)
            }
            newBoneTransforms[boneName] = blendedTransform

            // 更新矩阵缓存
            val newLocalMatrix = IKSpaceSolver.buildLocalMatrix(blendedTransform, bone)
            val newWorldMatrix = Matrix4f(parentWorldMatrix).mul(newLocalMatrix)
            // The cache now holds the blended world matrix, so the next bone's parent lookup sees
            // it.
            matrixCache[boneName] = newWorldMatrix
        }

        return inputPose.copy(boneTransforms = newBoneTransforms)
    }

    /** 判断连续化前后的旋转是否存在明显差异 */
    private fun hasMeaningfulRotationWrap(raw: Vec3, continuous: Vec3): Boolean {
        // A change of more than 0.001 rad on any axis counts, which is only used to decide whether
        // to log.
        return abs(raw.x - continuous.x) > 0.001 || abs(raw.y - continuous.y) > 0.001 ||
            abs(raw.z - continuous.z) > 0.001
    }

    /**
     * 四元数 Slerp 旋转插值
     */
    private fun lerpRotation(a: Vec3, b: Vec3, t: Double): Vec3 {
        // 欧拉角按 ZYX 顺序转换为四元数：rotateZYX(z, y, x)
        val qa = Quaternionf().rotateZYX(a.z.toFloat(), a.y.toFloat(), a.x.toFloat())
        // The Euler angles are read as X, Y, Z radians composed in ZYX order, both into and out of
        // the quaternion.
        val qb = Quaternionf().rotateZYX(b.z.toFloat(), b.y.toFloat(), b.x.toFloat())
        val result = Quaternionf(qa).slerp(qb, t.toFloat())
        // 使用 ZYX 顺序提取欧拉角
        val out = Vector3f()
        result.getEulerAnglesZYX(out)
        return Vec3(out.x.toDouble(), out.y.toDouble(), out.z.toDouble())
    }

    /**
     * 通过旋转根骨骼使腿部方向对准 IK 目标
     */
    private fun orientLegTowardsIKUsingSolver(
        localPose: PoseData,
        definition: IKChainDefinition,
        targetPosMC: Vec3,
        currentRootPivotMC: Vec3,
        currentEndPivotMC: Vec3,
        model: OModel
    ): PoseData {
        val chainBoneNames = definition.bonePathNames

        val fkDirMC = currentEndPivotMC.subtract(currentRootPivotMC)
        val ikTargetDirMC = targetPosMC.subtract(currentRootPivotMC)

        val fkLen = fkDirMC.length()
        val ikLen = ikTargetDirMC.length()

        if (fkLen < 1e-5 || ikLen < 1e-5) return localPose

        val fkDirMCJavaVec = Vector3f((fkDirMC.x / fkLen).toFloat(), (fkDirMC.y / fkLen).toFloat(), (fkDirMC.z / fkLen).toFloat())
        val ikTargetDirMCJavaVec = Vector3f((ikTargetDirMC.x / ikLen).toFloat(), (ikTargetDirMC.y / ikLen).toFloat(), (ikTargetDirMC.z / ikLen).toFloat())

        // Shortest-arc rotation from the current hip-to-foot direction to the hip-to-target
        // direction. Either length below 1e-5 returns the pose unchanged.
        val alignRotMC = Quaternionf().rotationTo(fkDirMCJavaVec, ikTargetDirMCJavaVec)

        val rootBoneName = chainBoneNames.firstOrNull() ?: return localPose
        val originalLocalTransform = localPose.getBoneTransform(rootBoneName) ?: return localPose

        // 欧拉角按 ZYX 顺序转换为四元数
        val originalMCQuat = Quaternionf().rotateZYX(originalLocalTransform.rotation.z.toFloat(), originalLocalTransform.rotation.y.toFloat(), originalLocalTransform.rotation.x.toFloat())

        // The alignment is composed before the root's local rotation and written back as ZYX Euler
        // angles. Only the root's rotation changes.
        val targetMCQuat = Quaternionf(alignRotMC).mul(originalMCQuat)
        // 使用 ZYX 顺序提取欧拉角
        val targetEulerMC = Vector3f()
        targetMCQuat.getEulerAnglesZYX(targetEulerMC)
        val newLocalEuler = Vec3(targetEulerMC.x.toDouble(), targetEulerMC.y.toDouble(), targetEulerMC.z.toDouble())

        val newBoneTransforms = localPose.boneTransforms.toMutableMap()
        newBoneTransforms[rootBoneName] = originalLocalTransform.copy(rotation = newLocalEuler)

        return localPose.copy(boneTransforms = newBoneTransforms)
    }

    /**
     * Chooses the foot target in priority order: an explicit target_position parameter, a typed
     * ik_target command, then the IK environment's foot probe. The first two return targets with
     * no vertical offset. The probe path resolves a pose pivot, chooses a base target, computes a
     * horizontal reference and a snapshot-corrected vertical offset. Null means nothing is
     * available: no probe, no foot for this effector, or airborne with airborne IK disabled.
     */
    private fun resolveTargetPosition(
        context: GraphContext,
        definition: IKChainDefinition,
        inputPose: PoseData
    ): ResolvedFootTarget? {
        // A teleport clears the bone history and both forced latches, so nothing is carried across
        // the jump.
        if (context.isTeleporting) {
            lastAutoIkBonePosComponent = null
            lastAutoFootBonePosComponent = null
            forcedFootHoldPlanarLatch.reset()
            forcedFootWorldLockLatch.reset()
            lastHorizontalReferenceComponent = null
        }

        val traceEveryNFrames = getIntParam("traceEveryNFrames", "trace_every_n_frames", 0, context).coerceAtLeast(0)
        val traceThisFrame = traceEveryNFrames > 0 &&
            context.animController.ikSamplingDebugFrameIndex % traceEveryNFrames == 0L

        val effectorSpaceStr = getStringParam("effectorSpace", "effector_space", "component", context)
        val effectorSpace = SpaceConversion.IkVectorSpace.fromString(effectorSpaceStr)
        val raw = getAnyParam("targetPosition", "target_position", context)
        if (raw != null) {
            val explicitTargetPos = parseVec3(raw)
            if (explicitTargetPos != null) {
                // A zero vector counts as unset unless use_explicit_target is on, in which case
                // the origin is a valid target.
                val isZero = explicitTargetPos.lengthSqr() < 1e-10
                val useExplicit = getBoolParam("useExplicitTarget", "use_explicit_target", false, context)
                if (!isZero || useExplicit) {
                    val model = context.modelController.model
                    val baseComponentPos = SpaceConversion.positionToComponentSpace(
                        explicitTargetPos, effectorSpace, context.animatable, inputPose, model?.origin,
                        definition.endEffectorBone
                    )
                    if (shouldDebugTraceLog()) {
                        logger.debug("LegIKNode '{}' resolveTargetPosition: explicit targetPosition={}, space={} -> component={}",
                            id, explicitTargetPos, effectorSpace, baseComponentPos)
                    }
                    return ResolvedFootTarget(
                        baseTargetComponent = baseComponentPos,
                        horizontalReferenceComponent = baseComponentPos,
                        offsetY = 0f,
                        applyOffset = false,
                        isGrounded = true,
                        isSwing = false
                    )
                }
                if (shouldDebugTraceLog()) {
                    logger.debug("LegIKNode '{}' resolveTargetPosition: explicit targetPosition ignored (zero & useExplicitTarget=false)", id)
                }
            } else if (shouldDebugTraceLog()) {
                logger.debug("LegIKNode '{}' resolveTargetPosition: explicit targetPosition parse failed (raw={})", id, raw)
            }
        }

        val ikEnv = context.ikEnv ?: run {
            if (shouldDebugTraceLog()) {
                logger.debug("LegIKNode '{}' resolveTargetPosition: ikEnv is null", id)
            }
            return null
        }
        val ikGroup = getOptionalStringParam("ikGroup", "ik_group", context)
        val overriddenEffectorId = getOptionalStringParam("effectorId", "effector_id", context)
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?.takeIf { it.isNotBlank() }
        val lookupEffectorId = overriddenEffectorId ?: effectorId
        val legSideName = legSide.name.lowercase(Locale.ROOT)
        // Typed command lookup tries the effector id, then the side name. An alpha below 0.999
        // marks the target as swinging, which turns dynamic foot locking off.
        val typedResult = resolveLegIkTypedIkTarget(context, lookupEffectorId, legSideName)
        if (typedResult != null) {
            // The command's space string is parsed with world as the fallback space.
            val space = SpaceConversion.IkVectorSpace.fromString(typedResult.target.space, SpaceConversion.IkVectorSpace.WORLD)
            val componentPos = SpaceConversion.positionToComponentSpace(
                typedResult.target.position, space, context.animatable, inputPose,
                context.modelController.model?.origin, definition.endEffectorBone
            )
            return ResolvedFootTarget(
                baseTargetComponent = componentPos,
                horizontalReferenceComponent = componentPos,
                offsetY = 0f,
                applyOffset = false,
                isGrounded = true,
                isSwing = typedResult.alpha.coerceIn(0f, 1f) < 0.999f
            )
        }
        val footInfo = ikEnv.resolveEffectorFoot(
            group = ikGroup,
            effectorId = lookupEffectorId
        ) ?: run {
            if (shouldDebugTraceLog()) {
                logger.debug(
                    "LegIKNode '{}' resolveTargetPosition: ikEnv.resolveEffectorFoot returned null (ikGroup={}, effectorId={}, legSide={})",
                    id,
                    ikGroup,
                    lookupEffectorId,
                    legSide
                )
            }
            return null
        }

        val disableIkInAir = getBoolParam("disableIkInAir", "disable_ik_in_air", false, context)
        if (!footInfo.isGrounded && disableIkInAir) {
            if (shouldDebugTraceLog()) {
                logger.debug(
                    "LegIKNode '{}' resolveTargetPosition: disabled in air (isGrounded=false, disableIkInAir=true)",
                    id
                )
            }
            return null
        }

        // An ik_target_bone parameter overrides the constraint-derived bone.
        val resolvedIkTargetBoneName = getOptionalStringParam("ikTargetBone", "ik_target_bone", context) ?: ikTargetBoneOverride
        val model = context.modelController.model
        // rigPassActive only relabels the fallback source, through selectBaseTarget.
        val rigPassActive = context.graphDefinition.rigPassEnabled &&
            context.animController.ikSamplingSourceThisTick == AnimController.IkSamplingSource.GRAPH_RIGPASS
        var baseSource = "IK_ENV"

        val footTargetSource = FootTargetSource.parse(
            getStringParam("footTargetSource", "foot_target_source", "auto", context)
        )
        val virtualTargetOffsetLocalParamRaw = getAnyParam(
            "virtualTargetOffsetLocal", "virtual_target_offset_local", context
        )
        val virtualTargetOffsetLocalParam = parseVec3(virtualTargetOffsetLocalParamRaw) ?: Vec3(0.0, 0.0, 0.0)
        var ikBonePosComponent: Vec3? = null
        var footBonePosComponent: Vec3? = null
        var virtualBonePosComponent: Vec3? = null
        var autoIkLooksUnanimated: Boolean? = null
        var autoIkDeltaSq: Double? = null
        var autoFootDeltaSq: Double? = null
        val resolvedPosePivot = model?.let {
            val boneTransformCache = mutableMapOf<String, Matrix4f>()
            val ikTargetTransform = resolveBoneTransform(inputPose, model, boneTransformCache, resolvedIkTargetBoneName)
            val ikTargetBonePos = ikTargetTransform?.pivotPosition
            val resolvedEndEffectorBone = definition.endEffectorBone ?: definition.bonePathNames.lastOrNull()
            val footBoneTransform = resolveBoneTransform(inputPose, model, boneTransformCache, resolvedEndEffectorBone)
            val footBonePos = footBoneTransform?.pivotPosition
            ikBonePosComponent = ikTargetBonePos
            footBonePosComponent = footBonePos
            // Virtual target: the foot pivot plus a local offset rotated by the foot's rotation,
            // built only when the offset is non-zero.
            virtualBonePosComponent = if (footBonePos != null && virtualTargetOffsetLocalParam.lengthSqr() > 1e-10) {
                FootTargetResolver.applyLocalOffsetToBonePivot(
                    footBonePos,
                    footBoneTransform!!.rotation,
                    virtualTargetOffsetLocalParam
                )
            } else {
                null
            }
            // Frame-to-frame motion in squared distances: foot moved at least 1e-4 and IK bone
            // moved at most 1e-6 mark the IK bone as unanimated. A foot moving 0.02 with an IK
            // bone moving 0.0005 qualifies.
            val autoHasInputs = !context.isTeleporting && ikTargetBonePos != null && footBonePos != null
            autoIkDeltaSq = if (autoHasInputs && lastAutoIkBonePosComponent != null && ikTargetBonePos != null)
                lastAutoIkBonePosComponent!!.distanceToSqr(ikTargetBonePos) else null
            autoFootDeltaSq = if (autoHasInputs && lastAutoFootBonePosComponent != null && footBonePos != null)
                lastAutoFootBonePosComponent!!.distanceToSqr(footBonePos) else null
            // A still IK bone next to a moving foot bone suggests the IK bone is not animated.
            autoIkLooksUnanimated = if (footTargetSource == FootTargetSource.AUTO && autoHasInputs) {
                val ikMoved = autoIkDeltaSq
                val footMoved = autoFootDeltaSq
                ikMoved != null && footMoved != null && footMoved >= 1e-4 && ikMoved <= 1e-6
            } else null
            // The history is updated on every call that has a model, even when the source is not
            // AUTO.
            lastAutoIkBonePosComponent = ikTargetBonePos
            lastAutoFootBonePosComponent = footBonePos

            // Whether the IK target bone lies under the foot bone is passed to the resolver as a
            // hint.
            val ikTargetIsMarkerChild = isBoneDescendantOf(model.origin, resolvedIkTargetBoneName, resolvedEndEffectorBone)
            FootTargetResolver.resolve(
                ikBonePosComponent = ikTargetBonePos,
                footBonePosComponent = footBonePos,
                virtualBonePosComponent = virtualBonePosComponent,
                source = footTargetSource,
                autoHeuristics = FootTargetResolver.AutoHeuristics(
                    ikLooksUnanimated = autoIkLooksUnanimated == true,
                    ikTargetIsChildMarker = ikTargetIsMarkerChild
                )
            )
        }

        val forcedLockAlpha = resolveForcedFootLockAlpha(context)
        val debugNowTick = resolveCurrentGameTick(context)
        val debugNowFrameIndex = context.animController.ikSamplingDebugFrameIndex
        val samplingTick = ikEnv.snapshotTick
        val samplingFrameIndex = ikEnv.snapshotFrame
        // Snapshot age in ticks: from -1 (one tick ahead) to 2 old is accepted. For example, now
        // 100 with the sample at 97 gives age 3, so the offset correction is dropped and the
        // timing state reads stale_drop.
        val sampleAge = debugNowTick?.let { it - samplingTick }
        val frameAge = debugNowFrameIndex - samplingFrameIndex
        // Snapshot correction is only trusted when the sample is at most one tick ahead or two ticks old.
        val allowSnapshotCorrection = if (sampleAge != null) {
            sampleAge in -1L..2L
        } else {
            true
        }
        val timingState = when {
            sampleAge == null -> "unknown"
            allowSnapshotCorrection -> "ok"
            sampleAge < -1L -> "future_drop"
            else -> "stale_drop"
        }
        // Swing is read from the probe only for grounded feet: a pending next step time, or a step
        // in progress between 0.001 and 0.999.
        val alphaSwing = footInfo.isGrounded && (footInfo.nextStepTime > 1e-3f || (footInfo.stepProgress > 1e-3f && footInfo.stepProgress < 0.999f))

        val targetSelection = selectBaseTarget(footInfo, resolvedPosePivot, alphaSwing, rigPassActive)
        val baseTargetComponent = targetSelection.baseTargetComponent
        val verticalOnlyTarget = getBoolParam("verticalOnlyTarget", "vertical_only_target", false, context)
        val rawHorizontalReferenceComponent = resolveHorizontalReferenceComponent(
            baseTargetComponent, targetSelection.applyOffset, resolvedPosePivot, footInfo.targetComponentPosition
        )
        // While a forced lock is active the planar latch supplies the reference, and the raw
        // reference is remembered only on unforced frames.
        val horizontalReferenceComponent = forcedFootHoldPlanarLatch.resolve(
            forcedLockAlpha != null && forcedLockAlpha > 0f,
            rawHorizontalReferenceComponent,
            lastHorizontalReferenceComponent,
            lockedFootComponentPos
        )
        if (forcedLockAlpha == null || forcedLockAlpha <= 0f) {
            lastHorizontalReferenceComponent = rawHorizontalReferenceComponent
        }
        baseSource = targetSelection.source

        // meshDeltaY shifts sampled world heights by the change in mesh offset since sampling. It
        // is zero when the snapshot failed the timing check.
        val meshDeltaY = if (allowSnapshotCorrection) {
            ikEnv.meshDeltaY(context.animController.meshTranslationOffset.y).takeIf { it.isFinite() } ?: 0.0
        } else {
            0.0
        }
        // Corrected offset = offset + (sampled world Y adjusted by the mesh delta - base world Y).
        // Offset 0.1, sample Y 64.3 and base Y 64.2 give 0.2. Non-finite results become 0.
        val offsetY = if (targetSelection.applyOffset && footInfo.isGrounded) {
            val corrected = if (!allowSnapshotCorrection) {
                footInfo.offsetY
            } else {
                val baseWorldY = componentToWorld(context, baseTargetComponent).y
                val sampleTargetY = footInfo.targetWorldPosition.y + meshDeltaY
                footInfo.offsetY + (sampleTargetY - baseWorldY).toFloat()
            }
            if (corrected.isFinite()) corrected else 0f
        } else {
            0f
        }
        if (shouldTraceLog(traceThisFrame)) {
            val frame = context.animController.ikSamplingDebugFrameIndex
            val tick = context.animController.ikSamplingDebugLastGameTime ?: -1L
            val baseWorldY = componentToWorld(context, baseTargetComponent).y
            val message = "[IK Target] frame={} tick={} node={} leg={} ikGroup={} grounded={} baseSource={} baseTargetComponent={} horizontalReferenceComponent={} verticalOnlyTarget={} baseWorldY={} sampleTargetWorldY={} rawOffsetY={} finalOffsetY={} foot_target_source={} virtual_target_offset_local={} ikTargetBone={} ikBonePosComponent={} footBonePosComponent={} virtualBonePosComponent={} autoIkLooksUnanimated={} autoIkDeltaSq={} autoFootDeltaSq={} resolvedPosePivot={} meshSampleOffY={} meshCurrentOffY={} meshDeltaY={} ikEnvTargetComponent={} visualTargetComponent={} visualTargetWorld={} applyOffset={}"
            val args = arrayOf<Any?>(
                frame, tick, id, legSide.name, ikGroup, footInfo.isGrounded, baseSource,
                baseTargetComponent, horizontalReferenceComponent, verticalOnlyTarget,
                "%.6f".format(baseWorldY),
                "%.6f".format(footInfo.targetWorldPosition.y + meshDeltaY),
                "%.6f".format(footInfo.offsetY), "%.6f".format(offsetY),
                footTargetSource.name.lowercase(Locale.ROOT),
                virtualTargetOffsetLocalParam,
                resolvedIkTargetBoneName, ikBonePosComponent, footBonePosComponent,
                virtualBonePosComponent,
                autoIkLooksUnanimated,
                autoIkDeltaSq?.let { "%.6f".format(it) },
                autoFootDeltaSq?.let { "%.6f".format(it) },
                resolvedPosePivot,
                "%.6f".format(ikEnv.meshOffsetYAtSample.toDouble()),
                "%.6f".format(context.animController.meshTranslationOffset.y),
                "%.6f".format(meshDeltaY),
                footInfo.targetComponentPosition,
                footInfo.visualTargetComponentPosition,
                footInfo.visualTargetWorldPosition,
                targetSelection.applyOffset
            )
            if (shouldDebugTraceLog()) {
                logger.debug(message, *args)
            } else {
                logger.info(message, *args)
            }
        }
        return ResolvedFootTarget(
            baseTargetComponent = baseTargetComponent,
            horizontalReferenceComponent = horizontalReferenceComponent,
            offsetY = offsetY,
            applyOffset = targetSelection.applyOffset,
            isGrounded = footInfo.isGrounded,
            isSwing = alphaSwing
        )
    }

    /**
     * Uses the same explicit-target rule as resolveTargetPosition, so onEvaluate can run without
     * an IK environment.
     */
    private fun hasExplicitTargetPosition(context: GraphContext): Boolean {
        val rawTargetPos = getAnyParam("targetPosition", "target_position", context) ?: return false
        val parsedTargetPos = parseVec3(rawTargetPos) ?: return false
        val isZeroVector = parsedTargetPos.lengthSqr() < 1e-10
        val useExplicitTarget = getBoolParam("useExplicitTarget", "use_explicit_target", false, context)
        return !isZeroVector || useExplicitTarget
    }

    private fun hasForcedFootControl(context: GraphContext): Boolean {
        return resolveForcedFootLockAlpha(context) != null || resolveForcedFootLockWorldTarget(context) != null
    }

    /**
     * 若调试覆盖处于活跃状态，用调试位置替换解析结果。
     * 仅支持 Gizmo 覆盖（getIKDebugOverride）。极向量调试由 applyPoleDebugOverrideIfNeeded 独立处理。
     */
    private fun applyDebugOverrideIfNeeded(
        resolvedTarget: Vec3?, context: GraphContext,
        inputPose: PoseData, model: OModel
    ): Vec3? {
        var result = resolvedTarget
        // The override is keyed by node id and used as a component-space position. The pose and
        // model arguments are not consulted.
        val overrideTarget = context.animController.getIKDebugOverride(id)
        if (overrideTarget != null) {
            if (shouldDebugTraceLog()) {
                logger.debug(
                    "LegIKNode '{}' debug override active: componentOverride={}",
                    id,
                    overrideTarget
                )
            }
            result = overrideTarget
        }
        return result
    }

    /**
     * 极向量调试覆盖。与 applyDebugOverrideIfNeeded 完全独立：
     * - 使用 getIKPoleTargetDebugOverride
     * - Gizmo 覆盖优先于解析值：不检查 hasExplicitTargetPosition
     * - 覆盖值未变化时保持上次缓存的局部空间覆盖值
     * - 无覆盖时透传解析值
     */
    private fun applyPoleDebugOverrideIfNeeded(
        resolvedPoleTarget: Vec3f?, context: GraphContext,
        poseForSpace: PoseData, referenceBone: String?
    ): Vec3f? {
        val resolved = resolvedPoleTarget?.let { Vec3(it.x.toDouble(), it.y.toDouble(), it.z.toDouble()) }
        val overrideTarget = context.animController.getIKPoleTargetDebugOverride(id)

        val modelInstance = context.modelController.model
        val model = modelInstance?.origin
        val canUsePoseForSpace = referenceBone != null && model != null &&
            (poseForSpace.space == PoseSpace.COMPONENT || hasCompleteParentChainInPose(poseForSpace, model, referenceBone))

        var targetForProcessing: Vec3? = null

        // A moved gizmo is stored in reference-bone space, and the stored value is mapped back to
        // component space every frame, so the pole follows the bone while the gizmo stays still.
        if (overrideTarget != null && referenceBone != null && modelInstance != null) {
            val delta = lastPoleOverrideComponent?.distanceToSqr(overrideTarget) ?: Double.MAX_VALUE
            if (delta > 1e-8) {
                val newLocal = if (canUsePoseForSpace) {
                    SpaceConversion.componentToBoneSpace(overrideTarget, referenceBone, poseForSpace, model!!)
                } else {
                    if (shouldDebugTraceLog()) {
                        logger.debug("LegIKNode '{}' pole debug override: using model pose for bone-space conversion (bone={})", id, referenceBone)
                    }
                    componentToBoneSpaceUsingModelPose(overrideTarget, modelInstance, referenceBone)
                }
                poleOverrideLocal = newLocal
                lastPoleOverrideComponent = overrideTarget
            }
            val localOverride = poleOverrideLocal
            val componentOverride = if (localOverride != null) {
                if (canUsePoseForSpace) {
                    SpaceConversion.positionToComponentSpace(localOverride, SpaceConversion.IkVectorSpace.BONE, context.animatable, poseForSpace, model!!, referenceBone)
                } else {
                    boneSpaceToComponentUsingModelPose(localOverride, modelInstance, referenceBone)
                }
            } else null
            targetForProcessing = componentOverride ?: overrideTarget
        } else if (overrideTarget != null) {
            targetForProcessing = overrideTarget
        } else if (resolved != null) {
            targetForProcessing = resolved
        }

        val componentVec = targetForProcessing
        // Reads the influence stored by the current onEvaluate, which is set before the solve
        // calls this.
        val shouldUpdateGizmo = overrideTarget != null || lastEffectiveInfluence >= 0.05f

        if (componentVec != null && shouldUpdateGizmo) {
            val isClient = context.animatable.animLevel?.isClientSide == true
            if (isClient) {
                try {
                    IKDebugHelper.updatePoleGizmo(id, componentVec, context.animatable)
                } catch (e: NoClassDefFoundError) {}
            }
        }

        return componentVec?.let {
            // Keep pole target in component space.
            Vec3f(
                it.x.toFloat(),
                it.y.toFloat(),
                it.z.toFloat()
            )
        }
    }

    /**
     * Component poses only need the bone itself. Local poses need every ancestor present, because
     * bone-space conversion composes them.
     */
    private fun hasCompleteParentChainInPose(pose: PoseData, model: OModel, boneName: String): Boolean {
        if (pose.getBoneTransform(boneName) == null) return false
        if (pose.space == PoseSpace.COMPONENT) return true
        var current: OBone? = model.getBone(boneName)?.parent
        while (current != null) {
            if (pose.getBoneTransform(current.name) == null) return false
            current = current.parent
        }
        return true
    }

    /**
     * Inverts the bone's current model-pose space matrix and subtracts the bind pivot, so the
     * result is relative to the pivot. boneSpaceToComponentUsingModelPose adds the pivot back. A
     * missing bone or pose returns the input unchanged.
     */
    private fun componentToBoneSpaceUsingModelPose(
        componentPos: Vec3,
        model: ModelInstance,
        boneName: String
    ): Vec3 {
        val bone = model.origin.getBone(boneName) ?: return componentPos
        val pose = model.pose.bonePoses[boneName] ?: return componentPos
        val boneLocalToComponent = pose.getSpaceBoneMatrix()
        val componentToBoneLocal = Matrix4f(boneLocalToComponent).invert()

        val componentVec = Vector3f(componentPos.x.toFloat(), componentPos.y.toFloat(), componentPos.z.toFloat())
        val boneLocalVec = Vector3f()
        componentToBoneLocal.transformPosition(componentVec, boneLocalVec)

        return Vec3(
            (boneLocalVec.x - bone.pivot.x).toDouble(),
            (boneLocalVec.y - bone.pivot.y).toDouble(),
            (boneLocalVec.z - bone.pivot.z).toDouble()
        )
    }

    private fun boneSpaceToComponentUsingModelPose(
        boneLocalPos: Vec3,
        model: ModelInstance,
        boneName: String
    ): Vec3 {
        val bone = model.origin.getBone(boneName) ?: return boneLocalPos
        val pose = model.pose.bonePoses[boneName] ?: return boneLocalPos
        val boneLocalToComponent = pose.getSpaceBoneMatrix()

        val boneLocalVec = Vector3f(
            (boneLocalPos.x + bone.pivot.x).toFloat(),
            (boneLocalPos.y + bone.pivot.y).toFloat(),
            (boneLocalPos.z + bone.pivot.z).toFloat()
        )
        val componentVec = Vector3f()
        boneLocalToComponent.transformPosition(boneLocalVec, componentVec)
        return Vec3(componentVec.x.toDouble(), componentVec.y.toDouble(), componentVec.z.toDouble())
    }

    /**
     * Adds a springed vertical offset to the base target. The raw offset is first capped so the
     * foot stays at least min_pelvis_to_foot_distance below the pelvis: pelvis Y 0.9, minimum 0.1
     * and base Y 0.2 cap the offset at 0.6. The cap only limits upward offsets, and a teleport
     * resets the spring and uses the capped value directly.
     */
    private fun applyFootOffset(
        context: GraphContext,
        baseTargetComponent: Vec3,
        targetOffsetY: Float,
        traceThisFrame: Boolean
    ): Vec3 {
        val rawOffsetY = targetOffsetY
        var clampedOffsetY = targetOffsetY
        val pelvisBoneName = getStringParam("pelvisBone", "pelvis_bone", "waist", context)
        val minPelvisToFootDistance = getFloatParam("minPelvisToFootDistance", "min_pelvis_to_foot_distance", 0.1f, context)
        val pelvisYComponent = resolvePelvisComponentY(context, pelvisBoneName)

        var maxAllowedOffsetY: Float? = null
        var pelvisClampApplied = false
        if (pelvisYComponent != null) {
            val maxAllowed = pelvisYComponent - minPelvisToFootDistance - baseTargetComponent.y.toFloat()
            maxAllowedOffsetY = maxAllowed
            if (clampedOffsetY > maxAllowed) {
                clampedOffsetY = maxAllowed
                pelvisClampApplied = true
            }
        }

        // Spring frequency in Hz (default 15), damping ratio (1 is critical), and how much of the
        // target's own motion is followed, in 0..1.
        val frequency = getFloatParam("footOffsetInterpFrequency", "foot_offset_interp_frequency", 15f, context)
        val dampingRatio = getFloatParam("footOffsetInterpDampingRatio", "foot_offset_interp_damping_ratio", 1f, context)
        val targetVelocityAmount = getFloatParam(
            "footOffsetInterpTargetVelocityAmount",
            "foot_offset_interp_target_velocity_amount",
            1f,
            context
        ).coerceIn(0f, 1f)
        val dt = context.deltaTime
        val targetOffsetClamped = clampedOffsetY

        currentFootOffsetY = if (context.isTeleporting) {
            footOffsetSpring.reset()
            targetOffsetClamped
        } else {
            springDamperFloat(
                footOffsetSpring,
                currentFootOffsetY,
                targetOffsetClamped,
                dt,
                frequency,
                dampingRatio,
                targetVelocityAmount
            )
        }

        if (shouldTraceLog(traceThisFrame)) {
            val frameIndex = context.animController.ikSamplingDebugFrameIndex
            val sampleTick = context.animController.ikSamplingDebugLastGameTime ?: -1L
            val msg = "[IK Trace] frame={} tick={} node={} leg={} rawOffsetY={} clampedOffsetY={} springOffsetY={} pelvisY={} maxOffset={} baseTargetY={} clampApplied={}"
            val msgArgs = arrayOf<Any?>(
                frameIndex,
                sampleTick,
                id,
                legSide.name,
                "%.6f".format(rawOffsetY),
                "%.6f".format(clampedOffsetY),
                "%.6f".format(currentFootOffsetY),
                pelvisYComponent?.let { "%.6f".format(it) },
                maxAllowedOffsetY?.let { "%.6f".format(it) },
                "%.6f".format(baseTargetComponent.y),
                pelvisClampApplied
            )
            if (shouldDebugTraceLog()) {
                logger.debug(msg, *msgArgs)
            } else {
                logger.info(msg, *msgArgs)
            }
        }

        return Vec3(
            baseTargetComponent.x,
            baseTargetComponent.y + currentFootOffsetY.toDouble(),
            baseTargetComponent.z
        )
    }

    /**
     * 取骨盆（或候选骨骼 pelvis/waist/hip/hips 中第一个存在的）枢轴在组件空间中的 Y。
     */
    private fun resolvePelvisComponentY(context: GraphContext, pelvisBoneName: String): Float? {
        val model = context.modelController.model ?: return null
        // The configured name comes first and duplicates are removed. Bones are looked up in the
        // model's current pose, not in the graph input pose.
        val pelvisDyn = listOf(pelvisBoneName, "pelvis", "waist", "hip", "hips")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        val bp = pelvisDyn.firstNotNullOfOrNull { name ->
            model.pose.bonePoses[name]
        } ?: return null
        // The world pivot from the model pose is converted back into component space.
        val dynWorld = bp.getWorldBonePivotInternal(Vec3.ZERO)
        val dynOnAnimatable = SpaceConversion.positionToComponentSpace(
            Vec3(dynWorld.x.toDouble(), dynWorld.y.toDouble(), dynWorld.z.toDouble()),
            SpaceConversion.IkVectorSpace.WORLD,
            context.animatable,
        )
        return dynOnAnimatable.y.toFloat()
    }

    /**
     * 隐式步进的弹簧阻尼，使 current 平滑趋向 target，并按 targetVelocityAmount 跟随目标速度。
     */
    private fun springDamperFloat(
        state: SpringFloatState,
        current: Float,
        target: Float,
        dt: Float,
        frequency: Float,
        dampingRatio: Float,
        targetVelocityAmount: Float,
    ): Float {
        // A zero or negative dt keeps the current value. The first call after a reset snaps to the
        // target, and a frequency at or below 1e-6 also snaps.
        if (dt <= 1e-6f) {
            return current
        }
        if (!state.valid) {
            state.velocity = 0f
            state.previousTarget = target
            state.valid = true
            return target
        }
        if (frequency <= 1e-6f) {
            state.previousTarget = target
            return target
        }
        // Implicit step of a damped spring on x = current - target with relative velocity; the
        // determinant of the 2x2 system is f + dt²ω². For example, current 0, target 0.1, velocity
        // 0, dt 1/60, 15 Hz, damping 1 and an unchanged target give ω ≈ 94.2, f ≈ 4.14 and dt²ω² ≈
        // 2.47. The new value is then 0.1 - 0.414/6.61 ≈ 0.037.
        val targetVelocity = (target - state.previousTarget) * targetVelocityAmount / dt
        val omega = 6.2831855f * frequency
        val f = 1.0f + 2.0f * dt * dampingRatio * omega
        val omegaSq = omega * omega
        val dtOmegaSq = dt * omegaSq
        val dt2OmegaSq = dt * dtOmegaSq
        val invDet = 1.0f / (f + dt2OmegaSq)

        val distanceTillGoal = current - target
        val dVel = state.velocity - targetVelocity
        val newDist = (f * distanceTillGoal + dt * dVel) * invDet
        val newVel = (dVel - dtOmegaSq * distanceTillGoal) * invDet

        val newValue = newDist + target
        state.velocity = newVel + targetVelocity
        state.previousTarget = target
        return newValue
    }

    /**
     * Accepts Vec3 and JOML vectors, lists of at least three numbers (extra entries ignored), or
     * maps with x/y/z keys in either case. Anything else, including a list holding a non-number,
     * gives null.
     */
    private fun parseVec3(raw: Any?): Vec3? {
        return when (raw) {
            is Vec3 -> raw
            is Vector3f -> Vec3(raw.x.toDouble(), raw.y.toDouble(), raw.z.toDouble())
            is Vector3d -> Vec3(raw.x, raw.y, raw.z)
            is List<*> -> {
                if (raw.size < 3) return null
                val x = (raw[0] as? Number)?.toDouble() ?: return null
                val y = (raw[1] as? Number)?.toDouble() ?: return null
                val z = (raw[2] as? Number)?.toDouble() ?: return null
                Vec3(x, y, z)
            }
            is Map<*, *> -> {
                val x = (raw["x"] as? Number)?.toDouble() ?: (raw["X"] as? Number)?.toDouble()
                val y = (raw["y"] as? Number)?.toDouble() ?: (raw["Y"] as? Number)?.toDouble()
                val z = (raw["z"] as? Number)?.toDouble() ?: (raw["Z"] as? Number)?.toDouble()
                if (x == null || y == null || z == null) null else Vec3(x, y, z)
            }
            else -> null
        }
    }

    /**
     * List entries are stringified and blanks dropped. A string is split on commas and trimmed, so
     * "thigh, shin ,foot" gives three bones.
     */
    private fun parseChainParameter(context: GraphContext): List<String> {
        val rawChain = getParameter("chain", context)
        return when (rawChain) {
            is List<*> -> rawChain.mapNotNull { it?.toString()?.takeIf(String::isNotBlank) }
            is String -> rawChain.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            else -> emptyList()
        }
    }

    /**
     * A declared influence parameter bound to $anim.<curve> reads that curve from the pose, then
     * from the context curves, defaulting to 0; a plain value defaults to 1. Without the parameter
     * the per-side spark_foot_ik curve is read, defaulting to 1. Every result is clamped to 0..1.
     */
    private fun resolveInfluence(context: GraphContext, inputPose: PoseData): Float {
        val key = pickParamKey("influence", "influence")
        if (key != null) {
            val curveName = resolveAnimCurveBindingName(key)
            if (curveName != null) {
                val v = readCurveFromPose(inputPose, curveName) ?: context.curves[curveName] ?: 0.0f
                return v.coerceIn(0.0f, 1.0f)
            }
            return getFloatParameter(key, 1.0f, context).coerceIn(0.0f, 1.0f)
        }
        val curve = when (legSide) {
            LegSide.LEFT -> "spark_foot_ik_left"
            LegSide.RIGHT -> "spark_foot_ik_right"
        }
        val inCurve = readCurveFromPose(inputPose, curve) ?: context.curves[curve] ?: 1.0f
        return inCurve.coerceIn(0.0f, 1.0f)
    }

    /**
     * Foot lock 命令有效 Alpha（大于阈值）时忽略图参数，直接钉脚；否则读取图参数 `spark_force_foot_lock_*`。
     */
    private fun resolveForcedFootLockAlpha(context: GraphContext): Float? {
        val scoped = resolveScopedLegIkTypedFootLock(context)
        scoped?.alpha?.let { alpha ->
            if (alpha.isFinite() && alpha > 1e-3f) {
                return alpha.coerceIn(0f, 1f)
            }
        }
        val forcedKey = when (legSide) {
            LegSide.LEFT -> "spark_force_foot_lock_left"
            LegSide.RIGHT -> "spark_force_foot_lock_right"
        }
        // The graph value may be a number or a numeric string. Values at or below 0.001, or
        // non-finite ones, mean no forced lock; "0.5" gives 0.5 and "2" gives 1.
        val raw = context.getGraphParameter(forcedKey)
        val v = when (raw) {
            is Number -> raw.toFloat()
            is String -> raw.toFloatOrNull()
            else -> null
        }
        if (v != null && v.isFinite() && v > 1e-3f) {
            return v.coerceIn(0f, 1f)
        }
        return null
    }

    /**
     * Foot lock 强制世界锁定点。
     * 约定键：spark_force_foot_lock_world_target_left/right（value: Vec3/[x,y,z]/{x,y,z}）
     */
    private fun resolveForcedFootLockWorldTarget(context: GraphContext): Vec3? {
        // The typed command's target comes first, then the per-side graph parameter. Non-finite
        // coordinates reject either source.
        val scoped = resolveScopedLegIkTypedFootLock(context)
        scoped?.target?.position?.let { p ->
            if (p.x.isFinite() && p.y.isFinite() && p.z.isFinite()) {
                return p
            }
        }
        val key = when (legSide) {
            LegSide.LEFT -> "spark_force_foot_lock_world_target_left"
            LegSide.RIGHT -> "spark_force_foot_lock_world_target_right"
        }
        val target = parseVec3(context.getGraphParameter(key))
        if (target != null && target.x.isFinite() && target.y.isFinite() && target.z.isFinite()) {
            return target
        }
        return null
    }

    private fun resolveScopedLegIkTypedFootLock(context: GraphContext): FootLockData? {
        val resolved = resolveLegIkTypedFootLock(
            context,
            effectorId,
            legSide.name.lowercase(),
        ) ?: return null
        // A command found under the effector id is always used. One found only through a different
        // key, such as the side name, must also not have its active flag set to false.
        if (!resolved.key.equals(effectorId, ignoreCase = true) &&
            !isTypedCommandKeyActive(context, "foot_lock", resolved.key)
        ) {
            return null
        }
        return resolved.payload
    }

    private fun isTypedCommandKeyActive(
        context: GraphContext,
        commandName: String,
        key: String,
    ): Boolean {
        // A missing or non-Boolean active parameter counts as active, as does any key that is not
        // blank.
        val k = key.trim().lowercase().takeIf { it.isNotBlank() } ?: return false
        return context.getGraphParameter("spark.command.$commandName.$k.active") as? Boolean ?: true
    }

    /**
     * A declared alpha parameter, a context curve or a pose curve for this side counts as a
     * signal, even when its value is zero.
     */
    private fun hasFootLockSignal(context: GraphContext, inputPose: PoseData): Boolean {
        if (pickParamKey("footLockingAlpha", "foot_locking_alpha") != null) return true
        val curve = when (legSide) {
            LegSide.LEFT -> "spark_foot_lock_left"
            LegSide.RIGHT -> "spark_foot_lock_right"
        }
        if (context.curves.containsKey(curve)) return true
        return readCurveFromPose(inputPose, curve) != null
    }

    /**
     * Same binding rules as resolveInfluence but defaulting to 0 everywhere, and a forced alpha
     * short-circuits the lookup.
     */
    private fun resolveFootLockAlpha(context: GraphContext, inputPose: PoseData): Float {
        resolveForcedFootLockAlpha(context)?.let { return it }
        val key = pickParamKey("footLockingAlpha", "foot_locking_alpha")
        if (key != null) {
            val curveName = resolveAnimCurveBindingName(key)
            if (curveName != null) {
                val v = readCurveFromPose(inputPose, curveName) ?: context.curves[curveName] ?: 0.0f
                return v.coerceIn(0.0f, 1.0f)
            }
            return getFloatParameter(key, 0.0f, context).coerceIn(0.0f, 1.0f)
        }
        val curve = when (legSide) {
            LegSide.LEFT -> "spark_foot_lock_left"
            LegSide.RIGHT -> "spark_foot_lock_right"
        }
        val inCurve = readCurveFromPose(inputPose, curve) ?: context.curves[curve] ?: 0.0f
        return inCurve.coerceIn(0.0f, 1.0f)
    }

    /**
     * 从默认参数中解析绑定的曲线名。
     * 支持以下“绑定值”字符串格式作为默认参数值：
     * - `$anim.<curveName>`
     * - `$anim_curve.<curveName>`
     */
    private fun resolveAnimCurveBindingName(paramKey: String): String? {
        // Only the definition's default value is inspected, and a non-string default gives null.
        // "$anim.foot_l" gives "foot_l", while "$anim." alone is blank and gives null.
        val defaultValue: Dynamic<*> = definition.defaultParams[paramKey] ?: return null
        val s = try {
            defaultValue.asString().result().orElse(null)
        } catch (e: Exception) {
            null
        } ?: return null
        val name = when {
            s.startsWith("\$anim.") -> s.removePrefix("\$anim.")
            s.startsWith("\$anim_curve.") -> s.removePrefix("\$anim_curve.")
            else -> null
        }?.takeIf { it.isNotBlank() } ?: return null
        return name
    }

    private fun readCurveFromPose(pose: PoseData, curveName: String): Float? {
        // 约定：curve 会被存放在虚拟骨骼变换 "_curve.<curveName>" 的 scale.x 中
        val boneName = "_curve.$curveName"
        val kf: KeyAnimData = pose.boneTransforms[boneName] ?: return null
        // Non-finite values count as missing, so callers fall through to context curves.
        val v = kf.scale.x.toFloat()
        return v.takeIf { it.isFinite() }
    }

    private fun resolveFootLockMode(context: GraphContext): FootLockMode {
        val raw = getStringParam("footLockMode", "foot_lock_mode", "curve", context)
        // Unknown values, including typos, fall back to CURVE.
        return when (raw.lowercase()) {
            "auto" -> FootLockMode.AUTO
            else -> FootLockMode.CURVE
        }
    }

    private fun resolveFootLockPhaseSource(context: GraphContext): FootLockPhaseSource {
        val raw = getStringParam("footLockPhaseSource", "foot_lock_phase_source", "anim_notify", context)
        // Several spellings select the grounded source, and anything else selects animation
        // notifies.
        return when (raw.lowercase()) {
            "ik_env_grounded", "ik_env", "ikenv_grounded", "grounded" -> FootLockPhaseSource.IK_ENV_GROUNDED
            else -> FootLockPhaseSource.ANIM_NOTIFY
        }
    }

    private fun resolveFootLockAlphaAuto(
        context: GraphContext,
        footBoneName: String,
        isGroundedFallback: Boolean,
        phaseSource: FootLockPhaseSource
    ): Float {
        // The lock signal is looked up by foot bone name in the controller's snapshot. Without
        // one, ANIM_NOTIFY falls back to the grounded flag.
        val animLocked = if (footBoneName.isNotBlank()) context.animController.ikLockSignalsSnapshot[footBoneName] else null
        val desired = when (phaseSource) {
            FootLockPhaseSource.ANIM_NOTIFY -> {
                animLocked ?: if (isGroundedFallback) 1f else 0f
            }
            FootLockPhaseSource.IK_ENV_GROUNDED -> {
                // 忽略 ik_lock_signals，仅按 grounded 判断
                if (isGroundedFallback) 1f else 0f
            }
        }.coerceIn(0f, 1f)
        return desired
    }

    private fun resolveFootLockingEnabled(context: GraphContext, lockAlpha: Float, mode: FootLockMode): Boolean {
        // A declared footLockingEnabled parameter decides outright, with false as its default
        // value.
        val key = pickParamKey("footLockingEnabled", "foot_locking_enabled")
        if (key != null) return getBooleanParameter(key, default = false, context)
        return when (mode) {
            // 未配置 footLockingEnabled 时：lock>0 即启用
            FootLockMode.CURVE -> lockAlpha > 0f
            // AUTO：未配置 footLockingEnabled 时默认启用
            FootLockMode.AUTO -> true
        }
    }

    /**
     * Steps by at most maxDelta and never overshoots: 0.2 toward 1 with step 0.3 gives 0.5, and
     * toward 0.4 gives 0.4. A step of zero or less keeps the current value.
     */
    private fun moveTowards(current: Float, target: Float, maxDelta: Float): Float {
        if (maxDelta <= 0f) return current
        val delta = target - current
        return if (abs(delta) <= maxDelta) target else current + kotlin.math.sign(delta) * maxDelta
    }

    /**
     * Snapshot for debug tooling, with vectors flattened to x/y/z maps.
     */
    override fun getDebugCustomData(): Map<String, Any?> {
        val chainDef = chainDefinition
        val chain = calikoChain
        return mapOf(
            "legSide" to legSide.name,
            "chainId" to (chainDef?.chainId ?: ""),
            "boneCount" to (chainDef?.bonePathNames?.size ?: 0),
            "isValid" to (chainDef?.isValid ?: false),
            "hasCalikoChain" to (chain != null),
            "footLockAmount" to footLockAmount,
            "isFootLocked" to (lockedFootWorldPos != null),
            "lockedFootWorldPos" to lockedFootWorldPos?.let { mapOf("x" to it.x, "y" to it.y, "z" to it.z) },
            "forcedFootHoldPlanarComponent" to forcedFootHoldPlanarLatch.component?.let {
                mapOf("x" to it.x, "y" to it.y, "z" to it.z)
            },
            "forcedFootWorldLockActive" to forcedFootWorldLockLatch.active,
            "forcedFootWorldLockPos" to forcedFootWorldLockLatch.worldPosition?.let {
                mapOf("x" to it.x, "y" to it.y, "z" to it.z)
            },
            "lastHorizontalReferenceComponent" to lastHorizontalReferenceComponent?.let {
                mapOf("x" to it.x, "y" to it.y, "z" to it.z)
            },
            "lastFinalTargetComponent" to lastFinalTargetComponent?.let {
                mapOf("x" to it.x, "y" to it.y, "z" to it.z)
            },
            "lastSolvedFootWorldPos" to lastSolvedFootWorldPos?.let {
                mapOf("x" to it.x, "y" to it.y, "z" to it.z)
            },
            "lastBodyYawDeg" to lastBodyYawDeg,
            "solveError" to lastSolveError,
            "solveMode" to lastSolveMode,
            "useTwoBone" to lastSolveUseTwoBone,
            "chainNumBones" to lastChainNumBones,
            "baseInfluence" to lastBaseInfluence,
            "runtimeInfluence" to lastRuntimeInfluence,
            "effectiveInfluence" to lastEffectiveInfluence
        )
    }

    /**
     * Serialises only the foot-lock state, with vectors as lists. restoreDebugState reads the same
     * keys. The spring, bend direction and pole caches are not included.
     */
    override fun saveDebugState(): Any {
        return mapOf(
            "lockedFootWorldPos" to lockedFootWorldPos?.let { listOf(it.x, it.y, it.z) },
            "lockedFootComponentPos" to lockedFootComponentPos?.let { listOf(it.x, it.y, it.z) },
            "footLockAmount" to footLockAmount,
            "forcedFootHoldPlanarComponent" to forcedFootHoldPlanarLatch.component?.let { listOf(it.x, it.y, it.z) },
            "forcedFootHoldPlanarActive" to forcedFootHoldPlanarLatch.active,
            "forcedFootWorldLockActive" to forcedFootWorldLockLatch.active,
            "forcedFootWorldLockPos" to forcedFootWorldLockLatch.worldPosition?.let { listOf(it.x, it.y, it.z) },
            "lastHorizontalReferenceComponent" to lastHorizontalReferenceComponent?.let { listOf(it.x, it.y, it.z) },
            "lastBodyYawDeg" to lastBodyYawDeg,
            "lastFinalTargetComponent" to lastFinalTargetComponent?.let { listOf(it.x, it.y, it.z) },
            "lastSolvedFootWorldPos" to lastSolvedFootWorldPos?.let { listOf(it.x, it.y, it.z) },
            "lastMovementBaseId" to lastMovementBaseId
        )
    }

    private enum class IkSolveMode {
        AUTO, TWO_BONE, FABRIK, CCDIK;

        companion object {
            // 接受多种写法的别名，未识别时回退为 AUTO
            fun fromString(raw: String): IkSolveMode = when (raw.trim().lowercase()) {
                "two_bone", "two-bone", "twobone", "2bone", "2_bone" -> TWO_BONE
                "fabrik" -> FABRIK
                "ccdik", "ccd_ik", "ccd" -> CCDIK
                else -> AUTO
            }
        }
    }

    /**
     * Result of selectBaseTarget. applyOffset tells resolveTargetPosition to add the springed
     * vertical offset, and source is a label for logs.
     */
    data class LegIkBaseTargetSelection(
        val baseTargetComponent: Vec3,
        val applyOffset: Boolean,
        val source: String
    )

    /**
     * Inverse of saveDebugState. Missing or malformed entries reset fields to null or zero, and a
     * latch is active only if its position was restored too.
     */
    override fun restoreDebugState(state: Any?) {
        val map = state as? Map<*, *> ?: return

        fun toVec3(list: List<*>): Vec3? {
            if (list.size < 3) return null
            // Non-number components become 0 rather than making the whole vector null.
            val x = (list[0] as? Number)?.toDouble() ?: 0.0
            val y = (list[1] as? Number)?.toDouble() ?: 0.0
            val z = (list[2] as? Number)?.toDouble() ?: 0.0
            return Vec3(x, y, z)
        }

        lockedFootWorldPos = (map["lockedFootWorldPos"] as? List<*>)?.let { toVec3(it) }
        lockedFootComponentPos = (map["lockedFootComponentPos"] as? List<*>)?.let { toVec3(it) }
        footLockAmount = (map["footLockAmount"] as? Number)?.toFloat() ?: 0f
        forcedFootHoldPlanarLatch.component = (map["forcedFootHoldPlanarComponent"] as? List<*>)?.let { toVec3(it) }
        forcedFootHoldPlanarLatch.active = (map["forcedFootHoldPlanarActive"] as? Boolean ?: false) &&
            forcedFootHoldPlanarLatch.component != null
        forcedFootWorldLockLatch.worldPosition = (map["forcedFootWorldLockPos"] as? List<*>)?.let { toVec3(it) }
        forcedFootWorldLockLatch.active = (map["forcedFootWorldLockActive"] as? Boolean ?: false) &&
            forcedFootWorldLockLatch.worldPosition != null
        lastHorizontalReferenceComponent = (map["lastHorizontalReferenceComponent"] as? List<*>)?.let { toVec3(it) }
        lastBodyYawDeg = (map["lastBodyYawDeg"] as? Number)?.toFloat() ?: 0f
        lastFinalTargetComponent = (map["lastFinalTargetComponent"] as? List<*>)?.let { toVec3(it) }
        lastSolvedFootWorldPos = (map["lastSolvedFootWorldPos"] as? List<*>)?.let { toVec3(it) }
        lastMovementBaseId = (map["lastMovementBaseId"] as? Number)?.toLong() ?: Long.MIN_VALUE
    }

    private fun onEvaluateToComponent(context: GraphContext, worldTarget: Vec3): Vec3 {
        return visibleWorldToComponent(context, worldTarget)
    }

    private fun applyFootLockingToComponent(context: GraphContext, worldPos: Vec3): Vec3 {
        return worldToComponent(context, worldPos)
    }

    private fun resolveBoneTransform(
        inputPose: PoseData,
        model: ModelInstance,
        cache: MutableMap<String, Matrix4f>,
        boneName: String?
    ): IKSpaceSolver.GlobalTransform? {
        // A blank bone name is treated as no bone, so optional parameters can be passed straight
        // through.
        if (boneName.isNullOrBlank()) return null
        return IKSpaceSolver.computeGlobalTransform(inputPose, boneName, model.origin, cache)
    }

    /**
     * Carries the chosen base target plus what later steps need: the horizontal reference for
     * vertical-only projection, the vertical offset and whether to apply it, and the grounded and
     * swing flags that gate locking and offset weighting.
     */
    private data class ResolvedFootTarget(
        val baseTargetComponent: Vec3,
        val horizontalReferenceComponent: Vec3,
        val offsetY: Float,
        val applyOffset: Boolean,
        val isGrounded: Boolean,
        val isSwing: Boolean,
    )

    /**
     * valid = false makes the next spring step snap to its target. previousTarget is used to
     * estimate the target's velocity.
     */
    private data class SpringFloatState(
        var velocity: Float = 0f,
        var previousTarget: Float = 0f,
        var valid: Boolean = false,
    ) {
        fun reset() {
            velocity = 0f
            previousTarget = 0f
            valid = false
        }
    }
}

/**
 * Default thigh pitch in degrees for the straight takeover pose. The next constant is the limit
 * applied to any requested thigh pitch in either direction.
 */
private const val STAIR_REAR_TAKEOVER_STRAIGHT_THIGH_PITCH_OFFSET_DEG = -13.0

private const val STAIR_REAR_TAKEOVER_STRAIGHT_MAX_THIGH_PITCH_OFFSET_DEG = 30.0

// 绕过姿态仍无法稳定贴合候选锚点时，需要回退到 IK 以优先保证“不穿模”。
private const val STAIR_REAR_STRAIGHT_BYPASS_MAX_ANCHOR_ERROR = 0.08

private const val STAIR_REAR_RECOVERY_MAX_REACH_RATIO = 0.90

/**
 * A recovery IK alpha must be strictly above this to count as active.
 */
const val STAIR_REAR_RECOVERY_IK_MIN_ACTIVE_ALPHA: Float = 0.05f

fun transformWorldPositionToComponent(
    worldPos: Vec3,
    worldMatrix: Matrix4f
): Vec3 {
    // Inverts a copy of the matrix, so the caller's matrix is untouched. Positions pass through
    // float precision, so large world coordinates lose some detail.
    val inverse = Matrix4f(worldMatrix).invert()
    val v = Vector3f(worldPos.x.toFloat(), worldPos.y.toFloat(), worldPos.z.toFloat())
    inverse.transformPosition(v)
    return Vec3(v.x.toDouble(), v.y.toDouble(), v.z.toDouble())
}

fun transformComponentPositionToWorld(
    componentPos: Vec3,
    worldMatrix: Matrix4f
): Vec3 {
    // Transforms a float copy of the position in place and converts it back to doubles.
    val v = Vector3f(componentPos.x.toFloat(), componentPos.y.toFloat(), componentPos.z.toFloat())
    worldMatrix.transformPosition(v)
    return Vec3(v.x.toDouble(), v.y.toDouble(), v.z.toDouble())
}

internal fun resolveLegIkTypedFootLock(
    context: GraphContext,
    effectorId: String,
    fallbackSide: String
): LegIkTypedCommand<FootLockData>? {
    // Returns the payload together with the key it was found under. A payload of any other type
    // gives null.
    val typed = resolveLegIkTypedPayload(context, "foot_lock", effectorId, fallbackSide) ?: return null
    val payload = typed.payload as? FootLockData ?: return null
    return LegIkTypedCommand(payload, typed.key)
}

internal fun resolveLegIkTypedIkTarget(
    context: GraphContext,
    effectorId: String,
    fallbackSide: String
): IkTargetData? {
    val typed = resolveLegIkTypedPayload(context, "ik_target", effectorId, fallbackSide) ?: return null
    return typed.payload as? IkTargetData
}

/**
 * Looks for spark.command.<name>.<key>.payload for each candidate key first, then in the
 * spark.command.<name>.payloads map by exact key and then by trimmed key ignoring case. Candidates
 * are the effector id, then the side, in that order and without duplicates.
 */
private fun resolveLegIkTypedPayload(
    context: GraphContext,
    commandName: String,
    effectorId: String,
    fallbackSide: String
): LegIkTypedCommand<Any>? {
    val normalizedEffectorId = effectorId.trim().lowercase()
    val normalizedFallbackSide = fallbackSide.trim().lowercase()
    val candidateKeys = LinkedHashSet<String>()
    if (normalizedEffectorId.isNotBlank()) {
        candidateKeys.add(normalizedEffectorId)
    }
    if (normalizedFallbackSide.isNotBlank()) {
        candidateKeys.add(normalizedFallbackSide)
    }

    for (candidateKey in candidateKeys) {
        val contract = context.getGraphParameter("spark.command.$commandName.$candidateKey.payload")
        if (contract != null) {
            return LegIkTypedCommand(contract, candidateKey)
        }
    }

    val rawMap = (context.getGraphParameter("spark.command.$commandName.payloads") as? Map<*, *>) ?: return null
    for (candidateKey in candidateKeys) {
        val direct = rawMap[candidateKey]
        if (direct != null) {
            return LegIkTypedCommand(direct, candidateKey)
        }
        val caseInsensitiveEntry = rawMap.entries.firstOrNull { (key, _) ->
            key?.toString()?.trim()?.equals(candidateKey, ignoreCase = true) == true
        } ?: continue
        val caseInsensitiveKey = caseInsensitiveEntry.key
        // A null value under a matching key moves on to the next candidate.
        val caseInsensitiveValue = caseInsensitiveEntry.value ?: continue
        return LegIkTypedCommand(
            caseInsensitiveValue,
            caseInsensitiveKey?.toString()?.trim().orEmpty()
        )
    }

    return null
}

/**
 * 当 root->target 距离超出 reach 上限时，构建“水平方向保持不变”的候选点：
 *
 * - 水平分量（dx, dz）保持 requested 原值；
 * - 求剩余竖直可达范围 h = sqrt(R_max^2 - planarDist^2)；
 * - y 偏差 dy 被夹到 [-h, h] 内。
 *
 * 这样可以让朝侧向远处伸脚时的 target 朝向不被 reach clamp 人为“拧正”。
 *
 * Java 可直接使用：
 * `LegIKNodeKt.resolveForcedFootLockPlanarPreservingReachTarget(root, target, maxDistance)`
 *
 * @return
 * - 若 maxDistance 非有限或过小、坐标差非有限，或 planarDist > maxDistance，返回 null。
 * - 其它情况返回水平分量不变、y 被夹入可达范围的点。
 */
fun resolveForcedFootLockPlanarPreservingReachTarget(
    rootComponent: Vec3,
    requestedComponent: Vec3,
    maxDistance: Double
): Vec3? {
    if (!maxDistance.isFinite() || maxDistance <= 1e-6) return null

    val dx = requestedComponent.x - rootComponent.x
    val dz = requestedComponent.z - rootComponent.z
    if (!dx.isFinite() || !dz.isFinite()) return null

    val planarDistSq = dx * dx + dz * dz
    val maxHorizontalSq = maxDistance * maxDistance
    if (planarDistSq > maxHorizontalSq) return null

    val dy = requestedComponent.y - rootComponent.y
    if (!dy.isFinite()) return null

    // 剩余的竖直可达范围用于约束 y 偏差。
    val remainingYSq = maxHorizontalSq - planarDistSq
    // Example: root at the origin, request (0.6, -1.0, 0.0), maximum 0.9. The planar distance is
    // 0.6, the remaining height sqrt(0.81 - 0.36) ≈ 0.671, so y is clamped to -0.671, giving (0.6,
    // -0.671, 0).
    val yOffset = dy.coerceIn(-kotlin.math.sqrt(remainingYSq.coerceAtLeast(0.0)), kotlin.math.sqrt(remainingYSq.coerceAtLeast(0.0)))
    return Vec3(
        requestedComponent.x,
        rootComponent.y + yOffset,
        requestedComponent.z
    )
}

fun resolveForcedFootLockReachGuardMaxDistance(
    chainLength: Double,
    reachRatio: Float,
    reachSlack: Float
): Double {
    // Example: chain 0.9, ratio 0.985, slack 0.03. The slack cap is min(0.05, 0.045) = 0.045,
    // which leaves 0.03, so the maximum is 0.8865 + 0.03 = 0.9165. A non-finite ratio uses 0.985,
    // and the result is never below 1e-4.
    if (!chainLength.isFinite() || chainLength < 1e-5) return 0.0
    val safeRatio = if (reachRatio.isFinite()) {
        reachRatio.coerceIn(0.5f, 0.999f).toDouble()
    } else {
        0.985
    }
    var safeSlack = if (reachSlack.isFinite()) reachSlack.toDouble().coerceAtLeast(0.0) else 0.0
    // Slack 限制在链长 5% 且最多 0.05 units 的范围内。
    safeSlack = safeSlack.coerceAtMost(min(0.05, chainLength * 0.05))
    return (chainLength * safeRatio + safeSlack).coerceAtLeast(1e-4)
}

internal fun resolveForcedFootLockReachGuardTarget(
    rootComponent: Vec3,
    requestedComponent: Vec3,
    chainLength: Double,
    reachRatio: Float,
    reachSlack: Float,
    clampEnabled: Boolean = true
): ForcedFootLockReachGuardResult {
    // Passes the request through unclamped when the root is within 1e-5 of it, clamping is off, or
    // it lies within the maximum distance. Otherwise it prefers the planar-preserving point, and
    // when the horizontal offset alone exceeds the maximum it pulls straight toward the root.
    if (chainLength < 1e-5) {
        return ForcedFootLockReachGuardResult(
            targetComponent = requestedComponent,
            requestedComponent = requestedComponent,
            rootComponent = null,
            requestedDistance = 0.0,
            maxDistance = 0.0,
            reachSlack = 0.0,
            clamped = false
        )
    }
    val toTarget = requestedComponent.subtract(rootComponent)
    val requestedDistance = toTarget.length()
    val maxDistance = resolveForcedFootLockReachGuardMaxDistance(
        chainLength = chainLength,
        reachRatio = reachRatio,
        reachSlack = reachSlack
    )
    // Reports how much slack survived the cap, recomputed from the reachRatio argument as passed.
    val appliedSlack = (maxDistance - chainLength * reachRatio).coerceAtLeast(0.0)
    if (requestedDistance < 1e-5 || !clampEnabled || requestedDistance <= maxDistance) {
        return ForcedFootLockReachGuardResult(
            targetComponent = requestedComponent,
            requestedComponent = requestedComponent,
            rootComponent = rootComponent,
            requestedDistance = requestedDistance,
            maxDistance = maxDistance,
            reachSlack = appliedSlack,
            clamped = false
        )
    }
    val guardedTarget = resolveForcedFootLockPlanarPreservingReachTarget(
        rootComponent = rootComponent,
        requestedComponent = requestedComponent,
        maxDistance = maxDistance
    ) ?: rootComponent.add(toTarget.normalize().scale(maxDistance))
    return ForcedFootLockReachGuardResult(
        targetComponent = guardedTarget,
        requestedComponent = requestedComponent,
        rootComponent = rootComponent,
        requestedDistance = requestedDistance,
        maxDistance = maxDistance,
        reachSlack = appliedSlack,
        clamped = true
    )
}

/**
 * 把腿部两骨 IK 的权重合并语义收拢为单一入口：
 *
 * - 恢复目标未激活时：取 baseInfluence * runtimeInfluence 与强制锁 alpha 中的较大值；
 * - 恢复目标激活时：取强制锁 alpha 与恢复目标 alpha 中的较大值。
 *
 * Java 可直接使用：
 * `LegIKNodeKt.resolveLegIkEffectiveSolveInfluence(baseInfluence, runtimeInfluence, forcedLockAlpha, recoveryTargetActive, recoveryTargetAlpha)`
 */
fun resolveLegIkEffectiveSolveInfluence(
    baseInfluence: Float,
    runtimeInfluence: Float,
    forcedLockAlpha: Float?,
    recoveryTargetActive: Boolean = false,
    recoveryTargetAlpha: Float = if (recoveryTargetActive) 1.0f else 0.0f
): Float {
    val merged = (baseInfluence * runtimeInfluence)
        .takeIf { it.isFinite() }
        ?.coerceIn(0.0f, 1.0f)
        ?: 0.0f
    val lockInfluence = forcedLockAlpha
        ?.takeIf { it.isFinite() && it > 0.001f }
        ?.coerceIn(0.0f, 1.0f)
        ?: 0.0f
    // An active recovery with a non-finite alpha counts as full strength.
    val recoveryInfluence = if (recoveryTargetActive) {
        recoveryTargetAlpha
            .takeIf { it.isFinite() }
            ?.coerceIn(0.0f, 1.0f)
            ?: 1.0f
    } else {
        0.0f
    }
    // 恢复目标激活时不再叠乘 runtimeInfluence。
    return if (recoveryTargetActive) {
        maxOf(lockInfluence, recoveryInfluence)
    } else {
        maxOf(merged, lockInfluence)
    }
}

fun resolveStairRearRecoveryTargetActive(
    targetAvailable: Boolean,
    ikAlpha: Float,
    minActiveAlpha: Float = STAIR_REAR_RECOVERY_IK_MIN_ACTIVE_ALPHA
): Boolean {
    // Alpha must be strictly above the minimum: exactly 0.05 with the default minimum is inactive,
    // and NaN is always inactive.
    if (!targetAvailable) return false
    if (!ikAlpha.isFinite()) return false
    val safeAlpha = ikAlpha.coerceIn(0.0f, 1.0f)
    val safeMinActiveAlpha = if (minActiveAlpha.isFinite()) {
        minActiveAlpha.coerceIn(0.0f, 1.0f)
    } else {
        STAIR_REAR_RECOVERY_IK_MIN_ACTIVE_ALPHA
    }
    return safeAlpha > safeMinActiveAlpha
}

fun resolveStairRearRecoveryBlendedTarget(
    finalTarget: Vec3,
    recoveryTarget: Vec3,
    recoveryAlpha: Float
): Vec3 {
    // Linear interpolation with alpha clamped to 0..1. A non-finite alpha keeps the final target.
    val safeAlpha = if (recoveryAlpha.isFinite()) {
        recoveryAlpha.coerceIn(0.0f, 1.0f).toDouble()
    } else {
        0.0
    }
    return Vec3(
        finalTarget.x + (recoveryTarget.x - finalTarget.x) * safeAlpha,
        finalTarget.y + (recoveryTarget.y - finalTarget.y) * safeAlpha,
        finalTarget.z + (recoveryTarget.z - finalTarget.z) * safeAlpha
    )
}

fun resolveLegIkContinuousEulerRotation(
    referenceRotation: Vec3,
    solvedRotation: Vec3
): Vec3 {
    // Each axis is unwrapped on its own, so a matching pair of angles stays close in value without
    // any check that the combined rotation is the same.
    return Vec3(
        nearestEquivalentAngleRad(referenceRotation.x, solvedRotation.x),
        nearestEquivalentAngleRad(referenceRotation.y, solvedRotation.y),
        nearestEquivalentAngleRad(referenceRotation.z, solvedRotation.z)
    )
}

// 把 value 平移整数个 2π，使其最接近 reference。
private fun nearestEquivalentAngleRad(reference: Double, value: Double): Double {
    // Example: reference 0.1 and value 6.3 give wraps = rint(-6.2 / 6.283) = -1, so the result is
    // about 0.017.
    if (!reference.isFinite() || !value.isFinite()) return value
    val twoPi = Math.PI * 2.0
    if (twoPi <= 0.0) return value
    val wraps = Math.rint((reference - value) / twoPi)
    return value + wraps * twoPi
}

fun applyStairRearTakeoverStraightBoneRotations(
    inputPose: PoseData,
    chainBoneNames: List<String>,
    thighPitchOffsetDeg: Double = STAIR_REAR_TAKEOVER_STRAIGHT_THIGH_PITCH_OFFSET_DEG,
    postTiltPitchOffsetDeg: Double = 0.0
): PoseData {
    // Replaces the root rotation, instead of adding to it, with a pure pitch, and zeroes every
    // other chain bone's rotation, producing a straight leg. The thigh pitch is clamped to ±30
    // degrees, but the post-tilt is not. The same pose object comes back when nothing changes.
    if (chainBoneNames.size < 2) return inputPose

    val transforms = inputPose.boneTransforms.toMutableMap()
    var changed = false
    val safeThighPitchOffsetDeg = if (thighPitchOffsetDeg.isFinite()) {
        thighPitchOffsetDeg.coerceIn(
            -STAIR_REAR_TAKEOVER_STRAIGHT_MAX_THIGH_PITCH_OFFSET_DEG,
            STAIR_REAR_TAKEOVER_STRAIGHT_MAX_THIGH_PITCH_OFFSET_DEG
        )
    } else {
        0.0
    }
    val safePostTiltPitchOffsetDeg = if (postTiltPitchOffsetDeg.isFinite()) {
        postTiltPitchOffsetDeg
    } else {
        0.0
    }
    // 这里使用的是偏置叠加顺序下的“组合最终 pitch”拆分。
    // 最终生效的联合出口是：
    // finalRootPitch = preTiltPitch + postTiltPitch
    // 因此下面需要先写入 root 在 tilt 前的 pitch，才能避免二次叠加出双份角度。
    val preTiltPitchOffsetDeg = safeThighPitchOffsetDeg - safePostTiltPitchOffsetDeg

    // The root gets thigh pitch minus post-tilt: -13 with a post-tilt of 5 gives -18 degrees, so
    // adding the tilt later brings it back to -13.
    val rootBone = transforms[chainBoneNames.first()]
    if (rootBone != null) {
        val targetRootRotation = Vec3(
            Math.toRadians(preTiltPitchOffsetDeg),
            0.0,
            0.0
        )
        if (rootBone.rotation != targetRootRotation) {
            transforms[chainBoneNames.first()] = rootBone.copy(rotation = targetRootRotation)
            changed = true
        }
    }

    // Bones missing from the pose are skipped, so a partial pose still straightens the bones it
    // has.
    chainBoneNames.drop(1).forEach { boneName ->
        val bone = transforms[boneName] ?: return@forEach
        if (bone.rotation != Vec3.ZERO) {
            transforms[boneName] = bone.copy(rotation = Vec3.ZERO)
            changed = true
        }
    }
    return if (changed) inputPose.copy(boneTransforms = transforms) else inputPose
}

fun applyStairRearLegThighTilt(
    inputPose: PoseData,
    chainBoneNames: List<String>,
    thighPitchOffsetDeg: Double
): PoseData {
    // Adds, rather than replaces, a pitch clamped to ±30 degrees on the root's X rotation, and
    // leaves the other chain bones as they are.
    return applyStairLegThighTilt(
        inputPose = inputPose,
        chainBoneNames = chainBoneNames,
        thighPitchOffsetDeg = thighPitchOffsetDeg,
        maxAbsPitchOffsetDeg = STAIR_REAR_TAKEOVER_STRAIGHT_MAX_THIGH_PITCH_OFFSET_DEG
    )
}

private fun applyStairLegThighTilt(
    inputPose: PoseData,
    chainBoneNames: List<String>,
    thighPitchOffsetDeg: Double,
    maxAbsPitchOffsetDeg: Double
): PoseData {
    if (chainBoneNames.isEmpty()) return inputPose

    val transforms = inputPose.boneTransforms.toMutableMap()
    var changed = false
    // A negative or non-finite limit falls back to 30 degrees, and a non-finite pitch adds
    // nothing.
    val safeMaxAbsPitchOffsetDeg = if (maxAbsPitchOffsetDeg.isFinite() && maxAbsPitchOffsetDeg >= 0.0) {
        maxAbsPitchOffsetDeg
    } else {
        STAIR_REAR_TAKEOVER_STRAIGHT_MAX_THIGH_PITCH_OFFSET_DEG
    }
    val safeThighPitchOffsetDeg = if (thighPitchOffsetDeg.isFinite()) {
        thighPitchOffsetDeg.coerceIn(-safeMaxAbsPitchOffsetDeg, safeMaxAbsPitchOffsetDeg)
    } else {
        0.0
    }
    val safeThighPitchOffsetRad = Math.toRadians(safeThighPitchOffsetDeg)

    val rootBone = transforms[chainBoneNames.first()]
    if (rootBone != null) {
        val targetRootRotation = rootBone.rotation.add(
            safeThighPitchOffsetRad,
            0.0,
            0.0
        )
        if (rootBone.rotation != targetRootRotation) {
            transforms[chainBoneNames.first()] = rootBone.copy(rotation = targetRootRotation)
            changed = true
        }
    }
    return if (changed) inputPose.copy(boneTransforms = transforms) else inputPose
}

/**
 * 判断直腿 bypass 候选姿态是否应该回退到 IK。
 *
 * 目标 reach 被夹紧时总是回退；否则当锚点误差为有限值且超过阈值时回退，以优先保证反穿模。
 *
 * Java 可直接使用：
 * `LegIKNodeKt.shouldFallbackStairRearStraightBypassToIk(anchorError, targetReachClamped, maxAnchorError)`
 */
fun shouldFallbackStairRearStraightBypassToIk(
    anchorError: Double,
    targetReachClamped: Boolean,
    maxAnchorError: Double = STAIR_REAR_STRAIGHT_BYPASS_MAX_ANCHOR_ERROR
): Boolean {
    if (targetReachClamped) {
        return true
    }
    // A negative or non-finite threshold uses the 0.08 default.
    val safeMaxAnchorError = if (maxAnchorError.isFinite() && maxAnchorError >= 0.0) {
        maxAnchorError
    } else {
        STAIR_REAR_STRAIGHT_BYPASS_MAX_ANCHOR_ERROR
    }
    return anchorError.isFinite() && anchorError > safeMaxAnchorError
}
