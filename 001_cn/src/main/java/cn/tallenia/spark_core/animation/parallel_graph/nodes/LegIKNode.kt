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

open class LegIKNode : NodeInstance(), IKDebugSupport {

    enum class LegSide {
        LEFT,
        RIGHT;

        companion object {
            fun fromString(s: String): LegSide {
                // Matching ignores case and accepts only "right" or "r"; every other string,
                // including an empty one, maps to LEFT.
                return if (s.lowercase(Locale.ROOT) == "right" || s.lowercase(Locale.ROOT) == "r") {
                    RIGHT
                } else LEFT
            }
        }
    }


    private var chainDefinition: IKChainDefinition? = null

    private var calikoChain: FabrikChain3D? = null

    private var legSide: LegSide = LegSide.LEFT
    private var effectorId: String = "left"

    // ===========================================
    // Foot lock
    // ===========================================
    private var lockedFootWorldPos: Vec3? = null
    private var lockedFootComponentPos: Vec3? = null
    private var footLockAmount: Float = 0f
    private val forcedFootHoldPlanarLatch = ForcedFootHoldPlanarLatch()
    private val forcedFootWorldLockLatch = ForcedFootWorldLockLatch()
    private var lastHorizontalReferenceComponent: Vec3? = null
    private var lastBodyYawDeg: Float = 0f
    private var lastFinalTargetComponent: Vec3? = null
    private var lastSolvedFootWorldPos: Vec3? = null
    /**
     * Long.MIN_VALUE marks that no movement base has been seen yet.
     */
    private var lastMovementBaseId: Long = Long.MIN_VALUE
    private var teleportGraceTime: Float = 0f

    // 大腿轴：用于保持“骨盆旋转”不改变大腿方向（只改 Y，不改 XZ）
    private var thighAxisComponent: Vec3? = null

    // [IK] Optional bone override for IK target transforms
    private var ikTargetBoneOverride: String? = null

    // [IK] Cached parameters for debugging
    private var lastBendDirComponent: Vec3f? = null
    private var lastSolveError: Float = 0f
    private var lastSolveMode: String = "FABRIK"
    private var lastSolveUseTwoBone: Boolean = false
    private var lastChainNumBones: Int = 0
    private var lastEffectiveInfluence: Float = 1f
    private var lastRuntimeInfluence: Float = 1f
    private var lastBaseInfluence: Float = 1f
    private var lastAutoIkBonePosComponent: Vec3? = null
    private var lastAutoFootBonePosComponent: Vec3? = null

    private var poleOverrideLocal: Vec3? = null
    private var lastPoleOverrideComponent: Vec3? = null
    private var cachedPoleMarkerLocal: Vec3? = null
    private var cachedPoleMarkerBone: String? = null
    private var cachedPoleMarkerRefBone: String? = null

    // Vertical footOffset spring
    private val footOffsetSpring = SpringFloatState()
    private var currentFootOffsetY: Float = 0f

    internal fun selectBaseTarget(
        footInfo: FootHitInfo,
        resolvedPosePivot: Vec3?,
        isSwing: Boolean,
        preferIkEnvTarget: Boolean,
    ): LegIkBaseTargetSelection {
        val visualTargetComponent = footInfo.visualTargetComponentPosition
        // A visual target wins only while swinging, or when it locks the planar position; in
        // stance without a lock, the pose or environment target below is used. A visual target
        // leaves the offset flag false.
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

        // Last resort is the environment hit position. The source label only records whether the
        // environment target was preferred; the position is the same either way.
        return LegIkBaseTargetSelection(
            footInfo.targetComponentPosition,
            true,
            if (preferIkEnvTarget) "IK_ENV_FALLBACK" else "IK_ENV",
        )
    }

    internal fun projectTargetToVerticalAxis(
        horizontalReferenceComponent: Vec3,
        targetComponent: Vec3,
    ): Vec3 {
        // A NaN or infinite horizontal reference leaves the target unchanged rather than spreading
        // a non-finite X or Z into the solve. Only X and Z come from the reference; Y always comes
        // from the target.
        if (!horizontalReferenceComponent.x.isFinite() || !horizontalReferenceComponent.z.isFinite()) {
            return targetComponent
        }
        return Vec3(horizontalReferenceComponent.x, targetComponent.y, horizontalReferenceComponent.z)
    }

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

