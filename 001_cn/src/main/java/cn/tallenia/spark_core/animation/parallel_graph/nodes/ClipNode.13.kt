package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionSampling
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.debug.SparkRuntimeDiagnostics
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import org.slf4j.LoggerFactory

/**
 * Clip 节点。
 */
class ClipNode: NodeInstance() {
    private companion object {
        private val logger = LoggerFactory.getLogger(ClipNode::class.java)
    }

    // ====== 内部状态 ======

    private var animInstance: AnimInstance? = null

    /** 上一 tick 的动画时间。 */
    private var prevAnimTime = 0f

    /** 是否已经记录过首次有效采样时间。 */
    private var hasInitializedTime = false

    /** warn-once：缺失 root 骨骼的警告只输出一次。 */
    private var hasWarnedMissingRootBone = false

    // ====== 从 Definition 读取的参数缓存 ======

    private var animationName = ""
    private var sourceModelIndex: ModelIndex? = null
    private var playSpeed = 1f
    private var playbackMode = ClipPlaybackMode.LOOP
    private var syncGroupName: String? = null
    private var syncMethod = AnimInstance.SyncMethod.DO_NOT_SYNC
    private var syncRole = AnimInstance.SyncRole.CAN_BE_LEADER
    private var clipTag: String? = null
    private var fixedSampleActive = false
    private var lastFixedSampleTime: Float? = null
    private var lastFixedSamplePhase: Float? = null
    private var useExplicitFrame = false
    private var explicitFrame = 0
    private var explicitFrameRate = 30f
    private var teleportToExplicitTime = true
    private var fixedSampleReinitializationBehavior = FixedSampleReinitializationBehavior.EXPLICIT_TIME
    private var fixedSampleStartPosition = 0f
    private var fixedSampleAdvancesTime = false
    private var transitionMode = AnimInstance.TransitionMode.CROSS_FADE
    private var requestTransitionMode = AnimInstance.TransitionMode.CROSS_FADE
    private var inTransitionTime = 0.15f
    private var outTransitionTime = 0.15f
    private var inertialInterruptEnabled = false
    private var lastRootMotionBoneName: String? = null
    private var lastRootMotionPoseContainsRoot: Boolean? = null
    private var lastRootMotionPreviousTime: Float? = null
    private var lastRootMotionStartPosition: Vec3? = null
    private var lastRootMotionEndPosition: Vec3? = null
    private var lastRootMotionDelta: Vec3? = null
    private var lastClipPoseSampleTraceSignature = ""

    private fun resolveFixedSampleReinitializationBehavior(
        context: GraphContext,
        defaultValue: FixedSampleReinitializationBehavior,
    ): FixedSampleReinitializationBehavior {
        // The first non-blank value among these aliases wins, in the listed order.
        val raw = firstNonBlankStringParameter(
            context,
            "reinitializationBehavior",
            "reinitialization_behavior",
            "fixedSampleReinitializationBehavior",
            "fixed_sample_reinitialization_behavior",
        ) ?: return defaultValue
        // Case, surrounding spaces and hyphens are folded, so "Explicit-Time" matches
        // "explicit_time".
        return when (raw.trim().lowercase().replace('-', '_')) {
            "explicit", "explicit_time", "explicittime" -> FixedSampleReinitializationBehavior.EXPLICIT_TIME
            "start", "start_position", "startposition" -> FixedSampleReinitializationBehavior.START_POSITION
            else -> {
                logger.warn("ClipNode ${definition.id}: unknown fixed sample reinitialization behavior '$raw', using $defaultValue")
                defaultValue
            }
        }
    }

    private fun resolveFixedSampleStartPosition(context: GraphContext, defaultValue: Float): Float {
        // NaN acts as a "not set" sentinel, so a missing or non-finite value falls through. The
        // camelCase key wins over snake_case, then the default applies.
        return getFloatParameter("startPosition", Float.NaN, context).takeIf { it.isFinite() }
            ?: getFloatParameter("start_position", Float.NaN, context).takeIf { it.isFinite() }
            ?: defaultValue
    }

    private fun recordResolvedFixedSample(sampleTime: Float, maxLength: Float) {
        lastFixedSampleTime = sampleTime
        // Phase stays null when the clip has no usable length. Example: 0.75 / 1.5 gives 0.5.
        // Values past the end clamp to 1.
        lastFixedSamplePhase = maxLength.takeIf { it.isFinite() && it > 1e-6f }?.let { length ->
            (sampleTime / length).coerceIn(0f, 1f)
        }
    }

    private fun normalizeFixedSampleTime(time: Float, maxLength: Float): Float {
        // NaN or infinite input times always resolve to 0 rather than spreading through the
        // remainder.
        if (!time.isFinite()) return 0f
        // A length that is non-finite or at most 1e-6 would make the remainder meaningless, so
        // sampling falls back to time 0.
        val length = maxLength.takeIf { it.isFinite() && it > 1e-6f } ?: return 0f
        // 将时间回绕到 [0, length] 区间内
        val wrapped = time % length
        // Worked example: time -0.5 with length 2 leaves a remainder of -0.5, and adding 2 gives
        // 1.5. The clamp catches float rounding that could land the result just outside [0,
        // length].
        return (if (wrapped < 0f) wrapped + length else wrapped).coerceIn(0f, length)
    }

