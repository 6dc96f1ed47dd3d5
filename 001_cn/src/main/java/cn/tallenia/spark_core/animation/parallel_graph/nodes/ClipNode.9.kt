package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.AnimState
import cn.tallenia.spark_core.animation.anim.play.root.AxisMask
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.parallel_graph.player.PlayerAnimationStallDiagnostics
import cn.tallenia.spark_core.animation.parallel_graph.player.PlayerAnimationWarmupDiagnostics
import cn.tallenia.spark_core.animation.parallel_graph.util.RootMotionPoseStripper
import cn.tallenia.spark_core.debug.SparkRuntimeDiagnostics
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import org.slf4j.LoggerFactory

/**
 * Graph node that samples one animation instance per evaluation and outputs its pose plus the
 * root-motion delta since the previous evaluation. The fields below persist across evaluations, so
 * each delta depends on the state left by the last call.
 */
class ClipNode : NodeInstance() {

    companion object {
        private val logger = LoggerFactory.getLogger(ClipNode::class.java)
    }

    // ========== 执行状态 ==========
    private var animInstance: AnimInstance? = null
    private var lastPose: PoseData? = null
    private var prevAnimTime: Float = 0f
    private var hasInitializedTime: Boolean = false
    private var animationName: String = ""
    private var sourceModelOrigin: OModel? = null
    private var stripRootMotionPoseYaw: Boolean = false
    private var stripRootMotionPoseYawBone: String? = null
    private var fixedSampleActive: Boolean = false
    private var fixedSampleAdvancesTime: Boolean = false
    private var lastRootMotionBoneName: String? = null
    private var lastRootMotionPoseContainsRoot: Boolean? = null
    private var lastRootMotionPreviousTime: Float? = null
    private var lastRootMotionStartPosition: Vec3? = null
    private var lastRootMotionEndPosition: Vec3? = null
    private var lastRootMotionDelta: Vec3? = null

    // ========== 生命周期 ==========

