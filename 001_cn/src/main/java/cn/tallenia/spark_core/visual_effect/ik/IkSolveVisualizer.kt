/*
 * Collects IK solve debug samples and, while enabled, draws them as world-space line gizmos with a
 * small GUI status readout. record keeps only the newest sample per "entityId:nodeId" key and
 * writes a per-key throttled log trace. onRenderLevel first prunes samples that are past their TTL
 * or whose animatable has been collected, then draws a depth-tested line pass and, unless it has
 * failed before, a no-depth pass. Sample positions are mapped into world space with the
 * animatable's world matrix at render time. modelDebugColor lets model rendering fade any
 * animatable that still has a live sample.
 */
package cn.tallenia.spark_core.visual_effect.ik

import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.ik.IkSolveDebugSample
import cn.tallenia.spark_core.animation.ik.IkSolveDebugSink
import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.DebugRenderTypes
import cn.tallenia.spark_core.animation.parallel_graph.debug.overlay.DebugBridge
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import net.minecraft.client.renderer.RenderType
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.RenderGuiEvent
import net.neoforged.neoforge.client.event.RenderLevelStageEvent
import org.joml.Matrix4f
import org.joml.Vector3f
import org.slf4j.LoggerFactory
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.sqrt

@OnlyIn(Dist.CLIENT)
object IkSolveVisualizer : IkSolveDebugSink {

    /**
     * Snapshot of one solve, with positions in the animatable's model space. They are only turned
     * into world space by toWorld when drawn. The weak reference lets a collected animatable drop
     * out at the next prune. A before, solve or pole stage is drawn only when both its joint and
     * its effector are non-null.
     */
    data class Sample(
        val key: String,
        val nodeId: String,
        val chainId: String,
        val animatableRef: WeakReference<IAnimatable<*>>,
        val createdAtMs: Long,
        val base: Vec3,
        val jointBefore: Vec3?,
        val effectorBefore: Vec3?,
        val target: Vec3,
        val processedTarget: Vec3,
        val jointAfterSolve: Vec3?,
        val effectorAfterSolve: Vec3?,
        val jointAfterPole: Vec3?,
        val effectorAfterPole: Vec3?,
        val poleTarget: Vec3?
    )

    private val logger = LoggerFactory.getLogger(IkSolveVisualizer::class.java)
    /**
     * Gates record, both render handlers and modelDebugColor. Only enable and disable change it.
     */
    @Volatile
    var enabled = false
        private set
    /**
     * Samples older than this are pruned on the next level render. hasLiveSample also stops
     * counting them, even before that prune runs.
     */
    private const val SAMPLE_TTL_MS = 500L
    /**
     * Written into the top byte of a packed color, so the model is drawn at 89/255, about 35%
     * opacity.
     */
    private const val MODEL_DEBUG_ALPHA = 89
    /**
     * Minimum gap, per key, between two trace log lines written by logRecordTrace.
     */
    private const val RECORD_TRACE_INTERVAL_MS = 250L

    /**
     * Holds one sample per "entityId:nodeId" key, and each record overwrites the previous one.
     */
    private val samples = ConcurrentHashMap<String, Sample>()
    /**
     * Entries are removed together with their sample when the sample is pruned.
     */
    private val lastTraceByKey = ConcurrentHashMap<String, Long>()
    /**
     * Keys are gathered during the scan in onRenderLevel and removed after it finishes.
     */
    private val staleKeys = ConcurrentLinkedQueue<String>()
    /**
     * These diagnostic counters and timestamps only feed status() and the GUI overlay. A value of
     * 0 for a timestamp means "never".
     */
    @Volatile
    private var totalRecords = 0L
    @Volatile
    private var lastRecordMs = 0L
    @Volatile
    private var lastRenderMs = 0L
    @Volatile
    private var lastRenderedSamples = 0
    @Volatile
    private var renderTicks = 0L
    @Volatile
    private var modelAlphaHits = 0L
    @Volatile
    private var lastModelAlphaMs = 0L
    /**
     * Set after the first failure of the no-depth pass so it is skipped from then on. enable() and
     * clear() reset it so the pass is tried again.
     */
    @Volatile
    private var noDepthPassDisabled = false
    @Volatile
    private var noDepthPassFailures = 0L