    private fun sampleRootBoneAt(
        instance: AnimInstance,
        rootBoneName: String,
        time: Float,
        modelOrigin: OModel,
    ): KeyAnimData? {
        val animation = instance.origin
        val boneAnim = animation.bones[rootBoneName]
        // A missing root bone disables root motion for this clip by returning null. The flag keeps
        // the warning to once per node instance.
        if (boneAnim == null) {
            if (!hasWarnedMissingRootBone) {
                logger.warn(
                    "ClipNode ${definition.id}: RootMotion 采样失败 - 动画 '{}' 中不存在 root 骨骼 '{}'，RootMotion 将静默失效",
                    animationName,
                    rootBoneName,
                )
                hasWarnedMissingRootBone = true
            }
            return null
        }
        return RootMotionSampling.sampleRootMotionTransform(instance, rootBoneName, time, modelOrigin)
    }

    private fun resolveRootMotionPreviousTime(instance: AnimInstance, currentTime: Float): Float {
        // The previous tick's time is passed along so the helper can decide how to treat wraps
        // within the asset range and loop mode.
        return resolveRootMotionPreviousTimeFromAssetRange(
            instance.assetTickRange,
            currentTime,
            instance.maxLength,
            instance.effectiveLoop,
            prevAnimTime,
        )
    }

    /** 时间倒退即视为跨过了循环接缝。 */
    private fun isLoopSeam(prevTime: Float, currentTime: Float): Boolean {
        val dt = currentTime - prevTime
        // The small tolerance keeps float jitter between equal times from being read as a wrap.
        // Only a real backward step counts as a seam.
        return dt < -0.0001f
    }

    private fun computeDeltaRotation(prevRot: Vec3, currentRot: Vec3): Quaternionf {
        val prevQuat = Quaternionf().rotateZYX(prevRot.z.toFloat(), prevRot.y.toFloat(), prevRot.x.toFloat())
        val currentQuat = Quaternionf().rotateZYX(currentRot.z.toFloat(), currentRot.y.toFloat(), currentRot.x.toFloat())
        // The result is current * inverse(prev), the rotation that carries the previous pose onto
        // the current one. Both Euler vectors are applied in Z, Y, X order.
        return Quaternionf(prevQuat).invert().premul(currentQuat)
    }

    override fun onDestroy() {
        // The refresh callback is cleared and the instance leaves the external sync group before
        // the reference is dropped, so nothing keeps calling back into a destroyed node.
        animInstance?.apply {
            onRefresh = null
            holder.animController.unregisterExternalSyncGroupInstance(this)
        }
        animInstance = null
    }

    private fun samplePoseFromAnimInstance(anim: AnimInstance, context: GraphContext): PoseData {
        val animation = anim.origin
        // Sampling uses typedTime, not the raw time that is reported separately in traces.
        val time = anim.typedTime
        val weight = anim.currentWeight
        traceClipPoseSampleStart(context, anim, time, weight, animation.bones.size)
        val bones = HashMap<String, KeyAnimData>(animation.bones.size)
        for ((name, ba) in animation.bones) {
            // Empty channels yield identity values: zero position and rotation, and
            // DEFAULT_SAMPLE_SCALE for scale. This skips the per-bone sampling cost.
            val position = if (ba.position.isEmpty()) Vec3.ZERO else {
                val v = ba.getAnimPosAt(time, anim)
                Vec3(v.x.toDouble(), v.y.toDouble(), v.z.toDouble())
            }
            val rotation = if (ba.rotation.isEmpty()) Vec3.ZERO else {
                val v = ba.getAnimRotAt(time, anim)
                Vec3(v.x.toDouble(), v.y.toDouble(), v.z.toDouble())
            }
            val scale = if (ba.scale.isEmpty()) DEFAULT_SAMPLE_SCALE else {
                val v = ba.getAnimScaleAt(time, anim)
                Vec3(v.x.toDouble(), v.y.toDouble(), v.z.toDouble())
            }
            bones[name] = KeyAnimData(position, rotation, scale)
        }
        return PoseData(
            boneTransforms = bones,
            metadata = mapOf("weight" to weight, "time" to time, "animationName" to animationName)
        )
    }

