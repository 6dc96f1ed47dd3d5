package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.AnimState
import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.anim.effectiveSyncMarkers
import cn.tallenia.spark_core.animation.anim.effectiveUniqueMarkerNames
import cn.tallenia.spark_core.animation.anim.play.root.AxisMask
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionSampling
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.definition.BlendSpaceDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.BlendSpaceSample
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.parallel_graph.util.BlendSpaceSampleTimeSync
import cn.tallenia.spark_core.animation.parallel_graph.util.RootMotionPoseStripper
import net.minecraft.world.phys.Vec3
import org.slf4j.LoggerFactory
import java.util.Locale

class BlendSpacePlayerNode : NodeInstance() {

    companion object {
        private val logger = LoggerFactory.getLogger(BlendSpacePlayerNode::class.java)
    }

    private val internalAnimInstances = mutableMapOf<Int, AnimInstance>()
    private val internalSampleStates = mutableMapOf<Int, InternalSampleState>()
    private var sampleByIndex: Map<Int, BlendSpaceSample>? = null
    private var smoothedWeights: FloatArray? = null
    private var lastInternalSampleSyncResult: BlendSpaceSampleTimeSync.AlignResult? = null

    private var sourceModelOrigin: OModel? = null

    private var stripRootMotionPoseYaw: Boolean = false

    private var stripRootMotionPoseYawBone: String? = null

    /**
     * Null, NaN and infinite values print as "null"; Locale.ROOT keeps the decimal separator a dot
     * regardless of the system locale.
     */
    private fun formatBlendTraceFloat(value: Float?): String =
        if (value == null || !value.isFinite()) "null" else "%.4f".format(Locale.ROOT, value)

    private fun isSprintRelatedBlendSpace(definition: BlendSpaceDefinition): Boolean {
        val samples = sampleByIndex ?: emptyMap()
        // Matches case-insensitively on the definition id or any sample's animation name; with no
        // samples mapped, only the id is checked.
        return definition.id.contains("sprint", ignoreCase = true) ||
            samples.values.any { it.animation.contains("sprint", ignoreCase = true) }
    }

    private fun activeInternalSyncSamples(): List<BlendSpaceSampleTimeSync.Sample> {
        // No smoothed weights yet, or an empty array, means there is nothing to align.
        val weights = smoothedWeights ?: return emptyList()
        if (weights.isEmpty()) return emptyList()
        val activeIndices = selectActiveInternalSampleIndices(weights, internalAnimInstances.keys)
        return activeIndices.mapNotNull { sampleIndex ->
            val instance = internalAnimInstances[sampleIndex] ?: return@mapNotNull null
            BlendSpaceSampleTimeSync.Sample(
                sampleIndex,
                weights.getOrElse(sampleIndex) { 0f },
                instance.effectiveLoop,
                instance.maxLength,
                instance.typedTime,
                effectiveSyncMarkers(instance),
                effectiveUniqueMarkerNames(instance)
            )
        }
    }

    private fun selectPrimaryWeightedSampleInstance(): WeightedSampleInstance? {
        val weights = smoothedWeights
        return internalAnimInstances.mapNotNull { (sampleIndex, instance) ->
            val weight = weights?.getOrElse(sampleIndex) { instance.currentWeight } ?: instance.currentWeight
            // NaN or infinite weights count as zero, so such samples are filtered out by the
            // threshold below.
            val safeWeight = if (weight.isFinite()) weight else 0f
            if (safeWeight <= 0.001f) null else WeightedSampleInstance(sampleIndex, instance, safeWeight)
        }.sortedWith(compareByDescending<WeightedSampleInstance> { it.weight }.thenBy { it.sampleIndex })
            .firstOrNull()
    }

    private fun selectOutputSyncSampleInstance(): WeightedSampleInstance? {
        // Marker sync is the only case that uses the recorded leader; any other sync mode, or a
        // marker result without valid markers, falls through to the heaviest-weight choice.
        val syncResult = lastInternalSampleSyncResult?.takeIf { result ->
            result.syncMode == BlendSpaceSampleTimeSync.SyncMode.MARKER && result.validMarkers.isNotEmpty()
        }
        val leaderId = syncResult?.leaderId
        if (leaderId != null) {
            val instance = internalAnimInstances[leaderId]
            val weight = smoothedWeights?.getOrElse(leaderId) { instance?.currentWeight ?: 0f }
                ?: (instance?.currentWeight ?: 0f)
            val safeWeight = if (weight.isFinite()) weight else 0f
            // The leader is dropped if its instance is gone or its weight is non-finite or at most
            // 0.001, so a faded-out leader never drives output timing.
            if (instance != null && safeWeight > 0.001f) {
                return WeightedSampleInstance(leaderId, instance, safeWeight)
            }
        }
        return selectPrimaryWeightedSampleInstance()
    }