    /**
     * Colors are packed ARGB with alpha in the high byte. For example, 0xAA gives 170/255, about
     * 0.67 opacity.
     */
    private const val COLOR_FK_CHAIN = 0xAA22C55E.toInt()
    private const val COLOR_SOLVED_CHAIN = 0xAA60A5FA.toInt()
    private const val COLOR_POLE_CHAIN = 0xFF06B6D4.toInt()
    private const val COLOR_TARGET = 0xFFFFFFFF.toInt()
    private const val COLOR_PROCESSED_TARGET = 0xFFE5E7EB.toInt()
    private const val COLOR_POLE = 0xFFF59E0B.toInt()
    private const val COLOR_ROOT_TO_POLE = 0xAAF59E0B.toInt()
    private const val COLOR_ROOT_TO_TARGET = 0xAAFFFFFF.toInt()
    private const val COLOR_HEARTBEAT = 0xFFFF00FF.toInt()
    private const val COLOR_CAMERA_PROBE = 0xFFFFFF00.toInt()

    /**
     * Resets only the no-depth flag. Samples and counters from an earlier session are kept.
     */
    fun enable() {
        if (enabled) return
        enabled = true
        noDepthPassDisabled = false
        logger.info("IK solve visualizer enabled")
    }

    /**
     * Drops samples but keeps counters and lastTraceByKey. A later re-enable can therefore skip a
     * trace until 250 ms have passed since the key's last one.
     */
    fun disable() {
        if (!enabled) return
        enabled = false
        samples.clear()
        staleKeys.clear()
        logger.info("IK solve visualizer disabled")
    }

    fun toggle(): Boolean {
        if (enabled) disable() else enable()
        return enabled
    }

    /**
     * Resets record-side counters and the no-depth state. It leaves enabled, lastRenderMs,
     * renderTicks, modelAlphaHits and lastTraceByKey unchanged.
     */
    fun clear() {
        samples.clear()
        staleKeys.clear()
        totalRecords = 0L
        lastRecordMs = 0L
        lastRenderedSamples = 0
        noDepthPassDisabled = false
        noDepthPassFailures = 0L
    }

    /**
     * Each age is measured against one shared "now". It reads "never" while the timestamp is still
     * 0.
     */
    fun status(): String {
        val now = System.currentTimeMillis()
        val recordAge = if (lastRecordMs > 0L) "${now - lastRecordMs}ms" else "never"
        val renderAge = if (lastRenderMs > 0L) "${now - lastRenderMs}ms" else "never"
        val alphaAge = if (lastModelAlphaMs > 0L) "${now - lastModelAlphaMs}ms" else "never"
        return "enabled=$enabled samples=${samples.size} totalRecords=$totalRecords lastRecord=$recordAge lastRender=$renderAge lastRenderedSamples=$lastRenderedSamples renderTicks=$renderTicks modelAlphaHits=$modelAlphaHits lastModelAlpha=$alphaAge noDepthDisabled=$noDepthPassDisabled noDepthFailures=$noDepthPassFailures"
    }

    /**
     * Returns [baseColor] with the debug alpha applied when a live IK sample exists for [animatable].
     */
    fun modelDebugColor(animatable: IAnimatable<*>, baseColor: Int): Int {
        if (!enabled || !hasLiveSample(animatable)) return baseColor
        modelAlphaHits++
        lastModelAlphaMs = System.currentTimeMillis()
        // Example: baseColor 0xFF336699 becomes 0x59336699, because 89 is 0x59 and the RGB bytes
        // are kept.
        return (MODEL_DEBUG_ALPHA shl 24) or (baseColor and 0x00FFFFFF)
    }

    override fun record(sample: IkSolveDebugSample) {
        if (!enabled) return
        // Uses the entity id when the wrapped object is an Entity, otherwise the identity hash of
        // the IAnimatable wrapper. hasLiveSample must derive the same prefix for the two to match.
        val entity = sample.animatable.animatable as? Entity
        val entityId = entity?.id ?: System.identityHashCode(sample.animatable)
        val key = "$entityId:${sample.nodeId}"
        // Replaces any earlier sample for this key and restarts its TTL from now.
        samples[key] = Sample(
            key = key,
            nodeId = sample.nodeId,
            chainId = sample.chainId,
            animatableRef = WeakReference(sample.animatable),
            createdAtMs = System.currentTimeMillis(),
            base = sample.base,
            jointBefore = sample.jointBefore,
            effectorBefore = sample.effectorBefore,
            target = sample.target,
            processedTarget = sample.processedTarget,
            jointAfterSolve = sample.jointAfterSolve,
            effectorAfterSolve = sample.effectorAfterSolve,
            jointAfterPole = sample.jointAfterPole,
            effectorAfterPole = sample.effectorAfterPole,
            poleTarget = sample.poleTarget
        )
        totalRecords++
        lastRecordMs = System.currentTimeMillis()
        // The sample is read back from the map, and the method returns quietly if it was removed
        // in between.
        val stored = samples[key] ?: return
        logRecordTrace(stored)
    }

