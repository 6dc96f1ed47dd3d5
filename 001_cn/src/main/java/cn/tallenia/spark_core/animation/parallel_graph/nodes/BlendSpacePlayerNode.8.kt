package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.AnimState
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.definition.BlendSpaceDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.BlendSpaceSample
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import kotlin.comparisons.compareBy

class BlendSpacePlayerNode : NodeInstance() {

    // ── 状态 ──
    private var blendSpaceDefinition: BlendSpaceDefinition? = null

    /**
     * These values are null until the first evaluation. The debug output reports them as they are.
     */
    private var smoothedX: Float? = null
    private var smoothedY: Float? = null
    private var smoothedWeights: FloatArray? = null

    private val internalSampleStates = mutableMapOf<Int, InternalSampleState>()

    // ── 三角剖分 ──
    private var triangles: List<Triangle>? = null

    private fun updateInternalSampleRootMotion(sampleIndex: Int, ai: AnimInstance, context: GraphContext) {
        val state = internalSampleStates.getOrPut(sampleIndex) { InternalSampleState() }

        // An idle instance contributes no motion and leaves prevAnimTime untouched.
        if (ai.state == AnimState.IDLE) {
            state.lastRootMotion = RootMotionData.ZERO
            return
        }

        val animController = context.animController
        val modelOrigin = context.modelController.model?.origin
        val rootBoneName = animController.resolveRootMotionBoneName(modelOrigin, ai)

        // Without an animated root bone there is nothing to extract, but the time is still
        // recorded so that a later update does not read a stale interval.
        if (ai.origin.getBoneAnimation(rootBoneName) == null) {
            state.lastRootMotion = RootMotionData.ZERO
            state.prevAnimTime = ai.typedTime
            state.hasInitializedTime = true
            return
        }
        val currentTime = ai.typedTime
        val animOrigin = context.modelController.model?.origin

        // On the first update prevAnimTime has not been set by this method yet, so the delta is
        // taken from whatever value the state started with.
        val rootMotion = if (!state.hasInitializedTime) {
            state.hasInitializedTime = true
            computeRootMotionDelta(ai, rootBoneName, state.prevAnimTime, currentTime, animOrigin)
        }

        else if (isLoopSeam(state.prevAnimTime, currentTime)) {
            computeLoopRootMotionDelta(ai, rootBoneName, state.prevAnimTime, currentTime, animOrigin)
        }

        else {
            computeRootMotionDelta(ai, rootBoneName, state.prevAnimTime, currentTime, animOrigin)
        }

        state.prevAnimTime = currentTime
        state.lastRootMotion = rootMotion
    }

    private fun computeRootMotionDelta(
        ai: AnimInstance,
        rootBoneName: String,
        startTime: Float,
        endTime: Float,
        animOrigin: cn.tallenia.spark_core.animation.model.origin.OModel?
    ): RootMotionData {
        val startRootPose = sampleRootBoneAt(ai, rootBoneName, startTime, animOrigin)
        val endRootPose = sampleRootBoneAt(ai, rootBoneName, endTime, animOrigin)
        if (startRootPose != null && endRootPose != null) {
            return RootMotionData(
                endRootPose.position.subtract(startRootPose.position),
                computeDeltaRotation(startRootPose.rotation, endRootPose.rotation),
                1f,
                1f
            )
        }
        return RootMotionData.ZERO
    }

    private fun computeLoopRootMotionDelta(
        ai: AnimInstance,
        rootBoneName: String,
        prevTime: Float,
        currentTime: Float,
        animOrigin: OModel?
    ): RootMotionData {
        val startRootPose = sampleRootBoneAt(ai, rootBoneName, 0f, animOrigin)
        val endRootPose = sampleRootBoneAt(ai, rootBoneName, ai.maxLength, animOrigin)
        val prevRootPose = sampleRootBoneAt(ai, rootBoneName, prevTime, animOrigin)
        val currentRootPose = sampleRootBoneAt(ai, rootBoneName, currentTime, animOrigin)
        if (startRootPose != null && endRootPose != null && prevRootPose != null && currentRootPose != null) {
            // Movement from the previous time to the clip end, plus from the clip start to the current time
            val deltaPos = endRootPose.position.subtract(prevRootPose.position)
                .add(currentRootPose.position.subtract(startRootPose.position))
            val loopDeltaRot = computeDeltaRotation(startRootPose.rotation, endRootPose.rotation)
            val deltaPrevToCurrent = computeDeltaRotation(prevRootPose.rotation, currentRootPose.rotation)
            // The whole-clip rotation is composed with the in-clip delta between the two sampled
            // times, so one wrapped step accumulates both pieces.
            return RootMotionData(deltaPos, Quaternionf(loopDeltaRot).mul(deltaPrevToCurrent), 1f, 1f)
        }
        return RootMotionData.ZERO
    }

    // Time going backwards means the clip wrapped around
    private fun isLoopSeam(prevTime: Float, currentTime: Float): Boolean {
        val dt = currentTime - prevTime
        // The small tolerance keeps float jitter from counting as a wrap; only a backward step of
        // more than 0.0001 counts as a seam.
        return dt < -0.0001f
    }

