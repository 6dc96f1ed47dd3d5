package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.definition.BlendSpaceAxis
import cn.tallenia.spark_core.animation.parallel_graph.definition.BlendSpaceDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.BlendSpaceSample
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

class BlendSpacePlayerNode : NodeInstance() {
    private var blendSpaceDefinition: BlendSpaceDefinition? = null
    private var smoothedWeights: FloatArray? = null
    private var sortedSamples1D: List<BlendSpaceSample>? = null
    private var triangles: List<Triangle>? = null // 2D 混合空间预计算的三角形列表

    private var playSpeed = 1.0f
    private var loopEnabled = true
    private var inTransitionTime = 0.0f
    private var outTransitionTime = 0.0f
    private var clipTag: String? = null
    private var stripRootMotionPoseYaw = false
    private var stripRootMotionPoseYawBone: String? = null

    /**
     * 1D 混合空间权重计算：
     * - 两端外推：直接钳到端点
     * - 内插：相邻两个点之间
     */
    private fun compute1DWeights(x: Float, weights: FloatArray) {
        val samples = sortedSamples1D ?: return
        if (samples.isEmpty()) return

        // 两端外推：钳到端点
        if (x <= samples.first().x) {
            val s = samples.first()
            if (s.sampleIndex in weights.indices) weights[s.sampleIndex] = 1.0f
            return
        }
        if (x >= samples.last().x) {
            val s = samples.last()
            if (s.sampleIndex in weights.indices) weights[s.sampleIndex] = 1.0f
            return
        }

        // 内插：只在相邻两个点之间
        for (i in 0 until samples.size - 1) {
            val s1 = samples[i]
            val s2 = samples[i + 1]
            if (x >= s1.x && x <= s2.x) {
                val range = s2.x - s1.x
                // Samples closer together than 1e-3 on the axis give alpha 0, so all the weight
                // goes to s1 and nothing is divided by a near-zero range.
                val alpha = if (range > 1e-3f) (x - s1.x) / range else 0.0f
                if (s1.sampleIndex in weights.indices) weights[s1.sampleIndex] = 1.0f - alpha
                if (s2.sampleIndex in weights.indices) weights[s2.sampleIndex] = alpha
                return
            }
        }
    }

    /**
     * 2D 权重计算：重心坐标 + 边界投影
     */
    private fun compute2DWeights(x: Float, y: Float, weights: FloatArray) {
        val precomputedTriangles = triangles
        val definition = blendSpaceDefinition
        if (precomputedTriangles.isNullOrEmpty() || definition == null) {
            computeBoundaryWeights(x, y, weights)
            return
        }

        for (tri in precomputedTriangles) {
            val barycentric = tri.computeBarycentricCoordinates(x, y)
            // The first triangle whose barycentric coordinates are valid is used. Points outside
            // every triangle go to computeBoundaryWeights.
            if (barycentric != null && barycentric.isValid()) {
                val clamped = barycentric.clampAndNormalize()
                val s0 = definition.samples.getOrNull(tri.listIndex0)
                val s1 = definition.samples.getOrNull(tri.listIndex1)
                val s2 = definition.samples.getOrNull(tri.listIndex2)
                if (s0 != null && s0.sampleIndex in weights.indices) weights[s0.sampleIndex] += clamped.u
                if (s1 != null && s1.sampleIndex in weights.indices) weights[s1.sampleIndex] += clamped.v
                if (s2 != null && s2.sampleIndex in weights.indices) weights[s2.sampleIndex] += clamped.w
                // Weights are added with += and then normalized, so the caller is expected to pass
                // in an array of zeros.
                normalizeWeights(weights)
                return
            }
        }
        computeBoundaryWeights(x, y, weights)
    }