    /**
     * Throttles logging per key. The first trace always logs, because the default of 0 makes the
     * gap large. Example: a trace at 1000 ms means records at 1100 ms are skipped and the next one
     * logs at 1250 ms.
     */
    private fun logRecordTrace(sample: Sample) {
        val now = System.currentTimeMillis()
        val lastTraceMs = lastTraceByKey[sample.key] ?: 0L
        if (now - lastTraceMs < RECORD_TRACE_INTERVAL_MS) return
        lastTraceByKey[sample.key] = now

        val root = sample.base
        // Falls back to the processed target when there is no pole-stage effector, so the dot
        // product still has a chain direction.
        val endEffector = sample.effectorAfterPole ?: sample.processedTarget
        val poleSideDot = computePoleSideDot(root, endEffector, sample.jointAfterPole, sample.poleTarget)
        // clamped is true when target and processedTarget differ by more than 1e-4, since squared
        // distance is compared to 1e-8. Each distance prints "null" when its stage effector is
        // missing.
        logger.info(
            "[IKSolveVisualizer-Record] key={} node={} chainId={} target={} processedTarget={} clamped={} base={} jointBefore={} effectorBefore={} distBefore={} jointAfterSolve={} effectorAfterSolve={} distAfterSolve={} jointAfterPole={} effectorAfterPole={} distAfterPole={} poleTarget={} poleSideDot={}",
            sample.key,
            sample.nodeId,
            sample.chainId,
            fmtVec(sample.target),
            fmtVec(sample.processedTarget),
            sample.target.distanceToSqr(sample.processedTarget) > 1.0E-8,
            fmtVec(sample.base),
            fmtVec(sample.jointBefore),
            fmtVec(sample.effectorBefore),
            fmt(distance(sample.effectorBefore, sample.processedTarget)),
            fmtVec(sample.jointAfterSolve),
            fmtVec(sample.effectorAfterSolve),
            fmt(distance(sample.effectorAfterSolve, sample.processedTarget)),
            fmtVec(sample.jointAfterPole),
            fmtVec(sample.effectorAfterPole),
            fmt(distance(sample.effectorAfterPole, sample.processedTarget)),
            fmtVec(sample.poleTarget),
            fmt(poleSideDot)
        )
    }