    private fun computeDeltaRotation(prevRot: Vec3, currentRot: Vec3): Quaternionf {
        // Euler angles are applied as Z, then Y, then X; the vectors must use the same axis order
        // the samples were authored in, or the deltas drift.
        val prevQuat = Quaternionf().rotateZYX(prevRot.z.toFloat(), prevRot.y.toFloat(), prevRot.x.toFloat())
        val currentQuat = Quaternionf().rotateZYX(currentRot.z.toFloat(), currentRot.y.toFloat(), currentRot.x.toFloat())
        // Delta taken in the parent frame: inverse(prev) then premultiplied by current gives
        // current * prev⁻¹, so applying it to the previous rotation yields the current one.
        return Quaternionf(prevQuat).invert().premul(currentQuat)
    }

    override val debugCustomData: Map<String, Any?>
        get() {
            val def = blendSpaceDefinition
            return mapOf(
                "blendSpaceId" to def?.id,
                "type" to def?.type?.name,
                "x" to smoothedX,
                "y" to smoothedY,
                "weights" to smoothedWeights?.toList(),
                "activeSamples" to activeSampleDebugSummary(),
                "sampleCount" to def?.sampleCount,
                "triangleCount" to triangles?.size,
                "targetWeightInterpolationSpeedPerSec" to def?.effectiveTargetWeightInterpolationSpeedPerSec
            )
        }

    private fun buildDelaunayTriangulation(samples: List<BlendSpaceSample>): List<Triangle> {
        // Fewer than three samples cannot form a triangle.
        if (samples.size < 3) return emptyList()

        data class Edge(
            val x0: Float, val y0: Float, val idx0: Int,
            val x1: Float, val y1: Float, val idx1: Int
        ) {
            fun matches(other: Edge): Boolean {
                return (idx0 == other.idx0 && idx1 == other.idx1) ||
                       (idx0 == other.idx1 && idx1 == other.idx0)
            }
        }

        // Sort the samples while keeping their original list indices
        val sortedWithIdx = samples.mapIndexed { i, s -> i to s }
            .sortedWith(compareBy({ it.second.x }, { it.second.y }, { it.first }))
        val indexMap = sortedWithIdx.map { it.first }
        val sortedSamples = sortedWithIdx.map { it.second }

        val minX = sortedSamples.minOf { it.x }
        val maxX = sortedSamples.maxOf { it.x }
        val minY = sortedSamples.minOf { it.y }
        val maxY = sortedSamples.maxOf { it.y }

        val dx = maxX - minX
        val dy = maxY - minY
        // The padding is ten times the larger extent, with a floor of 1 so that samples lying all
        // on one point or one line still get a super triangle. Example: points spanning 0..2 in x
        // and 0..1 in y give deltaMax = 20.
        val deltaMax = maxOf(dx, dy, 1f) * 10f

        val midX = (minX + maxX) / 2f
        val midY = (minY + maxY) / 2f

        // 超级三角形
        val superTriangle = Triangle(
            midX - deltaMax, midY - deltaMax, -1,
            midX, midY + deltaMax, -2,
            midX + deltaMax, midY - deltaMax, -3
        ).ensureCCW()

        val triangulation = mutableListOf(superTriangle)

        // Insert each point, remove triangles whose circumcircle contains it and fill the hole
        sortedSamples.forEachIndexed { trueIdx, point ->
            val originalListIndex = indexMap[trueIdx]
            val badTriangles = triangulation.filter { it.isPointInCircumcircle(point.x, point.y) }
            val polygon = badTriangles.flatMap { tri ->
                listOf(
                    Edge(tri.x0, tri.y0, tri.listIndex0, tri.x1, tri.y1, tri.listIndex1),
                    Edge(tri.x1, tri.y1, tri.listIndex1, tri.x2, tri.y2, tri.listIndex2),
                    Edge(tri.x2, tri.y2, tri.listIndex2, tri.x0, tri.y0, tri.listIndex0)
                )
            }
            // An edge shared by two bad triangles lies inside the hole. Only edges appearing once
            // form its boundary.
            val boundaryEdges = polygon.filter { edge ->
                polygon.count { it.matches(edge) } == 1
            }
            triangulation.removeAll(badTriangles)
            for (edge in boundaryEdges) {
                val newTri = Triangle(
                    edge.x0, edge.y0, edge.idx0,
                    edge.x1, edge.y1, edge.idx1,
                    point.x, point.y, originalListIndex
                ).ensureCCW()
                // Near-degenerate triangles, such as those from collinear points, are dropped so
                // that later barycentric math never divides by about zero area.
                if (kotlin.math.abs(newTri.signedArea()) > 0.0001f) {
                    triangulation.add(newTri)
                }
            }
        }

        // Any triangle touching a super-triangle vertex (negative index) is discarded. The result
        // can be empty, for example when all samples are collinear.
        val finalTriangles = triangulation.filter { tri ->
            tri.listIndex0 >= 0 && tri.listIndex1 >= 0 && tri.listIndex2 >= 0
        }
        return finalTriangles
    }

    private fun triangleArea(x0: Float, y0: Float, x1: Float, y1: Float, x2: Float, y2: Float): Float =
        0.5f * ((x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0))
}
