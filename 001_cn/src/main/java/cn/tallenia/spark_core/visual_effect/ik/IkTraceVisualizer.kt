/*
 * Draws debug lines, after entities are rendered, for the IK foot traces of the entity that
 * DebugBridge reports as the target. It reads that entity's IK environment snapshot. For each foot
 * present in the snapshot, it draws the trace ray, the IK target point, the ground hit point, the
 * target-to-hit offset line and the ground normal. enable and disable register and unregister this
 * object on the NeoForge event bus, so the render handler runs only while it is enabled. All
 * drawing goes through drawLine: it converts a packed colour to floats and emits two vertices into
 * a no-depth line buffer.
 */
package cn.tallenia.spark_core.visual_effect.ik

import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.anim.FootHitInfo
import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.DebugRenderTypes
import cn.tallenia.spark_core.animation.parallel_graph.debug.overlay.DebugBridge

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer

import net.minecraft.client.Minecraft
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.RenderLevelStageEvent
import net.neoforged.neoforge.common.NeoForge

/**
 * 调试模式下显示 IK 的 trace 信息：
 * - trace start/end
 * - 命中点地面位置（WorldHitPoint）
 * - IK 目标脚点，以及目标点与命中点之间的 Y 偏移连线
 */
@OnlyIn(Dist.CLIENT)
object IkTraceVisualizer {

    /**
     * Written through enable and disable, and possibly read from another thread, so it is
     * volatile; it is also checked again inside the render handler.
     */
    @Volatile
    var enabled: Boolean = false
        private set

    private const val DEFAULT_TRACE_START_OFFSET = 0.5
    private const val DEFAULT_TRACE_END_OFFSET = 1.5

    // 左脚 trace：绿
    private const val COLOR_LEFT_TRACE = -0xDD3AA2
    // 右脚 trace：蓝
    private const val COLOR_RIGHT_TRACE = -0xC47D0A

    // 目标点（IK 目标）：白色十字
    private const val COLOR_TARGET = -0x1

    fun enable() {
        // The guard prevents registering the same object on the event bus twice.
        if (enabled) return
        enabled = true
        NeoForge.EVENT_BUS.register(this)
    }

    fun disable() {
        if (!enabled) return
        enabled = false
        NeoForge.EVENT_BUS.unregister(this)
    }

    /**
     * Returns the state after the switch, so the caller learns whether the visualizer is now on.
     */
    fun toggle(): Boolean {
        if (enabled) disable() else enable()
        return enabled
    }

