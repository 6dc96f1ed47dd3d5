/*
 * Collects root motion samples for each entity and draws them as debug lines for one entity: the
 * debug target, or the local player if there is none. recordSample adds each sample to a buffer
 * keyed by entity id and may log it, throttled per entity through shouldLog. render looks up that
 * entity's buffer, shifts every segment so the latest recorded point sits on the entity, and draws
 * the raw path and, where it differs, the warped path. Settings are volatile fields read on each
 * call, and both maps are concurrent, so recording and rendering share state without other
 * locking.
 */
package cn.tallenia.spark_core.visual_effect.rootmotion

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.animation.parallel_graph.debug.overlay.DebugBridge
import cn.tallenia.spark_core.physics.level.PhysicsLevel
import cn.tallenia.spark_core.visual_effect.VisualEffectRenderer
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sqrt

@OnlyIn(Dist.CLIENT)
class RootMotionTrajectoryDebugRenderer : VisualEffectRenderer() {

    /**
     * When false, both recordSample and render return at once, but buffers already filled are kept
     * until clear().
     */
    @Volatile
    var isEnabled: Boolean = false

    @Volatile
    var maxSegments: Int = 120

    @Volatile
    var resetDistance: Double = 6.0

    @Volatile
    var maxRenderDistance: Double = 96.0

    /**
     * The vertical lifts keep the raw and warped lines apart where they would otherwise overlap.
     */
    @Volatile
    var rawYOffset: Double = 0.02

    @Volatile
    var warpYOffset: Double = 0.0

    @Volatile
    var hideWarpWhenNoDifference: Boolean = true

    @Volatile
    var warpHideEps: Double = 0.001

    /**
     * Minimum gap between log lines for one entity; zero or negative turns throttling off.
     */
    @Volatile
    var logIntervalMs: Long = 500

    @Volatile
    var logDeltaEps: Double = 0.05

    private val logger = SparkCore.logger("RootMotionTrajectory")
    private val lastLogTimeByEntity = ConcurrentHashMap<Int, Long>()
    private val buffers = ConcurrentHashMap<Int, RootMotionTrajectoryBuffer>()

    fun clear() {
        buffers.clear()
    }

    fun recordSample(
        entityId: Int,
        anchor: Vec3,
        rawDelta: Vec3,
        warpedDelta: Vec3,
        warpActive: Boolean = true,
        ownerDebug: String? = null
    ) {
        if (!isEnabled) return
        val eps = 1.0e-6
        // Samples where both deltas are shorter than 1e-6 are dropped before any buffer exists, so
        // an entity that never moves never gets one.
        if (rawDelta.lengthSqr() < eps * eps && warpedDelta.lengthSqr() < eps * eps) return
        // maxSegments and resetDistance are read only when an entity's buffer is first made, so
        // later changes reach existing buffers only after clear().
        val buffer = buffers.computeIfAbsent(entityId) { RootMotionTrajectoryBuffer(maxSegments, resetDistance) }
        // Both positions are taken before addSample so the log can show the state before and after
        // this sample.
        val prevWarp = buffer.currentWarpPos()
        val prevRaw = buffer.currentRawPos()
        buffer.addSample(anchor, rawDelta, warpedDelta, warpActive)
        if (logger.isInfoEnabled) {
            // Squared distances are compared: with resetDistance 6 the limit is 36. A first
            // sample, with no warped position yet, always counts as a reset.
            val reset = prevWarp == null || prevWarp.distanceToSqr(anchor) > resetDistance * resetDistance
            val diffSqr = rawDelta.subtract(warpedDelta).lengthSqr()
            val mismatchWithoutWarp = !warpActive && diffSqr > warpHideEps * warpHideEps
            val largeDiff = diffSqr > logDeltaEps * logDeltaEps
            // shouldLog comes last, so the throttle time only moves forward when a line is
            // actually written.
            if ((reset || mismatchWithoutWarp || largeDiff) && shouldLog(entityId)) {
                logger.info(
                    "[RootMotionTraj] id={} reset={} warpActive={} diff={} owner={} anchor={} rawDelta={} warpedDelta={} prevRaw={} prevWarp={} newWarp={}",
                    entityId,
                    reset,
                    warpActive,
                    String.format(Locale.ROOT, "%.5f", sqrt(diffSqr)),
                    ownerDebug ?: "null",
                    anchor,
                    rawDelta,
                    warpedDelta,
                    prevRaw,
                    prevWarp,
                    buffer.currentWarpPos()
                )
            }
        }
    }

    override fun tick() {}

    override fun physTick(physLevel: PhysicsLevel) {}