    internal fun resolveHorizontalReferenceComponent(
        baseTargetComponent: Vec3,
        applyOffset: Boolean,
        resolvedPosePivot: Vec3?,
        fallbackComponent: Vec3,
    ): Vec3 {
        // When an offset is applied, the pose pivot (or the fallback when no pivot was resolved)
        // supplies the horizontal reference. Otherwise the base target itself serves as the
        // reference.
        if (applyOffset) {
            val pivot = resolvedPosePivot ?: fallbackComponent
            return pivot
        }
        return baseTargetComponent
    }

    private fun pickParamKey(primary: String, alias: String): String? {
        // The primary key wins over the alias only if it is declared in the node's defaultParams.
        // A name absent from both makes the getter return its default without reading the context.
        return when {
            definition.defaultParams.containsKey(primary) -> primary
            definition.defaultParams.containsKey(alias) -> alias
            else -> null
        }
    }

    private fun getStringParam(primary: String, alias: String, default: String?, context: GraphContext): String? {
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

    private fun getIntParam(primary: String, alias: String, default: Int, context: GraphContext): Int {
        val key = pickParamKey(primary, alias) ?: return default
        val value = getParameter(key, context)
        // A number is truncated toward zero by toInt, so 2.9 becomes 2. A boolean maps to 1 or 0,
        // and unparseable text falls back to the default.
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
        // Whitespace-only values become null, so an empty string behaves like an unset parameter.
        return getParameter(key, context)?.toString()?.trim()?.ifEmpty { null }
    }

    private fun resolveCurrentGameTick(context: GraphContext): Long? {
        val entity = context.animatable.animatable as? Entity
        val entityTime = entity?.level()?.gameTime
        // The entity's level game time is preferred; when the animatable is not an entity, the
        // controller's last IK sampling time is used instead, which may itself be null.
        if (entityTime != null) {
            return entityTime
        }
        return context.animController.getIkSamplingDebugLastGameTime()
    }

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
        // Joint limits only apply to chains with at least two bones; a single bone or empty chain
        // gets no limits.
        if (numBones <= 1) return emptyList()
        val raw = getAnyParam("ccdikJointAngleLimitsDeg", "ccdik_joint_angle_limits_deg", context) ?: return emptyList()
        // Every parsed value is clamped to 0..180 degrees, so a negative or oversized limit never
        // reaches the solver.
        val values = when (raw) {
            is Number -> listOf(raw.toFloat())
            is String -> {
                val text = raw.trim()
                if (text.isEmpty()) emptyList()
                else {
                    val cleaned = text.removePrefix("[").removeSuffix("]")
                    // Accepts "[30, 45 60]" style text: brackets are stripped, and commas, spaces,
                    // tabs and newlines all separate values. Tokens that fail to parse are
                    // dropped, not turned into zero.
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

        // Length rules, for numBones = 3: [a,b,c] is used as-is; [a,b] becomes [180,a,b] with the
        // first entry uncapped; [a] becomes [180,a,a]. A list longer than the chain is truncated,
        // and any other shorter length is returned unpadded, so callers must tolerate a list
        // shorter than numBones.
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

    private fun inferLegSideFromChainBones(chainBones: List<String>): LegSide? {
        if (chainBones.isEmpty()) return null
        // Bone names are joined with '|' and lowercased before matching. If both "left" and
        // "right" appear, or neither does, the side is ambiguous and null is returned, so the
        // caller keeps its own default.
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
        // A constraint found by chain name takes precedence over the model-namespace resource
        // ik_constraints/{chainId}. With no model and no named constraint, there is no target
        // bone.
        val constraint = OIKConstraint.findByName(chainId) ?: model?.let { loadedModel ->
            val baseLoc = loadedModel.index.location
            val constraintLoc = ResourceLocation.fromNamespaceAndPath(
                baseLoc.namespace,
                "ik_constraints/$chainId"
            )
            OIKConstraint.get(constraintLoc)
        } ?: return null
        // An explicit targetBone that is blank after trimming counts as absent, and the
        // constraint's own derived target bone is used instead.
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
         * Tracing turns on if either the environment variable equals "true" in any case, or the
         * JVM system property is set. It is read once when the class loads.
         */
        private val TRACE_LOGGING_ENABLED: Boolean = System.getenv("SPARK_LEG_IK_TRACE_LOGS")
            ?.equals("true", ignoreCase = true) ?: false
            || java.lang.Boolean.getBoolean("spark.legIk.traceLogs")

        private fun shouldDebugTraceLog(): Boolean = TRACE_LOGGING_ENABLED && logger.isDebugEnabled
        /**
         * Explicit per-frame tracing bypasses the debug log level; the global switch also requires
         * the logger to be at debug level.
         */
        private fun shouldTraceLog(traceThisFrame: Boolean): Boolean = traceThisFrame || shouldDebugTraceLog()
    }
}
