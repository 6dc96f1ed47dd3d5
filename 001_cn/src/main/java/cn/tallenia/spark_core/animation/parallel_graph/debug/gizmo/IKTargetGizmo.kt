/*
 * Client-only debug handle for dragging an IK target in the world, drawn as a wireframe sphere
 * with three arrowed axes and, during a constrained drag, a dashed guide line. Picking goes
 * through raycast, which tests the axis segments before the sphere and records hoveredAxis.
 * onDragStart picks an axis from the hit point and sets up a constraint plane and offset, which
 * onDragUpdate needs for every ray-plane step; onDragEnd clears the axis state and reports the
 * result. Separately, an externally written componentPosition is sampled once per tick into a
 * prev/curr pair that rendering interpolates by partialTick.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo

import cn.tallenia.spark_core.animation.IAnimatable

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer

import java.lang.ref.WeakReference

import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

import org.joml.Matrix4f

@OnlyIn(Dist.CLIENT)
class IKTargetGizmo(
    id: String,
    initialPosition: Vec3 = Vec3.ZERO,
    val nodeId: String,
    private val sphereColorOverride: Int? = null,
    private val sphereHoverColorOverride: Int? = null,
    private val axisColorOverrideX: Int? = null,
    private val axisColorOverrideY: Int? = null,
    private val axisColorOverrideZ: Int? = null
) : BaseGizmo(id, initialPosition) {

    /**
     * Receives the final position and the cancelled flag; invoked only after the base drag-end
     * handling has run.
     */
    var onDragEndCallback: ((Vec3, Boolean) -> Unit)? = null
    var animatableRef: WeakReference<IAnimatable<*>>? = null
    /**
     * Volatile so a write from one thread is seen by the tick sampler and by the interpolation
     * fallback; null means no component position is known yet.
     */
    @Volatile
    var componentPosition: Vec3? = null
    @Volatile
    var applyRootMotionStripDelta = true
    /**
     * 按 tick 采样得到的 prev/curr 组件位置，供插值使用。
     */
    @Volatile
    private var sampledComponentPosition: SampledComponentPosition = SampledComponentPosition(null, null)
    /**
     * Reset to zero on every tick sample.
     */
    @Volatile
    var componentUpdatesSinceLastSample: Int = 0
    /**
     * Set by onDragStart when the grab lands near an axis; while set, drag updates are projected
     * onto that axis and the guide line is drawn.
     */
    var selectedAxis: Axis? = null
    /**
     * Rewritten by every raycast call, which clears it first, so it only reflects the most recent
     * pick.
     */
    var hoveredAxis: Axis? = null

    override fun onDragEnd(cancelled: Boolean) {
        // Chosen before the base call, so a cancelled drag reports dragStartPosition rather than
        // wherever the drag left the gizmo.
        val finalPos = if (cancelled) dragStartPosition else this.position
        selectedAxis = null
        hoveredAxis = null

        super.onDragEnd(cancelled)

        onDragEndCallback?.invoke(finalPos, cancelled)
    }

    /**
     * 采样当前组件位置（用于插值渲染）。
     */
    fun sampleComponentPositionForTick() {
        // While dragging, the samples stay frozen at their last values.
        if (dragging) {
            return
        }
        val latest = componentPosition
        val curr = sampledComponentPosition.curr
        // On the first sample both ends take the latest value, so interpolation starts out flat
        // instead of sliding in from null.
        sampledComponentPosition = if (curr == null) {
            SampledComponentPosition(prev = latest, curr = latest)
        } else {
            SampledComponentPosition(prev = curr, curr = latest)
        }
        componentUpdatesSinceLastSample = 0
    }

    /**
     * 渲染时按视觉时间 partialTick 在 prev/curr 之间插值。
     */
    fun getInterpolatedComponentPosition(partialTick: Float): Vec3? {
        val sampled = sampledComponentPosition
        // Before any tick sample exists, the live componentPosition is used directly.
        val curr = sampled.curr ?: componentPosition
        val prev = sampled.prev
        if (curr == null) return null
        if (prev == null) return curr

        // Clamped so a partialTick outside 0..1 never extrapolates; e.g. prev.x = 0, curr.x = 2,
        // partialTick 0.25 gives x = 0.5.
        val t = partialTick.toDouble().coerceIn(0.0, 1.0)
        return Vec3(
            prev.x + (curr.x - prev.x) * t,
            prev.y + (curr.y - prev.y) * t,
            prev.z + (curr.z - prev.z) * t
        )
    }

    override fun render(poseStack: PoseStack, bufferSource: MultiBufferSource, cameraPos: Vec3, partialTick: Float, occluded: Boolean) {
        // Occluded gizmos are drawn at 30% opacity.
        val alpha = if (occluded) 0.3f else 1.0f
        val sphereColor = if (hovered || dragging) {
            sphereHoverColorOverride ?: COLOR_SPHERE_HOVERED
        } else {
            sphereColorOverride ?: COLOR_SPHERE
        }
        renderSphere(poseStack, bufferSource, sphereColor, alpha)

        renderAxes(poseStack, bufferSource, alpha)

        if (dragging && selectedAxis != null) {
            renderAxisGuideLine(poseStack, bufferSource, alpha)
        }
    }

    /**
     * Draws three great circles, in the XY, XZ and YZ planes, each with SPHERE_SEGMENTS line pairs
     * around the pose origin.
     */
    private fun renderSphere(poseStack: PoseStack, bufferSource: MultiBufferSource, color: Int, alpha: Float) {
        val buffer = bufferSource.getBuffer(RenderType.lines())
        val matrix = poseStack.last().pose()

        // Only the RGB bytes are read from the ARGB int; opacity comes from the alpha parameter
        // instead.
        val r = ((color shr 16) and 0xFF) / 255.0f
        val g = ((color shr 8) and 0xFF) / 255.0f
        val b = (color and 0xFF) / 255.0f

        for (i in 0 until SPHERE_SEGMENTS) {
            // Segment i spans angles i/16 to (i+1)/16 of a full turn; for i = 15 the end angle is
            // 2π, which closes the ring.
            val angle1 = (i.toDouble() / SPHERE_SEGMENTS) * Math.PI * 2
            val angle2 = ((i + 1).toDouble() / SPHERE_SEGMENTS) * Math.PI * 2

            val x1 = (cos(angle1) * SPHERE_RADIUS).toFloat()
            val y1 = (sin(angle1) * SPHERE_RADIUS).toFloat()
            val x2 = (cos(angle2) * SPHERE_RADIUS).toFloat()
            val y2 = (sin(angle2) * SPHERE_RADIUS).toFloat()

            // The lines render type consumes vertices in pairs, so each pair here is one segment,
            // and each vertex needs a normal.
            buffer.addVertex(matrix, x1, y1, 0f).setColor(r, g, b, alpha).setNormal(poseStack.last(), 0f, 0f, 1f)
            buffer.addVertex(matrix, x2, y2, 0f).setColor(r, g, b, alpha).setNormal(poseStack.last(), 0f, 0f, 1f)
        }

        for (i in 0 until SPHERE_SEGMENTS) {
            val angle1 = (i.toDouble() / SPHERE_SEGMENTS) * Math.PI * 2
            val angle2 = ((i + 1).toDouble() / SPHERE_SEGMENTS) * Math.PI * 2

            val x1 = (cos(angle1) * SPHERE_RADIUS).toFloat()
            val z1 = (sin(angle1) * SPHERE_RADIUS).toFloat()
            val x2 = (cos(angle2) * SPHERE_RADIUS).toFloat()
            val z2 = (sin(angle2) * SPHERE_RADIUS).toFloat()

            buffer.addVertex(matrix, x1, 0f, z1).setColor(r, g, b, alpha).setNormal(poseStack.last(), 0f, 1f, 0f)
            buffer.addVertex(matrix, x2, 0f, z2).setColor(r, g, b, alpha).setNormal(poseStack.last(), 0f, 1f, 0f)
        }

        for (i in 0 until SPHERE_SEGMENTS) {
            val angle1 = (i.toDouble() / SPHERE_SEGMENTS) * Math.PI * 2
            val angle2 = ((i + 1).toDouble() / SPHERE_SEGMENTS) * Math.PI * 2

            val y1 = (cos(angle1) * SPHERE_RADIUS).toFloat()
            val z1 = (sin(angle1) * SPHERE_RADIUS).toFloat()
            val y2 = (cos(angle2) * SPHERE_RADIUS).toFloat()
            val z2 = (sin(angle2) * SPHERE_RADIUS).toFloat()

            buffer.addVertex(matrix, 0f, y1, z1).setColor(r, g, b, alpha).setNormal(poseStack.last(), 1f, 0f, 0f)
            buffer.addVertex(matrix, 0f, y2, z2).setColor(r, g, b, alpha).setNormal(poseStack.last(), 1f, 0f, 0f)
        }
    }

    private fun renderAxes(poseStack: PoseStack, bufferSource: MultiBufferSource, alpha: Float) {
        val buffer = bufferSource.getBuffer(RenderType.lines())
        val matrix = poseStack.last().pose()
        val len = AXIS_LENGTH.toFloat()

        for (axis in Axis.values()) {
            val isHighlighted = selectedAxis == axis || hoveredAxis == axis

            // Highlight colours are fixed and ignore the per-axis overrides, which only apply to
            // the normal state.
            val color = if (isHighlighted) {
                when (axis) {
                    Axis.X -> 0xFFFF6666.toInt()
                    Axis.Y -> 0xFF44FF44.toInt()
                    Axis.Z -> 0xFF6666FF.toInt()
                }
            } else {
                axisColor(axis)
            }

            val r = ((color shr 16) and 0xFF) / 255.0f
            val g = ((color shr 8) and 0xFF) / 255.0f
            val b = (color and 0xFF) / 255.0f

            val dir = axis.direction
            val endX = (dir.x * len).toFloat()
            val endY = (dir.y * len).toFloat()
            val endZ = (dir.z * len).toFloat()

            // Each shaft uses its own direction as the vertex normal.
            val normal = dir.normalize()
            val nx = normal.x.toFloat()
            val ny = normal.y.toFloat()
            val nz = normal.z.toFloat()

            buffer.addVertex(matrix, 0f, 0f, 0f)
                .setColor(r, g, b, alpha)
                .setNormal(poseStack.last(), nx, ny, nz)
            buffer.addVertex(matrix, endX, endY, endZ)
                .setColor(r, g, b, alpha)
                .setNormal(poseStack.last(), nx, ny, nz)

            renderArrowLines(buffer, poseStack, matrix, dir, endX, endY, endZ, r, g, b, alpha)
        }
    }

    private fun renderArrowLines(
        buffer: VertexConsumer,
        poseStack: PoseStack,
        matrix: Matrix4f,
        dir: Vec3,
        endX: Float,
        endY: Float,
        endZ: Float,
        r: Float, g: Float, b: Float, alpha: Float
    ) {
        // The arrowhead is a four-sided pyramid whose tip is the shaft end.
        val arrowSize = ARROW_SIZE.toFloat()

        // With ARROW_SIZE 0.06 the head is 0.09 long, so its base sits 0.31 along the 0.4 shaft.
        val arrowLength = arrowSize * 1.5f

        // Builds a horizontal perpendicular from the direction; for a near-vertical direction that
        // vector would be near zero, so X is used instead. For the X axis, perp1 = (0,0,-1) and
        // perp2 = X × perp1 = (0,1,0).
        val perp1 = if (kotlin.math.abs(dir.y) < 0.9) {
            Vec3(dir.z, 0.0, -dir.x).normalize()
        } else {
            Vec3(1.0, 0.0, 0.0)
        }
        val perp2 = dir.cross(perp1).normalize()

        val baseX = (endX - dir.x * arrowLength).toFloat()
        val baseY = (endY - dir.y * arrowLength).toFloat()
        val baseZ = (endZ - dir.z * arrowLength).toFloat()

        // Corners are ordered +perp1, +perp2, -perp1, -perp2, so consecutive entries are
        // neighbours around the square base.
        val corners = arrayOf(
            Triple(baseX + (perp1.x * arrowSize).toFloat(), baseY + (perp1.y * arrowSize).toFloat(), baseZ + (perp1.z * arrowSize).toFloat()),
            Triple(baseX + (perp2.x * arrowSize).toFloat(), baseY + (perp2.y * arrowSize).toFloat(), baseZ + (perp2.z * arrowSize).toFloat()),
            Triple(baseX - (perp1.x * arrowSize).toFloat(), baseY - (perp1.y * arrowSize).toFloat(), baseZ - (perp1.z * arrowSize).toFloat()),
            Triple(baseX - (perp2.x * arrowSize).toFloat(), baseY - (perp2.y * arrowSize).toFloat(), baseZ - (perp2.z * arrowSize).toFloat())
        )

        val nx = dir.x.toFloat()
        val ny = dir.y.toFloat()
        val nz = dir.z.toFloat()

        // Four edges from the tip to each base corner.
        for ((cx, cy, cz) in corners) {
            buffer.addVertex(matrix, endX, endY, endZ)
                .setColor(r, g, b, alpha)
                .setNormal(poseStack.last(), nx, ny, nz)
            buffer.addVertex(matrix, cx, cy, cz)
                .setColor(r, g, b, alpha)
                .setNormal(poseStack.last(), nx, ny, nz)
        }

        // Outlines the base square; the modulo joins the last corner back to the first.
        for (i in corners.indices) {
            val (cx1, cy1, cz1) = corners[i]
            val (cx2, cy2, cz2) = corners[(i + 1) % corners.size]
            buffer.addVertex(matrix, cx1, cy1, cz1)
                .setColor(r, g, b, alpha)
                .setNormal(poseStack.last(), nx, ny, nz)
            buffer.addVertex(matrix, cx2, cy2, cz2)
                .setColor(r, g, b, alpha)
                .setNormal(poseStack.last(), nx, ny, nz)
        }

    }

    private fun renderAxisGuideLine(poseStack: PoseStack, bufferSource: MultiBufferSource, alpha: Float) {
        // Guards against the axis being cleared between the caller's check and this read.
        val axis = selectedAxis ?: return
        val buffer = bufferSource.getBuffer(RenderType.lines())
        val matrix = poseStack.last().pose()

        val color = axisColor(axis)

        val r = ((color shr 16) and 0xFF) / 255.0f
        val g = ((color shr 8) and 0xFF) / 255.0f
        val b = (color and 0xFF) / 255.0f

        val dir = axis.direction
        // Ten dashes: the 2.0 line is split into 20 slots of 0.1 and only the even slots are
        // drawn, running from the origin along the positive direction only.
        val lineLength = 2.0
        val segments = 20
        val dashLength = lineLength / segments

        val nx = dir.x.toFloat()
        val ny = dir.y.toFloat()
        val nz = dir.z.toFloat()

        for (i in 0 until segments step 2) {
            val start = dir.scale(i * dashLength)
            // min keeps the last dash end from passing lineLength.
            val end = dir.scale(min((i + 1) * dashLength, lineLength))

            buffer.addVertex(matrix, start.x.toFloat(), start.y.toFloat(), start.z.toFloat())
                .setColor(r, g, b, alpha * 0.5f)
                .setNormal(poseStack.last(), nx, ny, nz)
            buffer.addVertex(matrix, end.x.toFloat(), end.y.toFloat(), end.z.toFloat())
                .setColor(r, g, b, alpha * 0.5f)
                .setNormal(poseStack.last(), nx, ny, nz)
        }
    }

    override fun onDragUpdate(rayOrigin: Vec3, rayDirection: Vec3, shiftHeld: Boolean, ctrlHeld: Boolean) {
        // Updates before onDragStart has set up the plane and offset are ignored.
        if (!dragging) return

        val planeNormal = constraintPlaneNormal
        // A ray parallel to the plane gives no intersection, and the gizmo then stays where it is
        // for this update.
        val intersection = rayPlaneIntersection(rayOrigin, rayDirection, constraintPlanePoint, planeNormal)
        if (intersection != null) {
            // Adding the offset keeps the grabbed point under the cursor instead of snapping the
            // centre to it.
            var newPos = intersection.add(dragOffset)

            selectedAxis?.let { axis ->
                newPos = constrainToAxis(newPos, axis)
            }

            position = newPos
            onValueChanged?.invoke(newPos)
        }
    }

    /**
     * Returns a hit distance, with axis hits taking priority over the sphere; the sphere is tested
     * only if no axis was hit.
     */
    override fun raycast(rayOrigin: Vec3, rayDirection: Vec3): Double? {
        hoveredAxis = null
        var closestDistance: Double? = null

        for (axis in Axis.values()) {
            val segStart = position
            val segEnd = segStart.add(axis.direction.scale(AXIS_LENGTH))
            val distance = lineSegmentRaycast(rayOrigin, rayDirection, segStart, segEnd, AXIS_HIT_RADIUS)
            // When several axes are hit, the nearest one along the ray wins and becomes
            // hoveredAxis.
            if (distance != null && (closestDistance == null || distance < closestDistance)) {
                closestDistance = distance
                hoveredAxis = axis
            }
        }

        closestDistance?.let { return it }

        return sphereRaycast(rayOrigin, rayDirection, position, HIT_RADIUS)
    }

    /**
     * Approximates a thick segment by 11 spheres placed evenly from start to end, 0.04 apart for a
     * 0.4 axis; it returns the first sphere hit in order from the start, not the nearest one.
     */
    private fun lineSegmentRaycast(
        rayOrigin: Vec3,
        rayDirection: Vec3,
        segStart: Vec3,
        segEnd: Vec3,
        radius: Double
    ): Double? {
        val segDir = segEnd.subtract(segStart).normalize()
        val segLength = segEnd.subtract(segStart).length()

        val samples = 10
        for (i in 0..samples) {
            val t = i.toDouble() / samples
            val point = segStart.add(segDir.scale(t * segLength))
            val distance = sphereRaycast(rayOrigin, rayDirection, point, radius)
            if (distance != null) {
                return distance
            }
        }
        return null
    }

    /**
     * Records dragStartPosition for a possible cancel, then builds the plane that onDragUpdate
     * intersects.
     */
    override fun onDragStart(hitPoint: Vec3, cameraPos: Vec3, cameraDirection: Vec3) {
        dragging = true
        dragStartPosition = position

        val axis = findHitAxis(hitPoint, cameraPos, cameraDirection)
        selectedAxis = axis

        if (axis != null) {
            val axisDir = axis.direction
            // a × (c × a) is the part of the camera direction perpendicular to the axis, giving a
            // plane that contains the axis and faces the camera as far as it can. It is near zero
            // when looking straight down the axis, hence the fallback to an up-facing plane.
            val constraintNormal = axisDir.cross(cameraDirection.cross(axisDir)).normalize()
            if (constraintNormal.lengthSqr() < 1e-6) {
                constraintPlaneNormal = Vec3(0.0, 1.0, 0.0)
            } else {
                constraintPlaneNormal = constraintNormal
            }
        } else {
            // A free drag moves in a plane facing the camera through the current position.
            constraintPlaneNormal = cameraDirection.normalize()
        }

        constraintPlanePoint = position

        // Offset from the grabbed point to the centre, later added back to each plane
        // intersection.
        dragOffset = position.subtract(hitPoint)
    }

    /**
     * Chooses the axis whose shaft segment is closest to the hit point, among those within
     * AXIS_HIT_RADIUS; returns null for a hit on the sphere alone.
     */
    private fun findHitAxis(hitPoint: Vec3, cameraPos: Vec3, cameraDirection: Vec3): Axis? {
        var closestAxis: Axis? = null
        var minDistance = Double.MAX_VALUE

        for (axis in Axis.values()) {
            val segStart = position
            val segEnd = segStart.add(axis.direction.scale(AXIS_LENGTH))

            val distance = pointToLineSegmentDistance(hitPoint, segStart, segEnd)
            if (distance < AXIS_HIT_RADIUS && distance < minDistance) {
                minDistance = distance
                closestAxis = axis
            }
        }

        return closestAxis
    }

    /**
     * Projects the point onto the segment with a clamped parameter; e.g. a segment from 0 to
     * (0.4,0,0) and a point (0.5,0.1,0) give t = 1.25, clamped to 1, so the distance is measured
     * to (0.4,0,0).
     */
    private fun pointToLineSegmentDistance(point: Vec3, segStart: Vec3, segEnd: Vec3): Double {
        val segDir = segEnd.subtract(segStart)
        val segLengthSq = segDir.lengthSqr()

        // A near-zero-length segment would divide by about zero, so the distance to its start is
        // returned instead.
        if (segLengthSq < 1e-6) {
            return point.distanceTo(segStart)
        }

        val t = point.subtract(segStart).dot(segDir) / segLengthSq
        val clampedT = t.coerceIn(0.0, 1.0)

        val closestPoint = segStart.add(segDir.scale(clampedT))
        return point.distanceTo(closestPoint)
    }

    /**
     * Keeps only the movement along the axis relative to the current position; e.g. an offset of
     * (0.3, 0.2, -0.1) on X moves the gizmo by (0.3, 0, 0).
     */
    private fun constrainToAxis(pos: Vec3, axis: Axis): Vec3 {
        val axisDir = axis.direction
        val projection = pos.subtract(position).dot(axisDir)
        return position.add(axisDir.scale(projection))
    }

    /**
     * An override colour, when given, replaces the enum default for that axis.
     */
    private fun axisColor(axis: Axis): Int {
        return when (axis) {
            Axis.X -> axisColorOverrideX ?: axis.color
            Axis.Y -> axisColorOverrideY ?: axis.color
            Axis.Z -> axisColorOverrideZ ?: axis.color
        }
    }

    /**
     * Lengths and radii share the units of the positions and rays, and the hit radii are wider
     * than the drawn shapes so picking is easier.
     */
    companion object {

        const val SPHERE_RADIUS = 0.15

        const val HIT_RADIUS = 0.25

        const val AXIS_LENGTH = 0.4

        const val AXIS_WIDTH = 0.04f

        const val AXIS_HIT_RADIUS = 0.08

        const val ARROW_SIZE = 0.06

        val COLOR_SPHERE = 0xFF60A5FA.toInt()
        val COLOR_SPHERE_HOVERED = 0xFF93C5FD.toInt()

        val COLOR_X_AXIS = 0xFFEF4444.toInt()
        val COLOR_Y_AXIS = 0xFF22C55E.toInt()
        val COLOR_Z_AXIS = 0xFF3B82F6.toInt()

        const val SPHERE_SEGMENTS = 16
    }

    /**
     * Each direction is a unit vector, so scaling it by a length gives a point that distance along
     * the axis.
     */
    enum class Axis(val direction: Vec3, val color: Int) {
        X(Vec3(1.0, 0.0, 0.0), COLOR_X_AXIS),
        Y(Vec3(0.0, 1.0, 0.0), COLOR_Y_AXIS),
        Z(Vec3(0.0, 0.0, 1.0), COLOR_Z_AXIS)
    }

    private data class SampledComponentPosition(
        val prev: Vec3?,
        val curr: Vec3?
    )
}