    /**
     * 边界处理：找到最近边/点进行投影
     */
    private fun computeBoundaryWeights(x: Float, y: Float, weights: FloatArray) {
        val precomputedTriangles = triangles
        val definition = blendSpaceDefinition ?: return
        if (definition.samples.isEmpty()) return

        // Projecting onto the nearest triangle edge comes first. Falling back to the single
        // nearest sample is used only when there are no triangles or no projection succeeded.
        if (!precomputedTriangles.isNullOrEmpty()) {
            var bestDist = Float.MAX_VALUE
            var bestWeights: FloatArray? = null
            var bestMinSampleIndex = Int.MAX_VALUE

            for (tri in precomputedTriangles) {
                val result = tri.projectToNearestEdge(x, y) ?: continue
                val projectionBary = result.first
                val dist = result.second.toFloat()

                val s0 = definition.samples.getOrNull(tri.listIndex0)
                val s1 = definition.samples.getOrNull(tri.listIndex1)
                val s2 = definition.samples.getOrNull(tri.listIndex2)
                val minSampleIndex = listOfNotNull(s0, s1, s2).minOfOrNull { it.sampleIndex } ?: Int.MAX_VALUE

                // A distance within 1e-4 of the current best counts as a tie, and the triangle
                // touching the lowest sampleIndex wins, so the choice stays stable from frame to
                // frame.
                val isBetter = dist < bestDist - 1e-4f ||
                    (kotlin.math.abs(dist - bestDist) < 1e-4f && minSampleIndex < bestMinSampleIndex)

                if (isBetter) {
                    bestDist = dist
                    bestMinSampleIndex = minSampleIndex
                    // A fresh array per candidate keeps a losing triangle from leaving weights
                    // behind in the caller's array.
                    val newWeights = FloatArray(weights.size)
                    val clamped = projectionBary.clampAndNormalize()
                    if (s0 != null && s0.sampleIndex in newWeights.indices) newWeights[s0.sampleIndex] += clamped.u
                    if (s1 != null && s1.sampleIndex in newWeights.indices) newWeights[s1.sampleIndex] += clamped.v
                    if (s2 != null && s2.sampleIndex in newWeights.indices) newWeights[s2.sampleIndex] += clamped.w
                    bestWeights = newWeights
                }
            }

            if (bestWeights != null) {
                for (i in weights.indices) weights[i] = bestWeights!![i]
                normalizeWeights(weights)
                return
            }
        }

        var bestSample: BlendSpaceSample? = null
        var bestDist = Float.MAX_VALUE
        for (s in definition.samples) {
            val dist = s.distanceTo(x, y)
            // Ties within 1e-4 go to the lower sampleIndex. The first sample always wins because
            // bestSample is still null when it is checked.
            val isBetter = dist < bestDist - 1e-4f ||
                (kotlin.math.abs(dist - bestDist) < 1e-4f && bestSample != null && s.sampleIndex < bestSample.sampleIndex)
            if (isBetter) {
                bestDist = dist
                bestSample = s
            }
        }
        val winningSample = bestSample
        if (winningSample != null && winningSample.sampleIndex in weights.indices) {
            weights[winningSample.sampleIndex] = 1.0f
        }
    }

    private fun normalizeWeights(weights: FloatArray) {
        for (i in weights.indices) {
            if (weights[i] < 0.0f) weights[i] = 0.0f
        }
        val total = weights.sum()
        // When the total is at or below 1e-3 the weights are left as they are, only clamped to
        // zero or above, instead of being divided by about zero.
        if (total > 1e-3f) {
            for (i in weights.indices) {
                weights[i] = weights[i] / total
            }
        }
    }

    private fun smoothParameter(
        context: UpdateContext,
        previous: Float?,
        target: Float,
        smoothTime: Float,
        axis: BlendSpaceAxis? = null,
    ): Float {
        // Teleporting, an unset previous value or a zero smoothTime all snap straight to the
        // target. A zero deltaTime holds the previous value.
        if (smoothTime <= 0f || context.isTeleporting || previous == null) return target
        val dt = context.deltaTime
        if (dt <= 0f) return previous

        val adjustedTarget = if (axis != null && axis.wrapInput) {
            wrapTargetToClosest(previous, target, axis)
        } else {
            target
        }
        // Moves a fixed fraction dt/smoothTime of the gap each update. Example: dt 0.05 and
        // smoothTime 0.2 covers a quarter of the distance.
        val alpha = (dt / kotlin.math.max(smoothTime, 1e-4f)).coerceIn(0f, 1f)
        val smoothed = previous + (adjustedTarget - previous) * alpha
        return if (axis != null && axis.wrapInput) axis.normalizeInput(smoothed) else smoothed
    }

    private fun wrapTargetToClosest(previous: Float, target: Float, axis: BlendSpaceAxis): Float {
        val rangeSize = axis.max - axis.min
        if (rangeSize <= 0f) return target

        var adjustedTarget = target
        val diff = target - previous
        val halfRange = rangeSize * 0.5f

        // On a wrapping axis the target is shifted by one full range to take the shorter way
        // around. Example: range 0..360, previous 350, target 10 gives diff -340, so the target
        // becomes 370. The result is then normalized back into range.
        if (diff > halfRange) {
            adjustedTarget -= rangeSize
        } else if (diff < -halfRange) {
            adjustedTarget += rangeSize
        }
        return adjustedTarget
    }

    private fun smoothWeights(
        context: UpdateContext,
        target: FloatArray,
        speedPerSecond: Float,
    ): FloatArray {
        // Teleporting copies the target weights directly so no blend carries over from the old
        // position.
        if (context.isTeleporting) return target.copyOf()
        return smoothBlendSpaceWeightsBySpeed(
            previous = smoothedWeights,
            target = target,
            deltaTime = context.deltaTime,
            speedPerSecond = speedPerSecond,
        )
    }

