/*
 * Draws a client-side debug overlay of predicted foot and stair paths for the entity targeted
 * through DebugBridge. onRenderLevel gathers the diagnostics, moves the pose stack into
 * camera-relative space, and passes each path to drawStairTrajectory, drawFootTrajectory and
 * drawForcedFootLockTarget. Those methods build every shape from drawCross and drawLine. Both
 * write vertex pairs into one shared line buffer that onRenderLevel flushes at the end, so all
 * drawing must happen between its pushPose and endBatch.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.overlay

import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.DebugRenderTypes

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer

import net.minecraft.client.Minecraft
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.RenderLevelStageEvent

/**
 * PredictIK overlay only:
 * - draws foot trajectories
 * - draws stair trajectory
 * - draws red progress guide line
 * - draws cyan forced-lock target
 * - draws reference crosses for foot/stair start and end
 */
@OnlyIn(Dist.CLIENT)
object PredictIkTrajectoryRenderer {

    /**
     * Marker sizes are half the arm length of each cross in world units, so a start cross spans
     * 0.09 along each axis.
     */
    private const val START_MARKER_SIZE = 0.045
    private const val END_MARKER_SIZE = 0.065
    private const val FORCED_LOCK_MARKER_SIZE = 0.09
    private const val PROGRESS_MARKER_COLOR = -0x00B2B1
    private const val PROGRESS_GUIDE_ALPHA = 0.95f