    override fun onEvaluate(context: GraphContext): NodeOutput {
        // Near-zero weight counts as inactive and returns before any instance is created, so a
        // clip blended out to nothing never starts or samples.
        if (weight <= 0.0001f) {
            return inactiveClipOutput(context, animInstance, "zero_weight_evaluate")
        }
        val instance = animInstance ?: run {
            // An instance is created lazily, and only while the node is active. Otherwise instance
            // stays null and the idle path below handles it.
            if (!isActive) return@run null
            val ensureTraced = SparkRuntimeDiagnostics.performanceTraceEnabled()
            val ensureStartNanos = System.nanoTime()
            try {
                // ensureAnimInstance may return null; transition parameters are then not refreshed
                // and nothing is started.
                ensureAnimInstance(context)?.also { ensuredInstance ->
                    refreshTransitionParameters(context, ensuredInstance)
                    val idleTraced = SparkRuntimeDiagnostics.performanceTraceEnabled()
                    val idleStartNanos = System.nanoTime()
                    try {
                        startIfIdle(ensuredInstance)
                    } finally {
                        val durationNanos = System.nanoTime() - idleStartNanos
                        // 50_000_000 ns is 50 ms. Only stages at least that slow are reported, and
                        // only if tracing was enabled when the stage began.
                        if (idleTraced && durationNanos >= 50_000_000L) {
                            PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                                context = context,
                                graphId = graphInstance.definition.id,
                                phase = "clip.evaluate.startIfIdle",
                                durationNanos = durationNanos,
                                detail = clipEvaluateTraceDetail(context, ensuredInstance, "startIfIdle")
                            )
                        }
                    }
                }
            } finally {
                val durationNanos = System.nanoTime() - ensureStartNanos
                if (ensureTraced && durationNanos >= 50_000_000L) {
                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                        context = context,
                        graphId = graphInstance.definition.id,
                        phase = "clip.evaluate.ensureInstance",
                        durationNanos = durationNanos,
                        detail = clipEvaluateTraceDetail(context, animInstance, "ensureInstance")
                    )
                }
            }
        }

        // Reusing the last pose holds the clip still instead of snapping to an empty pose. Root
        // motion is zero so an idle or missing clip never moves the entity.
        if (instance == null || instance.state == AnimState.IDLE) {
            val pose = lastPose ?: PoseData.empty()
            val output = NodeOutput.fromPose(pose, RootMotionData.ZERO)
                .copy(lifecycle = clipLifecycleData(context, instance).toMap())
            traceClipOutput(context, instance, output, "idle_or_missing")
            return output
        }

        try {
            val sampleTraced = SparkRuntimeDiagnostics.performanceTraceEnabled()
            val sampleStartNanos = System.nanoTime()
            val pose = try {
                measureEvaluateStage("samplePose") {
                    samplePoseFromAnimInstance(instance, context)
                }
            } finally {
                val durationNanos = System.nanoTime() - sampleStartNanos
                if (sampleTraced && durationNanos >= 50_000_000L) {
                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                        context = context,
                        graphId = graphInstance.definition.id,
                        phase = "clip.evaluate.samplePose",
                        durationNanos = durationNanos,
                        detail = clipEvaluateTraceDetail(context, instance, "samplePose")
                    )
                }
            }

            // 优先使用源模型原点，缺省时回退到当前模型的原点
            val rootMotionModelOrigin = sourceModelOrigin
                ?: context.modelController.model?.origin
            context.animController.rootMotionConfig
            val rootBoneName = context.animController.resolveRootMotionBoneName(rootMotionModelOrigin, instance)

            // 提取 root motion
            val currentTime = instance.typedTime
            // This must be resolved before any branch overwrites prevAnimTime.
            val previousRootMotionTime = resolveRootMotionPreviousTime(instance, currentTime)
            // These last* fields are kept for diagnostics. They are written before extraction, so
            // they still hold this frame's values if sampling throws.
            lastRootMotionBoneName = rootBoneName
            lastRootMotionPoseContainsRoot = pose.boneTransforms.containsKey(rootBoneName)
            lastRootMotionPreviousTime = previousRootMotionTime
            val rootMotionStageStartNanos = beginEvaluateStageTiming()
            val rootMotionStartNanos = System.nanoTime()
            val rootMotion = try {
                when {
                    // A fixed sample that does not advance time yields no motion. prevAnimTime and
                    // hasInitializedTime are left untouched here.
                    fixedSampleActive && !fixedSampleAdvancesTime -> RootMotionData.ZERO
                    pose.boneTransforms.containsKey(rootBoneName) -> {
                        // On the first evaluation there is no earlier frame, so the delta comes
                        // from the resolved previous time. hasInitializedTime is set only here.
                        if (!hasInitializedTime) {
                            // 首帧：以 previousTime -> currentTime 的差值初始化
                            val startRootPose = sampleRootBoneAt(instance, rootBoneName, previousRootMotionTime, rootMotionModelOrigin)
                            val endRootPose = sampleRootBoneAt(instance, rootBoneName, currentTime, rootMotionModelOrigin)
                            lastRootMotionStartPosition = startRootPose?.position
                            lastRootMotionEndPosition = endRootPose?.position

                            // If either root sample is missing, the delta is zero rather than
                            // partial.
                            val delta = if (startRootPose != null && endRootPose != null) {
                                val deltaPos = Vec3(
                                    endRootPose.position.x() - startRootPose.position.x(),
                                    endRootPose.position.y() - startRootPose.position.y(),
                                    endRootPose.position.z() - startRootPose.position.z()
                                )
                                RootMotionData(
                                    deltaPos,
                                    computeDeltaRotation(startRootPose.rotation, endRootPose.rotation),
                                    1f,
                                    1f
                                )
                            } else {
                                RootMotionData.ZERO
                            }

                            prevAnimTime = currentTime
                            hasInitializedTime = true
                            delta
                        } else if (isLoopSeam(previousRootMotionTime, currentTime)) {
                            // 动画循环：两段ΔP之和
                            val startRootPose = sampleRootBoneAt(instance, rootBoneName, 0f, rootMotionModelOrigin)
                            val endRootPose = sampleRootBoneAt(instance, rootBoneName, instance.maxLength, rootMotionModelOrigin)
                            val prevRootPose = sampleRootBoneAt(instance, rootBoneName, previousRootMotionTime, rootMotionModelOrigin)
                            val currRootPose = sampleRootBoneAt(instance, rootBoneName, currentTime, rootMotionModelOrigin)
                            lastRootMotionStartPosition = prevRootPose?.position
                            lastRootMotionEndPosition = currRootPose?.position

                            val delta = if (startRootPose != null && endRootPose != null && prevRootPose != null && currRootPose != null) {
                                // ΔP₁ = endRootPose - prevRootPose（动画尾段位移）
                                val dp1 = Vec3(
                                    endRootPose.position.x() - prevRootPose.position.x(),
                                    endRootPose.position.y() - prevRootPose.position.y(),
                                    endRootPose.position.z() - prevRootPose.position.z()
                                )
                                // ΔP₂ = currRootPose - startRootPose（动画头段位移）
                                val dp2 = Vec3(
                                    currRootPose.position.x() - startRootPose.position.x(),
                                    currRootPose.position.y() - startRootPose.position.y(),
                                    currRootPose.position.z() - startRootPose.position.z()
                                )
                                val totalDeltaPos = dp1.add(dp2)

                                // 旋转：组合整段循环的旋转与 prev 到 current 的旋转
                                // 总旋转 = ΔRot(startRootPose, endRootPose) * ΔRot(prevRootPose, currRootPose)
                                val deltaRotA = computeDeltaRotation(startRootPose.rotation, endRootPose.rotation)
                                val deltaRotB = computeDeltaRotation(prevRootPose.rotation, currRootPose.rotation)
                                // JOML mul modifies its receiver. Copying deltaRotA into a new
                                // Quaternionf keeps the original value intact.
                                val totalDeltaRot = Quaternionf(deltaRotA).mul(deltaRotB)

                                RootMotionData(totalDeltaPos, totalDeltaRot, 1f, 1f)
                            } else {
                                RootMotionData.ZERO
                            }

                            // hasInitializedTime is already true on this path, so only the time is
                            // advanced.
                            prevAnimTime = currentTime
                            delta
                        } else {
                            // 普通情况：prevTime -> curTime 的差值
                            val startRootPose = sampleRootBoneAt(instance, rootBoneName, previousRootMotionTime, rootMotionModelOrigin)
                            val endRootPose = sampleRootBoneAt(instance, rootBoneName, currentTime, rootMotionModelOrigin)
                            lastRootMotionStartPosition = startRootPose?.position
                            lastRootMotionEndPosition = endRootPose?.position

                            val delta = if (startRootPose != null && endRootPose != null) {
                                val deltaPos = Vec3(
                                    endRootPose.position.x() - startRootPose.position.x(),
                                    endRootPose.position.y() - startRootPose.position.y(),
                                    endRootPose.position.z() - startRootPose.position.z()
                                )
                                RootMotionData(
                                    deltaPos,
                                    computeDeltaRotation(startRootPose.rotation, endRootPose.rotation),
                                    1f,
                                    1f
                                )
                            } else {
                                RootMotionData.ZERO
                            }

                            prevAnimTime = currentTime
                            delta
                        }
                    }
                    else -> RootMotionData.ZERO
                }
            } finally {
                endEvaluateStageTiming("rootMotion", rootMotionStageStartNanos)
                val durationNanos = System.nanoTime() - rootMotionStartNanos
                // Unlike the other stages, this stall check does not depend on
                // performanceTraceEnabled().
                if (durationNanos >= 50_000_000L) {
                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                        context = context,
                        graphId = graphInstance.definition.id,
                        phase = "clip.evaluate.rootMotion",
                        durationNanos = durationNanos,
                        detail = clipEvaluateTraceDetail(context, instance, "rootMotion")
                    )
                }
            }

            // 根据配置决定从姿态中剥离哪些根运动轴
            val stripRootMotion = RootMotionPoseStripper.shouldStrip(context, false)
            // When config stripping is off, only yaw can be stripped, and only if
            // stripRootMotionPoseYaw is set.
            val rootMotionAxisMask = if (stripRootMotion) context.animController.rootMotionConfig.axisMask else AxisMask(false, false, false, stripRootMotionPoseYaw)
            // The emitted root motion carries no axis mask. The mask only decides what is removed
            // from the pose.
            val finalRootMotion = rootMotion.copy(axisMask = null)
            lastRootMotionDelta = finalRootMotion.translation

            // 从采样姿态中剥离根运动，得到图使用的姿态
            val stripTraced = SparkRuntimeDiagnostics.performanceTraceEnabled()
            val stripStartNanos = System.nanoTime()
            val wholePose = try {
                measureEvaluateStage("stripRootMotion") {
                    RootMotionPoseStripper.stripPoseForGraph(
                        pose = pose,
                        context = context,
                        rootBoneName = rootBoneName,
                        axisMask = rootMotionAxisMask,
                        stripRootMotion = stripRootMotion || stripRootMotionPoseYaw,
                        stripRootMotionYaw = stripRootMotionPoseYaw || stripRootMotion && rootMotionAxisMask.yaw,
                        rootMotionYawBone = stripRootMotionPoseYawBone
                    )
                }
            } finally {
                val durationNanos = System.nanoTime() - stripStartNanos
                if (stripTraced && durationNanos >= 50_000_000L) {
                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                        context = context,
                        graphId = graphInstance.definition.id,
                        phase = "clip.evaluate.stripRootMotion",
                        durationNanos = durationNanos,
                        detail = clipEvaluateTraceDetail(context, instance, "stripRootMotion")
                    )
                }
            }

            // lastPose is replaced only after sampling and stripping succeed. The idle and failure
            // paths reuse this stripped pose.
            lastPose = wholePose

            if (PlayerAnimationWarmupDiagnostics.enabled()) {
                PlayerAnimationWarmupDiagnostics.recordClipEvaluate(
                    context = context,
                    graphId = graphInstance.definition.id.toString(),
                    nodeId = definition.id,
                    animationName = animationName,
                    state = instance.state.toString(),
                    time = instance.typedTime,
                    maxLength = instance.maxLength,
                    pose = wholePose,
                    rootMotionDelta = finalRootMotion.translation,
                    rootBoneName = rootBoneName,
                    fixedSampleActive = fixedSampleActive
                )
            }
            val buildOutputTraced = SparkRuntimeDiagnostics.performanceTraceEnabled()
            val buildOutputStartNanos = System.nanoTime()
            val output = try {
                NodeOutput.fromPose(wholePose, finalRootMotion)
                    .copy(lifecycle = clipLifecycleData(context, instance).toMap())
            } finally {
                val durationNanos = System.nanoTime() - buildOutputStartNanos
                if (buildOutputTraced && durationNanos >= 50_000_000L) {
                    PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                        context = context,
                        graphId = graphInstance.definition.id,
                        phase = "clip.evaluate.buildOutput",
                        durationNanos = durationNanos,
                        detail = clipEvaluateTraceDetail(context, instance, "buildOutput")
                    )
                }
            }
            traceClipOutput(context, instance, output, "sampled")
            return output
        } catch (e: Exception) {
            logger.error("ClipNode ${definition.id} 评估失败", e)
            val pose = lastPose ?: PoseData.empty()
            val output = NodeOutput.fromPose(pose, RootMotionData.ZERO)
                .copy(lifecycle = clipLifecycleData(context, instance).toMap())
            traceClipOutput(context, instance, output, "fallback")
            return output
        }
    }

}