    private fun blendPoses(poses: List<Pair<PoseData, Float>>): PoseData {
        if (poses.isEmpty()) return PoseData.empty()
        if (poses.size == 1) return poses[0].first
        val totalWeight = poses.sumOf { it.second.toDouble() }.toFloat()
        // When the weights add up to about zero there is nothing to normalize by, so the first
        // pose is returned unblended.
        if (totalWeight <= 1e-3f) return poses[0].first

        var result = poses[0].first
        var accumulatedWeight = poses[0].second / totalWeight
        for (i in 1 until poses.size) {
            val (pose, rawWeight) = poses[i]
            val normalizedWeight = rawWeight / totalWeight
            // Blends pairwise: alpha is this pose's share of the weight blended so far, which
            // gives each pose its normalized weight. Example with weights 0.5, 0.3, 0.2: the
            // second blend uses 0.3/0.8 = 0.375, the third uses 0.2/1.0 = 0.2.
            val alpha = normalizedWeight / (accumulatedWeight + normalizedWeight)
            result = result.blend(pose, alpha)
            accumulatedWeight += normalizedWeight
        }
        return result
    }

    private fun blendRootMotions(rootMotions: List<Pair<RootMotionData, Float>>): RootMotionData {
        if (rootMotions.isEmpty()) return RootMotionData.ZERO
        if (rootMotions.size == 1) return rootMotions[0].first
        var result = RootMotionData.IDENTITY
        for ((rm, w) in rootMotions) {
            result = result.accumulateWithBlend(rm, w)
        }
        // Sums each root motion scaled by its weight, then makes the result up to full weight.
        return result.makeUpToFullWeight()
    }

    override fun computeChildWeight(targetPort: String, updateContext: UpdateContext): Float {
        val parentWeight = updateContext.weight
        if (parentWeight <= 0f) return 0.0f
        // targetPort 格式为 "sample0", "sample1" 等，提取索引
        val sampleIndex = if (targetPort.startsWith("sample")) {
            targetPort.removePrefix("sample").toIntOrNull() ?: -1
        } else -1
        if (sampleIndex < 0) return parentWeight
        val smoothed = smoothedWeights ?: return parentWeight
        // An index past the weight array gets 0. Before any weights are smoothed, every sample
        // port passes the parent weight through.
        if (sampleIndex >= smoothed.size) return 0.0f
        val blendSpaceWeight = smoothed[sampleIndex].coerceIn(0.0f, 1.0f)
        // Weights of 1e-3 or less count as zero so that nearly unused samples are not evaluated.
        return if (blendSpaceWeight > 1e-3f) parentWeight * blendSpaceWeight else 0.0f
    }

    private fun isSamplePortConnected(sampleIndex: Int): Boolean {
        val portName = "sample$sampleIndex"
        return graphInstance.definition.connections.any { connection ->
            connection.targetNode == id && connection.targetPort == portName
        }
    }

    private fun refreshPlaybackParameters(context: GraphContext) {
        // The camelCase key is read first. The snake_case key is used only when the first gives
        // back a non-finite value.
        val rawPlaySpeed = getFloatParameter("playSpeed", Float.NaN, context)
            .takeIf { it.isFinite() }
            ?: getFloatParameter("play_speed", 1.0f, context)
        // Negative or non-finite speeds fall back to 1.
        playSpeed = rawPlaySpeed.takeIf { it.isFinite() && it >= 0f } ?: 1.0f
        loopEnabled = getBoolParameter("loop", loopEnabled, context)
        inTransitionTime = getFloatParameter("inTransitionTime", Float.NaN, context)
            .takeIf { it.isFinite() && it >= 0f }
            ?: getFloatParameter("in_transition_time", 0f, context).coerceAtLeast(0f)
        outTransitionTime = getFloatParameter("outTransitionTime", Float.NaN, context)
            .takeIf { it.isFinite() && it >= 0f }
            ?: getFloatParameter("out_transition_time", 0f, context).coerceAtLeast(0f)
        refreshSyncMarkerNameRemap(context)
        // Blank tag values count as unset and end up as null.
        clipTag = getStringParameter("clipTag", "", context).ifBlank {
            getStringParameter("clip_tag", "", context)
        }.ifBlank { null }
        stripRootMotionPoseYaw = getBoolParameter("stripRootMotionPoseYaw", false, context) ||
            getBoolParameter("strip_root_motion_pose_yaw", false, context)
        stripRootMotionPoseYawBone = getStringParameter("stripRootMotionPoseYawBone", "", context)
            .ifBlank { getStringParameter("strip_root_motion_pose_yaw_bone", "", context) }
            .ifBlank { null }
    }

}
