package cn.tallenia.spark_core.animation.parallel_graph.nodes

import au.edu.federation.caliko.FabrikChain3D
import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.ik.IKChainDefinition
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.IKDebugSupport
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import com.mojang.serialization.Dynamic
import net.minecraft.world.phys.Vec3
import kotlin.math.abs
import kotlin.ranges.coerceIn

open class LegIKNode : NodeInstance(), IKDebugSupport {

    private var chainDefinition: IKChainDefinition? = null
    private var calikoChain: FabrikChain3D? = null
    private var legSide: LegSide = LegSide.LEFT
    private var lockedFootWorldPos: Vec3? = null
    private var lockedFootComponentPos: Vec3? = null
    private var footLockAmount = 0f
    private val forcedFootHoldPlanarLatch = ForcedFootHoldPlanarLatch()
    private val forcedFootWorldLockLatch = ForcedFootWorldLockLatch()
    private var lastHorizontalReferenceComponent: Vec3? = null
    private var lastBodyYawDeg = 0f
    private var lastFinalTargetComponent: Vec3? = null
    private var lastSolvedFootWorldPos: Vec3? = null
    /**
     * Long.MIN_VALUE marks that no movement base has been recorded yet.
     */
    private var lastMovementBaseId = Long.MIN_VALUE
    private var lastSolveError = 0f
    private var lastSolveMode = "FABRIK"
    private var lastSolveUseTwoBone = false
    private var lastChainNumBones = 0
    private var lastEffectiveInfluence = 1f
    private var lastRuntimeInfluence = 1f
    private var lastBaseInfluence = 1f

    /**
     * 从默认参数中解析绑定的曲线名。
     * 支持以下“绑定值”字符串格式作为默认参数值：
     * - `$anim.<curveName>`
     * - `$anim_curve.<curveName>`
     */
    private fun resolveAnimCurveBindingName(paramKey: String): String? {
        // Only a default parameter holding a binding string can name a curve. Any other parameter
        // value yields null.
        val defaultValue: Dynamic<*> = getDefinition().defaultParams[paramKey] ?: return null
        val s = try {
            // A default value that is not a string, or whose conversion throws, is treated as
            // having no binding instead of failing the evaluation.
            defaultValue.asString().result().orElse(null)
        } catch (e: Exception) {
            null
        } ?: return null
        // "$anim." is checked first. It is not a prefix of "$anim_curve." because of the
        // underscore, so both forms resolve independently.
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
        val v = kf.scale.x.toFloat()
        // NaN or infinite curve values are dropped, so callers see the same result as a missing
        // curve.
        return v.takeIf { it.isFinite() }
    }

    private fun resolveFootLockMode(context: GraphContext): FootLockMode {
        val raw = getStringParam("footLockMode", "foot_lock_mode", "curve", context)
        // Any value other than "auto", in any case, including typos, falls back to CURVE.
        return when (raw.lowercase()) {
            "auto" -> FootLockMode.AUTO
            else -> FootLockMode.CURVE
        }
    }

    private fun resolveFootLockPhaseSource(context: GraphContext): FootLockPhaseSource {
        val raw = getStringParam("footLockPhaseSource", "foot_lock_phase_source", "anim_notify", context)
        // Several spellings select the grounded source. Any other value falls back to ANIM_NOTIFY.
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
        val animLocked = if (footBoneName.isNotBlank()) context.animController.ikLockSignalsSnapshot[footBoneName] else null
        val desired = when (phaseSource) {
            FootLockPhaseSource.ANIM_NOTIFY -> {
                // With no lock signal for this foot bone, grounded state decides: 1 when grounded,
                // 0 otherwise. A blank foot bone name always falls through to this path.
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
        val key = pickParamKey("footLockingEnabled", "foot_locking_enabled")
        // An explicitly configured footLockingEnabled always overrides the mode-based default
        // below, even when the lock strength is positive.
        if (key != null) return getBooleanParameter(key, defaultValue = false, context)
        return when (mode) {
            // 未配置 footLockingEnabled 时：lock>0 即启用
            FootLockMode.CURVE -> lockAlpha > 0f
            // AUTO：未配置 footLockingEnabled 时默认启用
            FootLockMode.AUTO -> true
        }
    }

    private fun moveTowards(current: Float, target: Float, maxDelta: Float): Float {
        // A non-positive step would move away from the target or stall through sign(delta) times
        // maxDelta, so the current value is returned instead.
        if (maxDelta <= 0f) return current
        val delta = target - current
        // Steps by at most maxDelta and lands exactly on target once within reach, so it never
        // overshoots. For example, current 0.2, target 1, maxDelta 0.3 gives 0.5. A zero or
        // negative maxDelta leaves the value unchanged.
        return if (abs(delta) <= maxDelta) target else current + kotlin.math.sign(delta) * maxDelta
    }

    override fun getDebugCustomData(): Map<String, Any?> {
        val chainDef = chainDefinition
        val chain = calikoChain
        // The chain definition and solver chain are read once into locals, so the map is built
        // from one consistent pair. Absent values map to empty or zero defaults, not null.
        return mapOf(
            "legSide" to legSide.name,
            "chainId" to (chainDef?.chainId ?: ""),
            "boneCount" to (chainDef?.bonePathNames?.size ?: 0),
            "isValid" to (chainDef?.isValid() ?: false),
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
     * Positions are stored as plain x, y, z lists, and absent positions as null, so the snapshot
     * holds no Vec3 instances.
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

    /**
     * 脚部锁定模式：
     * - curve：从 `$anim.<curveName>` 读取锁脚强度（0..1）
     * - auto：锁脚强度由脚部锁定期（`ik_lock_signals.<翻译后的footBoneName>`）决定
     */
    enum class FootLockMode { CURVE, AUTO }

    /**
     * ANIM_NOTIFY prefers per-bone animation lock signals. IK_ENV_GROUNDED ignores those signals
     * and uses only grounded state.
     */
    enum class FootLockPhaseSource { ANIM_NOTIFY, IK_ENV_GROUNDED }
}
