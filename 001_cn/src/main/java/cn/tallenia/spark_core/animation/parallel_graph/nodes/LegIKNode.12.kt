package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.FootLockData
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.IKDebugSupport
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.util.math.SpaceConversion
import net.minecraft.world.phys.Vec3
import org.joml.Vector3d
import org.joml.Vector3f

open class LegIKNode : NodeInstance(), IKDebugSupport {

    private var legSide: LegSide = LegSide.LEFT
    private var effectorId: String = "left"

    enum class LegSide {
        LEFT, RIGHT;

        companion object {
            fun fromString(s: String): LegSide {
                // Only "right" or "r", in any case, select RIGHT; every other string, including
                // empty or unknown ones, selects LEFT.
                return when (s.lowercase()) {
                    "right", "r" -> RIGHT
                    else -> LEFT
                }
            }
        }
    }

    /**
     * 取骨盆（或候选骨骼 pelvis/waist/hip/hips 中第一个存在的）枢轴在组件空间中的 Y。
     */
    private fun resolvePelvisComponentY(context: GraphContext, pelvisBoneName: String): Float? {
        val model = context.modelController.model ?: return null
        // The configured bone name is tried first, then the fallback names; blank and duplicate
        // entries are dropped so each bone is looked up once.
        val pelvisDyn = listOf(pelvisBoneName, "pelvis", "waist", "hip", "hips")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        val bp = pelvisDyn.firstNotNullOfOrNull { name ->
            model.pose.bonePoses[name]
        } ?: return null
        // The pivot is taken in world space and then converted, so the returned Y is relative to
        // the animatable rather than absolute.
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
        // A zero or negative step leaves the value and the state untouched, so the target-velocity
        // division below never sees dt near zero.
        if (dt <= 1e-6f) {
            return current
        }
        // On first use the state snaps to the target with zero velocity, so the first frame never
        // springs in from an arbitrary starting value.
        if (!state.valid) {
            state.velocity = 0f
            state.previousTarget = target
            state.valid = true
            return target
        }
        // A non-positive frequency means no smoothing: snap to the target, but still record it so
        // that a later target-velocity estimate starts from a real value.
        if (frequency <= 1e-6f) {
            state.previousTarget = target
            return target
        }
        // Converts the target's per-step change into a velocity so the spring can lead a moving
        // target; an amount of 0 ignores target motion and 1 follows it fully.
        val targetVelocity = (target - state.previousTarget) * targetVelocityAmount / dt
        // Frequency is in Hz, so ω = 2π·f; for example 2 Hz gives ω ≈ 12.57 rad/s.
        val omega = 6.2831855f * frequency
        // Implicit (backward Euler) step: solving the 2x2 system with determinant f + dt²ω² keeps
        // the spring stable at any dt, unlike an explicit step, which can blow up for large dt·ω.
        val f = 1.0f + 2.0f * dt * dampingRatio * omega
        val omegaSq = omega * omega
        val dtOmegaSq = dt * omegaSq
        val dt2OmegaSq = dt * dtOmegaSq
        val invDet = 1.0f / (f + dt2OmegaSq)

        val distanceTillGoal = current - target
        val dVel = state.velocity - targetVelocity
        // Both new offset and new relative velocity are divided by the same determinant; with
        // dt=0.05, ω=12.57, ζ=1, f≈2.257, dt²ω²≈0.395, so invDet≈0.377.
        val newDist = (f * distanceTillGoal + dt * dVel) * invDet
        val newVel = (dVel - dtOmegaSq * newDist) * invDet

        val newValue = newDist + target
        state.velocity = newVel + targetVelocity
        state.previousTarget = target
        return newValue
    }

    private fun parseVec3(raw: Any?): Vec3? {
        return when (raw) {
            is Vec3 -> raw
            is Vector3f -> Vec3(raw.x.toDouble(), raw.y.toDouble(), raw.z.toDouble())
            is Vector3d -> Vec3(raw.x, raw.y, raw.z)
            is List<*> -> {
                // Lists need at least three numeric entries, and any extra entries are ignored.
                if (raw.size < 3) return null
                val x = (raw[0] as? Number)?.toDouble() ?: return null
                val y = (raw[1] as? Number)?.toDouble() ?: return null
                val z = (raw[2] as? Number)?.toDouble() ?: return null
                Vec3(x, y, z)
            }
            is Map<*, *> -> {
                // Lower-case keys are preferred; each axis falls back to its upper-case key
                // independently, and all three axes must be numbers.
                val x = (raw["x"] as? Number)?.toDouble() ?: (raw["X"] as? Number)?.toDouble()
                val y = (raw["y"] as? Number)?.toDouble() ?: (raw["Y"] as? Number)?.toDouble()
                val z = (raw["z"] as? Number)?.toDouble() ?: (raw["Z"] as? Number)?.toDouble()
                if (x == null || y == null || z == null) null else Vec3(x, y, z)
            }
            else -> null
        }
    }

    private fun parseChainParameter(context: GraphContext): List<String> {
        val rawChain = getParameter("chain", context)
        return when (rawChain) {
            is List<*> -> rawChain.mapNotNull { it?.toString()?.takeIf(String::isNotBlank) }
            is String -> rawChain.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            else -> emptyList()
        }
    }

    private fun resolveInfluence(context: GraphContext, inputPose: PoseData): Float {
        val key = pickParamKey("influence", "influence")
        if (key != null) {
            val curveName = resolveAnimCurveBindingName(key)
            if (curveName != null) {
                // A bound curve that is absent reads as 0, but the per-side default curve at 142
                // reads as 1, so unbound legs get full IK by default.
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
        val raw = context.getGraphParameter(forcedKey)
        val v = when (raw) {
            is Number -> raw.toFloat()
            is String -> raw.toFloatOrNull()
            else -> null
        }
        // Values at or below 1e-3, NaN and infinity are treated as no forced lock, and this
        // returns null so the caller falls back to normal foot-lock resolution.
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
        // A lock that resolves under another effector's key applies only while that command key is
        // active; a lock keyed by this effector always applies.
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
        val k = key.trim().lowercase().takeIf { it.isNotBlank() } ?: return false
        // A missing or non-Boolean active flag counts as active; only an explicit false disables
        // the key.
        return context.getGraphParameter("spark.command.$commandName.$k.active") as? Boolean ?: true
    }

    private fun hasFootLockSignal(context: GraphContext, inputPose: PoseData): Boolean {
        // Any configured alpha parameter counts as a signal even if its current value is 0; for
        // curves, only their presence counts.
        if (pickParamKey("footLockingAlpha", "foot_locking_alpha") != null) return true
        val curve = when (legSide) {
            LegSide.LEFT -> "spark_foot_lock_left"
            LegSide.RIGHT -> "spark_foot_lock_right"
        }
        if (context.curves.containsKey(curve)) return true
        return readCurveFromPose(inputPose, curve) != null
    }

    private fun resolveFootLockAlpha(context: GraphContext, inputPose: PoseData): Float {
        resolveForcedFootLockAlpha(context)?.let { return it }
        val key = pickParamKey("footLockingAlpha", "foot_locking_alpha")
        if (key != null) {
            val curveName = resolveAnimCurveBindingName(key)
            if (curveName != null) {
                // The pose curve takes precedence over the context curve; if neither exists the
                // alpha is 0, which means no lock.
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

}