    private fun evaluateInternalSample(
        sampleIndex: Int,
        instance: AnimInstance,
        context: GraphContext
    ): NodeOutput {
        val state = internalSampleStates.getOrPut(sampleIndex) { InternalSampleState() }
        // An idle instance is not sampled; the last pose produced for this index is repeated with
        // zero root motion, or an empty pose if none was ever produced.
        if (instance.state == AnimState.IDLE) {
            traceSprintSampleEvaluate(sampleIndex, instance, "idle_fallback", state.lastPose?.boneTransforms?.size ?: 0)
            return NodeOutput.fromPose(state.lastPose ?: PoseData.empty(), RootMotionData.ZERO)
        }
        return try {
            // Each stage is timed in try/finally so its timing is closed even when that stage
            // throws.
            val poseStartNs = beginEvaluateStageTiming()
            val rawPose = try {
                samplePoseFromAnimInstance(instance, context)
            } finally {
                endEvaluateStageTiming("samplePose", poseStartNs)
            }
            val rootMotionModelOrigin = sourceModelOrigin ?: context.modelController.model?.origin
            val rootBoneName = context.animController.resolveRootMotionBoneName(rootMotionModelOrigin, instance)
            val rawRootMotionStartNs = beginEvaluateStageTiming()
            val rawRootMotion = try {
                if (rawPose.boneTransforms.containsKey(rootBoneName)) {
                    // Root motion is not sampled from the instance here; when the resolved root
                    // bone is present in the pose, the root motion stored in this sample's state
                    // is reused, otherwise ZERO is used.
                    state.lastRootMotion
                } else {
                    RootMotionData.ZERO
                }
            } finally {
                endEvaluateStageTiming("rootMotion", rawRootMotionStartNs)
            }
            val stripStartNs = beginEvaluateStageTiming()
            val poseForGraph = try {
                stripRootMotionPoseIfNeeded(rawPose, context, rootBoneName)
            } finally {
                endEvaluateStageTiming("stripRootMotion", stripStartNs)
            }
            val filterStartNs = beginEvaluateStageTiming()
            val rootMotionForGraph = try {
                applyRootMotionPlanarScale(filterRootMotion(rawRootMotion, context), context)
            } finally {
                endEvaluateStageTiming("filterRootMotion", filterStartNs)
            }
            // Only the stripped pose is cached, so the idle and error fallbacks replay the same
            // pose the graph last saw.
            state.lastPose = poseForGraph
            traceSprintSampleEvaluate(
                sampleIndex,
                instance,
                "sampled",
                poseBones = poseForGraph.boneTransforms.size
            )
            NodeOutput.fromPose(poseForGraph, rootMotionForGraph)
        } catch (e: Exception) {
            logger.error("BlendSpacePlayerNode ${definition.id} 内部采样失败: sampleIndex=$sampleIndex", e)
            NodeOutput.fromPose(state.lastPose ?: PoseData.empty(), RootMotionData.ZERO)
        }
    }

    private fun samplePoseFromAnimInstance(instance: AnimInstance, context: GraphContext): PoseData {
        val animation = instance.origin
        val time = instance.typedTime
        val weight = instance.currentWeight

        // Sized to the bone count since every bone of the animation gets exactly one entry.
        val boneTransforms = HashMap<String, KeyAnimData>(animation.bones.size)

        for ((boneName, boneAnim) in animation.bones) {
            val pos = boneAnim.getAnimPosAt(time, instance)
            val rot = boneAnim.getAnimRotAt(time, instance)
            val scl = boneAnim.getAnimScaleAt(time, instance)

            boneTransforms[boneName] = KeyAnimData(
                Vec3(pos.x.toDouble(), pos.y.toDouble(), pos.z.toDouble()),
                Vec3(rot.x.toDouble(), rot.y.toDouble(), rot.z.toDouble()),
                Vec3(scl.x.toDouble(), scl.y.toDouble(), scl.z.toDouble())
            )
        }

        // The animation name is found by identity match between the sample's stored instance and
        // this one; metadata gets an empty name when no sample matches.
        val animationName = sampleByIndex?.values?.firstOrNull { sample ->
            sample.animation.isNotBlank() && internalAnimInstances[sample.sampleIndex] === instance
        }?.animation

        val metadata = mapOf(
            "weight" to weight,
            "time" to time,
            "animationName" to (animationName ?: "")
        )

        return PoseData(
            boneTransforms = boneTransforms,
            metadata = metadata
        )
    }

    private fun stripRootMotionPoseIfNeeded(
        pose: PoseData,
        context: GraphContext,
        rootBoneName: String? = null
    ): PoseData {
        val activeRootName = rootBoneName
            ?: context.animController.resolveRootMotionBoneName(context.modelController.model?.origin, null)
        val strip = RootMotionPoseStripper.shouldStrip(context, false)
        // Without general stripping, the mask carries only the yaw flag, so only yaw can be
        // stripped and only when stripRootMotionPoseYaw is set.
        val yawMask = if (strip) context.animController.rootMotionConfig.axisMask else AxisMask(false, false, false, stripRootMotionPoseYaw)
        return RootMotionPoseStripper.stripPoseForGraph(
            pose,
            context,
            activeRootName,
            yawMask,
            strip || stripRootMotionPoseYaw,
            stripRootMotionPoseYaw || (strip && yawMask.yaw),
            stripRootMotionPoseYawBone
        )
    }

    private fun sampleRootBoneAt(
        instance: AnimInstance,
        rootBoneName: String,
        time: Float,
        modelOrigin: OModel?
    ): KeyAnimData? {
        return RootMotionSampling.sampleRootMotionTransform(instance, rootBoneName, time, modelOrigin)
    }

}