    @SubscribeEvent
    fun onRenderLevel(event: RenderLevelStageEvent) {
        if (!enabled) return
        // Only this one stage is drawn, so the lines are emitted once per frame rather than once
        // for each stage.
        if (event.stage != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return

        val mc = Minecraft.getInstance()
        val level = mc.level ?: return
        val camPos = event.camera.position
        val poseStack = event.poseStack
        val bufferSource = mc.renderBuffers().bufferSource()

        val buffer = bufferSource.getBuffer(DebugRenderTypes.linesNoDepth())
        val target = DebugBridge.getTargetEntity() ?: return
        val target2 = (target as? IAnimatable<*>) ?: return
        val ikEnv = target2.animController.getIkEnvironmentSnapshot() ?: return

        val controller = target2.animController

        val traceUp = controller.ikTraceUp.toDouble()
        val traceDown = controller.ikTraceDown.toDouble()

        poseStack.pushPose()
        // Shifting by minus the camera position lets the handler pass world coordinates directly;
        // for example, with the camera at (10,64,5), a point at (10,65,5) lands one unit above the
        // view origin.
        poseStack.translate(-camPos.x, -camPos.y, -camPos.z)

        ikEnv.leftFoot?.let { drawFootTrace(poseStack, buffer, it, traceUp, traceDown, isLeft = true) }
        ikEnv.rightFoot?.let { drawFootTrace(poseStack, buffer, it, traceUp, traceDown, isLeft = false) }

        poseStack.popPose()
        // Flushes the batched line vertices so they are drawn in this stage.
        bufferSource.endBatch()
    }

    private fun drawFootTrace(
        poseStack: PoseStack,
        buffer: VertexConsumer,
        foot: FootHitInfo,
        traceUp: Double,
        traceDown: Double,
        isLeft: Boolean
    ) {
        val target = foot.targetWorldPosition
        val hit = foot.worldHitPoint

        // When the foot carries no recorded trace endpoints, the ray is rebuilt from the
        // controller's up and down distances around the target, for example from target.y+0.5 to
        // target.y-1.5.
        val traceStart = foot.traceStart ?: target.add(0.0, +traceUp, 0.0)
        val traceEnd = foot.traceEnd ?: target.add(0.0, -traceDown, 0.0)

        val traceColor = if (isLeft) COLOR_LEFT_TRACE else COLOR_RIGHT_TRACE

        // 1) trace 射线
        drawLine(poseStack, buffer, traceStart, traceEnd, withAlpha(traceColor, 0.6f))
        // trace 起点做一个小十字提示（可见性更好）
        drawCross(poseStack, buffer, traceStart, 0.03, withAlpha(traceColor, 0.9f))

        // 2) IK 目标脚点（白色十字）
        drawCross(poseStack, buffer, target, 0.05, COLOR_TARGET)

        // 3) 命中点地面（grounded 橙色十字 / airborne 红色十字）
        if (hit != null) {
            // The hit cross is larger than the target cross (0.07 versus 0.05), so the hit cross
            // still shows when the two points nearly coincide.
            val hitColor = if (foot.isGrounded) COLOR_HIT_GROUNDED else COLOR_HIT_AIRBORNE
            drawCross(poseStack, buffer, hit, 0.07, hitColor)

            // 4) Y offset：用一条短线连接目标点与命中点，便于直观看到 offsetY
            // （这条线不等同于 offsetY 的数值，但能快速判断抬脚/插地方向）
            if (foot.offsetY != 0.0f) {
                drawLine(poseStack, buffer, target, hit, COLOR_OFFSET_LINE)
            }

            // 法线显示：从 hit 沿 groundNormal 画一小段
            val n = foot.groundNormal
            if (n != null) {
                // The marker runs from the hit point to 0.25 times the groundNormal vector; its
                // length equals 0.25 only when the normal has unit length.
                val normalEnd = hit.add(n.scale(0.25))
                drawLine(poseStack, buffer, hit, normalEnd, withAlpha(hitColor, 0.9f))
            }
        }
    }

    private const val COLOR_HIT_GROUNDED = -0x68CEA    // 橙
    private const val COLOR_HIT_AIRBORNE = -0x10BBBC  // 红
    private const val COLOR_OFFSET_LINE = -0x2900     // 金

    private fun drawLine(poseStack: PoseStack, buffer: VertexConsumer, start: Vec3, end: Vec3, rgba: Int) {
        // The function named rgbaToFloats actually reads the int with alpha in the top byte and
        // returns the values in the order r, g, b, a; the destructuring here relies on that order.
        val (r, g, b, a) = rgbaToFloats(rgba)
        val matrix = poseStack.last().pose()

        // 线段方向作为法线；长度过小时退化为朝上
        fun direction(): Triple<Float, Float, Float> {
            val dx = (end.x - start.x).toFloat()
            val dy = (end.y - start.y).toFloat()
            val dz = (end.z - start.z).toFloat()
            val len = kotlin.math.sqrt((dx * dx + dy * dy + dz * dz).toDouble()).toFloat()
            // For example, from (0,0,0) to (0,3,4) the length is 5, so the normal is (0,0.6,0.8).
            // A zero-length segment falls back to straight up, which avoids dividing by zero.
            return if (len > 1e-6f) Triple(dx / len, dy / len, dz / len) else Triple(0f, 1f, 0f)
        }

        val (nx, ny, nz) = direction()

        buffer.addVertex(matrix, start.x.toFloat(), start.y.toFloat(), start.z.toFloat())
            .setColor(r, g, b, a)
            .setNormal(poseStack.last(), nx, ny, nz)
        buffer.addVertex(matrix, end.x.toFloat(), end.y.toFloat(), end.z.toFloat())
            .setColor(r, g, b, a)
            .setNormal(poseStack.last(), nx, ny, nz)
    }

    /**
     * Draws three axis-aligned segments, each 2×size long, all crossing at the centre.
     */
    private fun drawCross(poseStack: PoseStack, buffer: VertexConsumer, center: Vec3, size: Double, rgba: Int) {
        val x0 = center.add(-size, 0.0, 0.0)
        val x1 = center.add(+size, 0.0, 0.0)
        drawLine(poseStack, buffer, x0, x1, rgba)

        val y0 = center.add(0.0, -size, 0.0)
        val y1 = center.add(0.0, +size, 0.0)
        drawLine(poseStack, buffer, y0, y1, rgba)

        val z0 = center.add(0.0, 0.0, -size)
        val z1 = center.add(0.0, 0.0, +size)
        drawLine(poseStack, buffer, z0, z1, rgba)
    }

    /**
     * Replaces the top byte with the rounded alpha and keeps the RGB bits; for example, 0.6 gives
     * 0.6×255+0.5=153.5, which becomes 153.
     */
    private fun withAlpha(argb: Int, alpha01: Float): Int {
        val a = (alpha01.coerceIn(0f, 1f) * 255.0f + 0.5f).toInt().coerceIn(0, 255)
        return (a shl 24) or (argb and 0x00FFFFFF)
    }

    private fun rgbaToFloats(rgba: Int): FloatArray {
        val a = ((rgba ushr 24) and 0xFF) / 255.0f
        val r = ((rgba ushr 16) and 0xFF) / 255.0f
        val g = ((rgba ushr 8) and 0xFF) / 255.0f
        val b = (rgba and 0xFF) / 255.0f
        return floatArrayOf(r, g, b, a)
    }
}