    private fun traceClipPoseSampleStart(
        context: GraphContext,
        anim: AnimInstance,
        sampleTime: Float,
        sampleWeight: Float,
        boneCount: Int,
    ) {
        // The cheap flag checks come first, so the signature is only built while tracing is on.
        if (!SparkRuntimeDiagnostics.playerInputTraceEnabled() || !logger.isInfoEnabled) return
        // Only clips whose name mentions sprint or run, or whose tag mentions sprint, are traced.
        val shouldTrace =
            animationName.contains("sprint", ignoreCase = true) ||
                animationName.contains("run", ignoreCase = true) ||
                clipTag?.contains("sprint", ignoreCase = true) == true
        if (!shouldTrace) return
        val signature = listOf(
            animationName,
            clipTag.orEmpty(),
            anim.state.toString(),
            formatTraceFloat(sampleTime),
            formatTraceFloat(sampleWeight),
            syncGroupName ?: "-",
            anim.syncGroupName ?: "-",
            context.graphDefinition.id.toString(),
        ).joinToString("|")
        // An unchanged signature is skipped, so a paused or repeated sample logs once instead of
        // every tick.
        if (signature == lastClipPoseSampleTraceSignature) return
        lastClipPoseSampleTraceSignature = signature
        logger.info(
            "[ClipPoseSampleTrace] side={} entity={} tick={} node={} graph={} animation={} tag={} sampleTime={} max={} rawTime={} state={} weight={} currentWeight={} bones={} syncGroup={} syncMethod={} syncRole={} instanceGroup={} instanceRole={} fixedSample={} thread={}",
            graphSide(context),
            graphEntityId(context),
            graphGameTick(context),
            definition.id,
            context.graphDefinition.id,
            animationName,
            clipTag ?: "-",
            formatTraceFloat(sampleTime),
            formatTraceFloat(anim.maxLength),
            formatTraceFloat(anim.time),
            anim.state,
            formatTraceFloat(sampleWeight),
            formatTraceFloat(anim.currentWeight),
            boneCount,
            syncGroupName ?: "-",
            syncMethod,
            syncRole,
            anim.syncGroupName ?: "-",
            anim.syncRole,
            fixedSampleActive,
            Thread.currentThread().name,
        )
    }

    override fun getAnimInstancesForRootMotion(): Collection<AnimInstance> {
        // Before initialisation no instance contributes root motion.
        return animInstance?.let { listOf(it) } ?: emptyList()
    }

    // ====== Debugger 扩展 ======

    override fun getDebugCustomData(): Map<String, Any?> {
        // A node without an instance still reports its configured name and source model.
        val anim = animInstance ?: return mapOf(
            "animationName" to animationName,
            "sourceModelIndex" to sourceModelIndex?.toString(),
            "state" to "NOT_INITIALIZED",
        )
        return mapOf(
            "animationName" to animationName,
            "sourceModelIndex" to sourceModelIndex?.toString(),
            "currentTime" to anim.time,
            "maxLength" to anim.maxLength,
            "timeRemaining" to (anim.maxLength - anim.time).coerceAtLeast(0f),
            "playSpeed" to playSpeed,
            "transitionMode" to transitionMode.name,
            "requestTransitionMode" to requestTransitionMode.name,
            "inTransitionTime" to inTransitionTime,
            "outTransitionTime" to outTransitionTime,
            "inertialInterrupt" to inertialInterruptEnabled,
            "fixedSampleTime" to lastFixedSampleTime,
            "fixedSamplePhase" to lastFixedSamplePhase,
            "useExplicitFrame" to useExplicitFrame,
            "explicitFrame" to explicitFrame,
            "explicitFrameRate" to explicitFrameRate,
            "teleportToExplicitTime" to teleportToExplicitTime,
            "reinitializationBehavior" to fixedSampleReinitializationBehavior.name,
            "startPosition" to fixedSampleStartPosition,
            "fixedSampleActive" to fixedSampleActive,
            "fixedSampleAdvancesTime" to fixedSampleAdvancesTime,
            "rootMotionBoneName" to lastRootMotionBoneName,
            "rootMotionPoseContainsRoot" to lastRootMotionPoseContainsRoot,
            "rootMotionPreviousTime" to lastRootMotionPreviousTime,
            "rootMotionStartPosition" to lastRootMotionStartPosition,
            "rootMotionEndPosition" to lastRootMotionEndPosition,
            "rootMotionDelta" to lastRootMotionDelta,
            "state" to anim.state.name,
            "loop" to anim.effectiveLoop.name,
            "playbackMode" to playbackMode.name,
            "syncGroupName" to syncGroupName,
            "syncMethod" to syncMethod.name,
            "syncRole" to syncRole.name,
        )
    }

    override fun saveDebugState(): Any? {
        val anim = animInstance ?: return null
        return mapOf(
            "time" to anim.time,
            "state" to anim.state,
            "prevAnimTime" to prevAnimTime,
            "hasInitializedTime" to hasInitializedTime,
        )
    }

    override fun restoreDebugState(state: Any?) {
        // Restoring is a no-op for a non-map state or an uninitialised node. Absent or wrong-typed
        // entries leave their fields as they are.
        val map = state as? Map<*, *> ?: return
        val anim = animInstance ?: return
        (map["time"] as? Number)?.let { anim.time = it.toFloat() }
        (map["prevAnimTime"] as? Number)?.let { prevAnimTime = it.toFloat() }
        (map["hasInitializedTime"] as? Boolean)?.let { hasInitializedTime = it }
    }
}