    @SubscribeEvent
    fun onRenderLevel(event: RenderLevelStageEvent) {
        // The event fires once for each render stage, so without this check the overlay would be
        // drawn several times per frame.
        if (event.stage != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return
        if (!DebugBridge.predictIkTrajectoryVisible) return

        val mc = Minecraft.getInstance()
        // A missing controller, entity or graph, or diagnostics with no data, returns before a
        // buffer is fetched or the pose stack is pushed, so there is nothing to undo.
        val controller = DebugBridge.getTargetGraphController() ?: return
        val entity = DebugBridge.getTargetEntity() ?: return
        val graph = controller.graphInstance ?: return
        val diagnostics = buildPredictIkOverlayDiagnostics(graph, entity)
        if (!diagnostics.hasAnyData()) return

        val camPos = event.camera.position
        val poseStack = event.poseStack
        val bufferSource = mc.renderBuffers().bufferSource()
        val buffer = bufferSource.getBuffer(DebugRenderTypes.linesNoDepth())
        poseStack.pushPose()
        // Shifting by the negative camera position lets every helper pass raw world coordinates as
        // vertex positions. popPose below undoes the shift before the batch is flushed.
        poseStack.translate(-camPos.x, -camPos.y, -camPos.z)

        diagnostics.stairPath?.takeIf { it.hasData() }?.let { drawStairTrajectory(poseStack, buffer, it) }
        val footTrajectories = listOf(diagnostics.left, diagnostics.right)
        // With no focused side both feet are drawn; otherwise only the trajectories whose side
        // isFocusedSide accepts are drawn.
        if (diagnostics.focusedSide == null) {
            footTrajectories.forEach { drawFootTrajectory(poseStack, buffer, it) }
        } else {
            footTrajectories
                .filter { diagnostics.isFocusedSide(it.side) }
                .forEach { drawFootTrajectory(poseStack, buffer, it) }
        }
        // Forced-lock crosses skip the focus filter, so a foot's target still shows while the
        // other side is focused.
        footTrajectories.forEach { drawForcedFootLockTarget(poseStack, buffer, it) }

        poseStack.popPose()
        bufferSource.endBatch()
    }

    /**
     * Markers here do not depend on the two-point minimum for segments, so a path with one point
     * still gets its end cross and progress guide.
     */
    private fun drawFootTrajectory(
        poseStack: PoseStack,
        buffer: VertexConsumer,
        trajectory: PredictIkFootOverlayDiagnostics
    ) {
        val displayPoints = trajectory.displayPoints
        if (displayPoints.size >= 2) {
            displayPoints.zipWithNext().forEach { (from, to) ->
                drawLine(
                    poseStack,
                    buffer,
                    from.pointWorld,
                    to.pointWorld,
                    trajectory.color
                )
            }
        }

        trajectory.startGround?.let {
            drawCross(poseStack, buffer, it, START_MARKER_SIZE, -0x1)
        }
        displayPoints.lastOrNull()?.let {
            drawCross(poseStack, buffer, it.pointWorld, END_MARKER_SIZE, -0x002E9A)
        }

        // The sampled progress point is joined to a point straight above or below it at the
        // baseline height: startGround's y, else the first display point's y. For example, a
        // sample at (1, 2.3, 4) with a startGround y of 2.0 gives a segment to (1, 2.0, 4), with
        // squared length 0.09.
        trajectory.stepProgress?.toFloat()?.let { progress ->
            val progressPoint = samplePredictIkOverlayPathPoint(displayPoints, progress)
            if (progressPoint != null) {
                // If neither source exists, the baseline equals the sample, and the check below
                // skips that zero-length segment.
                val baselineY = trajectory.startGround?.y ?: displayPoints.firstOrNull()?.pointWorld?.y ?: progressPoint.y
                val baselinePoint = Vec3(progressPoint.x, baselineY, progressPoint.z)
                if (progressPoint.distanceToSqr(baselinePoint) > 1e-8) {
                    drawLine(
                        poseStack,
                        buffer,
                        progressPoint,
                        baselinePoint,
                        withAlpha(PROGRESS_MARKER_COLOR, PROGRESS_GUIDE_ALPHA)
                    )
                }
            }
        }
    }

    private fun drawForcedFootLockTarget(
        poseStack: PoseStack,
        buffer: VertexConsumer,
        trajectory: PredictIkFootOverlayDiagnostics
    ) {
        // A stored target is not enough on its own; forcedLockActive must also be true for the
        // cross to be drawn.
        trajectory.forcedLockWorldTarget
            ?.takeIf { trajectory.forcedLockActive }
            ?.let { drawCross(poseStack, buffer, it, FORCED_LOCK_MARKER_SIZE, -0xDD2C12) }
    }

    /**
     * Unlike the foot path, the end cross uses endGround rather than the last point, and a path
     * with fewer than two points draws nothing, markers included.
     */
    private fun drawStairTrajectory(
        poseStack: PoseStack,
        buffer: VertexConsumer,
        trajectory: StairPathOverlayDiagnostics
    ) {
        val displayPoints = trajectory.displayPoints
        if (displayPoints.size < 2) return

        displayPoints.zipWithNext().forEach { (from, to) ->
            drawLine(
                poseStack,
                buffer,
                from.pointWorld,
                to.pointWorld,
                trajectory.color
            )
        }

        trajectory.startGround?.let {
            drawCross(poseStack, buffer, it, START_MARKER_SIZE, -0x1)
        }
        trajectory.endGround?.let {
            drawCross(poseStack, buffer, it, END_MARKER_SIZE, -0x002E9A)
        }
        trajectory.progress?.toFloat()?.let { progress ->
            val progressPoint = samplePredictIkOverlayPathPoint(displayPoints, progress)
            if (progressPoint != null) {
                val baselineY = trajectory.startGround?.y ?: displayPoints.firstOrNull()?.pointWorld?.y ?: progressPoint.y
                val baselinePoint = Vec3(progressPoint.x, baselineY, progressPoint.z)
                if (progressPoint.distanceToSqr(baselinePoint) > 1e-8) {
                    drawLine(
                        poseStack,
                        buffer,
                        progressPoint,
                        baselinePoint,
                        withAlpha(PROGRESS_MARKER_COLOR, PROGRESS_GUIDE_ALPHA)
                    )
                }
            }
        }
    }

    private fun drawLine(
        poseStack: PoseStack,
        buffer: VertexConsumer,
        start: Vec3,
        end: Vec3,
        rgba: Int
    ) {
        val (r, g, b, a) = rgbaToFloats(rgba)
        val matrix = poseStack.last().pose()
        val dx = (end.x - start.x).toFloat()
        val dy = (end.y - start.y).toFloat()
        val dz = (end.z - start.z).toFloat()
        val len = kotlin.math.sqrt(dx * dx + dy * dy + dz * dz)
        // The normal is the segment's unit direction, stored on both vertices. For example,
        // (0,0,0) to (0,3,4) gives length 5 and normal (0, 0.6, 0.8). Segments shorter than 1e-6
        // fall back to (0, 1, 0) to avoid dividing by almost zero.
        val nx = if (len > 1e-6f) dx / len else 0f
        val ny = if (len > 1e-6f) dy / len else 1f
        val nz = if (len > 1e-6f) dz / len else 0f

        buffer.addVertex(matrix, start.x.toFloat(), start.y.toFloat(), start.z.toFloat())
            .setColor(r, g, b, a)
            .setNormal(poseStack.last(), nx, ny, nz)
        buffer.addVertex(matrix, end.x.toFloat(), end.y.toFloat(), end.z.toFloat())
            .setColor(r, g, b, a)
            .setNormal(poseStack.last(), nx, ny, nz)
    }

    /**
     * Alpha is read from the top byte and red, green and blue from the next three, each scaled to
     * 0..1. For example, -0x1 has all bits set and unpacks to 1f for every channel.
     */
    private fun rgbaToFloats(rgba: Int): FloatArray {
        val a = ((rgba ushr 24) and 0xFF) / 255f
        val r = ((rgba ushr 16) and 0xFF) / 255f
        val g = ((rgba ushr 8) and 0xFF) / 255f
        val b = (rgba and 0xFF) / 255f
        return floatArrayOf(r, g, b, a)
    }

    /**
     * Draws three axis-aligned segments through center, each running from -size to +size, so with
     * END_MARKER_SIZE each arm spans 0.13.
     */
    private fun drawCross(
        poseStack: PoseStack,
        buffer: VertexConsumer,
        center: Vec3,
        size: Double,
        rgba: Int
    ) {
        val x1 = center.add(-size, 0.0, 0.0)
        val x2 = center.add(size, 0.0, 0.0)
        drawLine(poseStack, buffer, x1, x2, rgba)

        val y1 = center.add(0.0, -size, 0.0)
        val y2 = center.add(0.0, size, 0.0)
        drawLine(poseStack, buffer, y1, y2, rgba)

        val z1 = center.add(0.0, 0.0, -size)
        val z2 = center.add(0.0, 0.0, size)
        drawLine(poseStack, buffer, z1, z2, rgba)
    }
}