    override fun render(
        mc: Minecraft,
        camPos: Vec3,
        poseStack: PoseStack,
        bufferSource: MultiBufferSource,
        partialTicks: Float
    ) {
        if (!isEnabled) return
        val level = mc.level ?: return
        val entity = DebugBridge.getTargetEntity() ?: mc.player ?: return
        if (entity.level() != level) return
        if (entity.distanceToSqr(camPos) > maxRenderDistance * maxRenderDistance) return

        val buffer = buffers[entity.id] ?: return
        val segments = buffer.segments()
        if (segments.isEmpty()) return

        // The warped end point is preferred and the raw one is the fallback; whichever is found is
        // moved onto the entity.
        val anchorPos = buffer.currentWarpPos() ?: buffer.currentRawPos() ?: return
        // Shift the recorded trajectory so its latest point sits on the entity's current position
        val rebaseOffset = entity.position().subtract(anchorPos)
        val lineBuffer = bufferSource.getBuffer(RenderType.lines())

        poseStack.pushPose()
        // Vertices are then given in world coordinates and end up relative to the camera.
        poseStack.translate(-camPos.x, -camPos.y, -camPos.z)

        val rawColor = floatArrayOf(0.25f, 0.85f, 1.0f, 0.9f)
        val warpColorActive = floatArrayOf(1.0f, 0.35f, 0.9f, 0.9f)
        val warpColorInactive = floatArrayOf(1.0f, 0.75f, 0.2f, 0.9f)
        val epsSqr = warpHideEps * warpHideEps
        for (seg in segments) {
            val rawStart = seg.rawStart.add(rebaseOffset).add(0.0, rawYOffset, 0.0)
            val rawEnd = seg.rawEnd.add(rebaseOffset).add(0.0, rawYOffset, 0.0)
            drawLine(poseStack, lineBuffer, rawStart, rawEnd, rawColor)

            // Uses unshifted positions: with warpHideEps 0.001 both endpoint gaps must be within
            // 1e-6 squared for the warp line to be skipped.
            val hideWarp = hideWarpWhenNoDifference &&
                    seg.rawStart.distanceToSqr(seg.warpStart) <= epsSqr &&
                    seg.rawEnd.distanceToSqr(seg.warpEnd) <= epsSqr
            if (!hideWarp) {
                val warpStart = seg.warpStart.add(rebaseOffset).add(0.0, warpYOffset, 0.0)
                val warpEnd = seg.warpEnd.add(rebaseOffset).add(0.0, warpYOffset, 0.0)
                val warpColor = if (seg.warpActive) warpColorActive else warpColorInactive
                drawLine(poseStack, lineBuffer, warpStart, warpEnd, warpColor)
            }
        }

        poseStack.popPose()
    }

    private fun shouldLog(entityId: Int): Boolean {
        val now = System.nanoTime()
        // For example, 500 ms gives 500,000,000 ns; negative values are clamped to 0, which lets
        // every call log.
        val minIntervalNs = logIntervalMs.coerceAtLeast(0L) * 1_000_000L
        if (minIntervalNs <= 0L) return true
        val last = lastLogTimeByEntity[entityId] ?: 0L
        if (now - last < minIntervalNs) return false
        lastLogTimeByEntity[entityId] = now
        return true
    }

    private fun drawLine(
        poseStack: PoseStack,
        buffer: VertexConsumer,
        start: Vec3,
        end: Vec3,
        color: FloatArray
    ) {
        val r = color[0]
        val g = color[1]
        val b = color[2]
        val a = color[3]
        val matrix = poseStack.last().pose()
        // The line direction is sent as the normal; a zero-length segment falls back to straight
        // up (0, 1, 0) so no division by zero occurs.
        val dx = (end.x - start.x).toFloat()
        val dy = (end.y - start.y).toFloat()
        val dz = (end.z - start.z).toFloat()
        val len = kotlin.math.sqrt((dx * dx + dy * dy + dz * dz).toDouble()).toFloat()
        val nx = if (len > 1.0e-6f) dx / len else 0f
        val ny = if (len > 1.0e-6f) dy / len else 1f
        val nz = if (len > 1.0e-6f) dz / len else 0f
        buffer.addVertex(matrix, start.x.toFloat(), start.y.toFloat(), start.z.toFloat())
            .setColor(r, g, b, a)
            .setNormal(poseStack.last(), nx, ny, nz)
        buffer.addVertex(matrix, end.x.toFloat(), end.y.toFloat(), end.z.toFloat())
            .setColor(r, g, b, a)
            .setNormal(poseStack.last(), nx, ny, nz)
    }
}