    /**
     * Draws only once per frame, at the AFTER_TRANSLUCENT_BLOCKS stage, and does nothing while
     * disabled.
     */
    @SubscribeEvent
    fun onRenderLevel(event: RenderLevelStageEvent) {
        if (!enabled) return
        if (event.stage != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return

        val mc = net.minecraft.client.Minecraft.getInstance()
        val now = System.currentTimeMillis()
        for ((key, sample) in samples) {
            // A sample is stale when it is older than SAMPLE_TTL_MS or its animatable has been
            // garbage-collected.
            if (now - sample.createdAtMs > SAMPLE_TTL_MS || sample.animatableRef.get() == null) {
                staleKeys.add(key)
            }
        }
        var staleKey = staleKeys.poll()
        while (staleKey != null) {
            samples.remove(staleKey)
            lastTraceByKey.remove(staleKey)
            staleKey = staleKeys.poll()
        }

        val camPos = event.camera.position
        val partialTick = event.partialTick.getGameTimeDeltaPartialTick(true)
        val poseStack = event.poseStack
        val buffers = mc.renderBuffers().bufferSource()
        val renderType = RenderType.lines()

        // Depth-tested pass.
        renderLinePass(event, renderType, flushAll = false)
        // Secondary pass with no depth test so overlay still shows through terrain/model.
        if (!noDepthPassDisabled) {
            // Any throwable from the no-depth pass is counted and disables that pass until
            // enable() or clear(). The depth-tested pass still runs every frame.
            try {
                renderLinePass(event, DebugRenderTypes.linesNoDepth(), flushAll = true)
            } catch (t: Throwable) {
                noDepthPassFailures++
                noDepthPassDisabled = true
                logger.warn(
                    "IK solve no-depth overlay disabled after render failure; standard depth-tested lines remain active",
                    t
                )
            }
        }
        // Stats for the status text. The count is taken after pruning, so it is the number of
        // samples drawn this frame.
        lastRenderMs = now
        lastRenderedSamples = samples.size
        renderTicks++
    }

    /**
     * Translates the pose by the negated camera position so world coordinates become
     * camera-relative. The probe, the heartbeat and every sample are then drawn into one consumer.
     */
    private fun renderLinePass(event: RenderLevelStageEvent, renderType: RenderType, flushAll: Boolean) {
        val mc = net.minecraft.client.Minecraft.getInstance()
        val camPos = event.camera.position
        val partialTick = event.partialTick.getGameTimeDeltaPartialTick(true)
        val poseStack = event.poseStack
        val buffers = mc.renderBuffers().bufferSource()
        val consumer = buffers.getBuffer(renderType)

        poseStack.pushPose()
        poseStack.translate(-camPos.x, -camPos.y, -camPos.z)
        renderCameraProbe(event, poseStack, consumer)
        renderHeartbeat(poseStack, consumer)
        for (sample in samples.values) {
            renderSample(poseStack, consumer, sample, partialTick)
        }
        poseStack.popPose()
        // With flushAll, endBatch() flushes every pending buffer in the source. Otherwise only
        // this pass's render type is flushed.
        if (flushAll) buffers.endBatch()
        else buffers.endBatch(renderType)
    }

    /**
     * Draws two status lines at (8, 8), stepping down by the font line height plus one pixel.
     */
    @SubscribeEvent
    fun onRenderGui(event: RenderGuiEvent.Post) {
        if (!enabled) return
        val mc = net.minecraft.client.Minecraft.getInstance()
        val now = System.currentTimeMillis()
        val recordAge = if (lastRecordMs > 0L) "${now - lastRecordMs}ms" else "never"
        val renderAge = if (lastRenderMs > 0L) "${now - lastRenderMs}ms" else "never"
        val lines = listOf(
            "IK solve visualizer: ON",
            "samples=${samples.size} records=$totalRecords lastRecord=$recordAge lastRender=$renderAge rendered=$lastRenderedSamples ticks=$renderTicks modelAlphaHits=$modelAlphaHits noDepthOff=$noDepthPassDisabled"
        )
        var x = 8
        var y = 8
        for (line in lines) {
            event.guiGraphics.drawString(mc.font, line, x, y, 0xFFFF55FF.toInt())
            y += mc.font.lineHeight + 1
        }
    }

    /**
     * Draws a marker 2 units ahead along the camera's look vector, which shows whether the pass
     * draws anything at all in front of the camera.
     */
    private fun renderCameraProbe(
        event: RenderLevelStageEvent,
        poseStack: PoseStack,
        consumer: VertexConsumer
    ) {
        val camPos = event.camera.position
        val look = event.camera.lookVector
        val center = camPos.add(look.x * 2.0, look.y * 2.0, look.z * 2.0)
        drawCross(poseStack, consumer, center, size = 0.16, rgba = COLOR_HEARTBEAT)
        drawLine(poseStack, consumer, center.add(0.0, -0.22, 0.0), center.add(0.0, 0.22, 0.0), COLOR_CAMERA_PROBE)
    }

    private fun renderHeartbeat(poseStack: PoseStack, consumer: VertexConsumer) {
        // Prefers the DebugBridge target entity, then the local player. If neither exists, nothing
        // is drawn.
        val player = DebugBridge.getTargetEntity() ?: net.minecraft.client.Minecraft.getInstance().player ?: return
        // The marker sits 0.45 units above the top of the entity's bounding box.
        val center = player.position().add(0.0, player.bbHeight + 0.45, 0.0)
        drawCross(poseStack, consumer, center, size = 0.12, rgba = COLOR_HEARTBEAT)
        drawLine(
            poseStack,
            consumer,
            center.add(0.0, -0.18, 0.0),
            center.add(0.0, 0.18, 0.0),
            COLOR_HEARTBEAT
        )
    }

    /**
     * Skips the sample if the animatable has been collected. The world matrix is taken at
     * partialTick so the gizmos follow the interpolated pose.
     */
    private fun renderSample(poseStack: PoseStack, consumer: VertexConsumer, sample: Sample, partialTick: Float) {
        val animatable = sample.animatableRef.get() ?: return
        val worldMatrix = animatable.getWorldPositionMatrix(partialTick)

        val root = toWorld(sample.base, worldMatrix)
        val target = toWorld(sample.target, worldMatrix)
        val processedTarget = toWorld(sample.processedTarget, worldMatrix)

        // FK stage in green, before solving. All three stages share the same world-space root, so
        // their chains fan out from one point.
        sample.jointBefore?.let { jointBefore ->
            sample.effectorBefore?.let { effectorBefore ->
                drawChain(
                    poseStack = poseStack,
                    consumer = consumer,
                    base = root,
                    joint = toWorld(jointBefore, worldMatrix),
                    effector = toWorld(effectorBefore, worldMatrix),
                    rgba = COLOR_FK_CHAIN
                )
            }
        }

        // Chain after the solve, drawn in blue.
        sample.jointAfterSolve?.let { jointSolve ->
            sample.effectorAfterSolve?.let { effectorSolve ->
                drawChain(
                    poseStack = poseStack,
                    consumer = consumer,
                    base = root,
                    joint = toWorld(jointSolve, worldMatrix),
                    effector = toWorld(effectorSolve, worldMatrix),
                    rgba = COLOR_SOLVED_CHAIN
                )
            }
        }

        // Chain after pole adjustment, drawn in cyan.
        sample.jointAfterPole?.let { jointPole ->
            sample.effectorAfterPole?.let { effectorPole ->
                drawChain(
                    poseStack = poseStack,
                    consumer = consumer,
                    base = root,
                    joint = toWorld(jointPole, worldMatrix),
                    effector = toWorld(effectorPole, worldMatrix),
                    rgba = COLOR_POLE_CHAIN
                )
            }
        }

        drawLine(poseStack, consumer, root, target, COLOR_ROOT_TO_TARGET)
        drawCross(poseStack, consumer, target, size = 0.055, rgba = COLOR_TARGET)
        // The processed-target cross is drawn only when it is more than 1e-3 units from the raw
        // target, so it does not sit on top of it.
        if (processedTarget.distanceToSqr(target) > 1.0E-6) {
            drawCross(poseStack, consumer, processedTarget, size = 0.04, rgba = COLOR_PROCESSED_TARGET)
        }

        // A pole target, when present, gets a line from the root plus its own cross.
        sample.poleTarget?.let { pole ->
            val worldPole = toWorld(pole, worldMatrix)
            drawLine(poseStack, consumer, root, worldPole, COLOR_ROOT_TO_POLE)
            drawCross(poseStack, consumer, worldPole, size = 0.07, rgba = COLOR_POLE)
        }
    }

    /**
     * The prefix includes the colon, so id 12 gives "12:" and does not match keys such as
     * "123:leg". The identity check rejects a different animatable that happens to share the same
     * id or hash.
     */
    private fun hasLiveSample(animatable: IAnimatable<*>): Boolean {
        val entity = animatable.animatable as? Entity
        val entityId = entity?.id ?: System.identityHashCode(animatable)
        val keyPrefix = "$entityId:"
        val now = System.currentTimeMillis()
        return samples.values.any {
            it.key.startsWith(keyPrefix) &&
                now - it.createdAtMs <= SAMPLE_TTL_MS &&
                it.animatableRef.get() === animatable
        }
    }

    /**
     * Draws two segments, base to joint and joint to effector, with a small cross at the joint and
     * at the effector.
     */
    private fun drawChain(
        poseStack: PoseStack,
        consumer: VertexConsumer,
        base: Vec3,
        joint: Vec3,
        effector: Vec3,
        rgba: Int
    ) {
        drawLine(poseStack, consumer, base, joint, rgba)
        drawLine(poseStack, consumer, joint, effector, rgba)
        drawCross(poseStack, consumer, joint, size = 0.035, rgba = rgba)
        drawCross(poseStack, consumer, effector, size = 0.035, rgba = rgba)
    }

    /**
     * Transforms the point as a position, so translation applies. The result loses precision to
     * float before it is widened back to Vec3.
     */
    private fun toWorld(component: Vec3, matrix: Matrix4f): Vec3 {
        val worldPos = Vector3f(component.x.toFloat(), component.y.toFloat(), component.z.toFloat())
        matrix.transformPosition(worldPos)
        return Vec3(worldPos.x.toDouble(), worldPos.y.toDouble(), worldPos.z.toDouble())
    }

    /**
     * The normal is the unit direction of the segment. A segment shorter than 1e-6 falls back to
     * (0, 1, 0), which avoids dividing by zero.
     */
    private fun drawLine(poseStack: PoseStack, consumer: VertexConsumer, start: Vec3, end: Vec3, rgba: Int) {
        val (r, g, b, a) = rgbaToFloats(rgba)
        val matrix = poseStack.last().pose()
        val dx = (end.x - start.x).toFloat()
        val dy = (end.y - start.y).toFloat()
        val dz = (end.z - start.z).toFloat()
        val len = sqrt(dx * dx + dy * dy + dz * dz)
        val nx = if (len > 1.0E-6f) dx / len else 0f
        val ny = if (len > 1.0E-6f) dy / len else 1f
        val nz = if (len > 1.0E-6f) dz / len else 0f
        consumer.addVertex(matrix, start.x.toFloat(), start.y.toFloat(), start.z.toFloat())
            .setColor(r, g, b, a)
            .setNormal(poseStack.last(), nx, ny, nz)
        consumer.addVertex(matrix, end.x.toFloat(), end.y.toFloat(), end.z.toFloat())
            .setColor(r, g, b, a)
            .setNormal(poseStack.last(), nx, ny, nz)
    }

    /**
     * Draws three axis-aligned segments, each 2 * size long, centred on the point.
     */
    private fun drawCross(poseStack: PoseStack, consumer: VertexConsumer, center: Vec3, size: Double, rgba: Int) {
        drawLine(
            poseStack,
            consumer,
            center.add(-size, 0.0, 0.0),
            center.add(size, 0.0, 0.0),
            rgba
        )
        drawLine(
            poseStack,
            consumer,
            center.add(0.0, -size, 0.0),
            center.add(0.0, size, 0.0),
            rgba
        )
        drawLine(
            poseStack,
            consumer,
            center.add(0.0, 0.0, -size),
            center.add(0.0, 0.0, size),
            rgba
        )
    }

    /**
     * Returns null when either point is missing, which fmt prints as "null".
     */
    private fun distance(a: Vec3?, b: Vec3?): Double? {
        if (a == null || b == null) return null
        return a.distanceTo(b)
    }

    /**
     * Projects the joint and pole onto the plane perpendicular to root→effector and returns the
     * cosine between them: 1 means the same side, -1 the opposite side. Example: root (0,0,0),
     * effector (0,2,0), joint (0.5,1,0) and pole (3,1,0) give plane vectors (0.5,0,0) and (3,0,0),
     * so the result is 1. It returns null for a degenerate chain or projection.
     */
    private fun computePoleSideDot(root: Vec3?, effector: Vec3?, joint: Vec3?, pole: Vec3?): Double? {
        if (root == null || effector == null || joint == null || pole == null) return null
        val chain = effector.subtract(root)
        if (chain.lengthSqr() < 1.0E-10) return null
        val chainDir = chain.normalize()
        val jointRelative = joint.subtract(root)
        val poleRelative = pole.subtract(root)
        val jointPlane = jointRelative.subtract(chainDir.scale(jointRelative.dot(chainDir)))
        val polePlane = poleRelative.subtract(chainDir.scale(poleRelative.dot(chainDir)))
        if (jointPlane.lengthSqr() < 1.0E-10 || polePlane.lengthSqr() < 1.0E-10) return null
        return jointPlane.normalize().dot(polePlane.normalize())
    }

    private fun fmt(value: Double?): String {
        // NaN also prints as "null". Locale.ROOT keeps a dot as the decimal separator, with four
        // places.
        return value?.takeIf { !it.isNaN() }?.let { String.format(java.util.Locale.ROOT, "%.4f", it) } ?: "null"
    }

    private fun fmtVec(value: Vec3?): String {
        return value?.let { "(${fmt(it.x)},${fmt(it.y)},${fmt(it.z)})" } ?: "null"
    }

    /**
     * Unpacks ARGB and returns the values in r, g, b, a order to match the destructuring in
     * drawLine. Example: 0xAA22C55E gives a ≈ 0.667 and r = 34/255.
     */
    private fun rgbaToFloats(rgba: Int): FloatArray {
        val a = ((rgba ushr 24) and 0xFF) / 255f
        val r = ((rgba ushr 16) and 0xFF) / 255f
        val g = ((rgba ushr 8) and 0xFF) / 255f
        val b = (rgba and 0xFF) / 255f
        return floatArrayOf(r, g, b, a)
    }
}
