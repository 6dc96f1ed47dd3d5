/*
 * Draws red, green and blue lines of fixed length along the X, Y and Z axes of a bone, turned by
 * the rotation quaternion. It opts out of picking and dragging, so it is display only. Lines start
 * at the pose stack's current origin, and the inherited position is not applied inside render.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo

import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import org.joml.Quaternionf

/**
 * 骨骼坐标轴 Gizmo
 *
 * 显示骨骼局部坐标系的三个轴，用于可视化骨骼方向
 * - X 轴：东（正）/ 西（负）—— 红色
 * - Y 轴：上（正）/ 下（负）—— 绿色
 * - Z 轴：南（正）/ 北（负）—— 蓝色
 *
 * 注意：此 Gizmo 无交互，不可被点击或拖拽
 */
@OnlyIn(Dist.CLIENT)
class BoneAxesGizmo(
    id: String,
    initialPosition: Vec3 = Vec3.ZERO,
    val boneName: String
) : BaseGizmo(id, initialPosition) {

    /**
     * 当前旋转（由骨骼局部空间 Transform 决定）
     */
    var rotation: Quaternionf = Quaternionf()

    override fun render(
        poseStack: PoseStack,
        bufferSource: MultiBufferSource,
        cameraPos: Vec3,
        partialTick: Float,
        occluded: Boolean
    ) {
        // Occluded draws are dimmed to 40% opacity.
        val alpha = if (occluded) 0.4f else 1.0f
        // A line strip joins each vertex to the next, so each axis ends with a vertex back at the
        // origin. The next axis then starts from the origin instead of drawing a diagonal between
        // axis tips.
        val buffer = bufferSource.getBuffer(RenderType.debugLineStrip(3.0))

        // The push and pop pair keeps the rotation from leaking into later rendering that shares
        // this pose stack.
        poseStack.pushPose()

        // 应用旋转（让轴跟随骨骼朝向）
        poseStack.mulPose(rotation)

        val matrix = poseStack.last().pose()

        // X 轴：东（正）/ 西（负）
        var r = ((COLOR_X_AXIS shr 16) and 0xFF).toFloat() / 255.0f
        // Channels are unpacked from the ARGB constant; for 0xFFEF4444, red is 0xEF/255 ≈ 0.94 and
        // green and blue are 0x44/255 ≈ 0.27. The constant's alpha byte is ignored in favour of
        // alpha.
        var g = ((COLOR_X_AXIS shr 8) and 0xFF).toFloat() / 255.0f
        var b = (COLOR_X_AXIS and 0xFF).toFloat() / 255.0f
        buffer.addVertex(matrix, 0f, 0f, 0f).setColor(r, g, b, alpha)
        buffer.addVertex(matrix, AXIS_LENGTH, 0f, 0f).setColor(r, g, b, alpha)
        buffer.addVertex(matrix, 0f, 0f, 0f).setColor(r, g, b, alpha)

        // Y 轴：上（正）/ 下（负）
        r = ((COLOR_Y_AXIS shr 16) and 0xFF).toFloat() / 255.0f
        g = ((COLOR_Y_AXIS shr 8) and 0xFF).toFloat() / 255.0f
        b = (COLOR_Y_AXIS and 0xFF).toFloat() / 255.0f
        buffer.addVertex(matrix, 0f, 0f, 0f).setColor(r, g, b, alpha)
        buffer.addVertex(matrix, 0f, AXIS_LENGTH, 0f).setColor(r, g, b, alpha)
        buffer.addVertex(matrix, 0f, 0f, 0f).setColor(r, g, b, alpha)

        // Z 轴：南（正）/ 北（负）
        r = ((COLOR_Z_AXIS shr 16) and 0xFF).toFloat() / 255.0f
        g = ((COLOR_Z_AXIS shr 8) and 0xFF).toFloat() / 255.0f
        b = (COLOR_Z_AXIS and 0xFF).toFloat() / 255.0f
        buffer.addVertex(matrix, 0f, 0f, 0f).setColor(r, g, b, alpha)
        buffer.addVertex(matrix, 0f, 0f, AXIS_LENGTH).setColor(r, g, b, alpha)

        poseStack.popPose()
    }

    /**
     * Returning null means a pick ray never selects this gizmo.
     */
    override fun raycast(rayOrigin: Vec3, rayDirection: Vec3): Double? {
        // 坐标轴不可交互，始终返回 null
        return null
    }

    /**
     * The empty drag overrides skip the base drag logic, so dragging stays false and position
     * never changes.
     */
    override fun onDragStart(hitPoint: Vec3, cameraPos: Vec3, cameraDirection: Vec3) {
        // 坐标轴不可交互，不执行任何操作
    }

    override fun onDragUpdate(rayOrigin: Vec3, rayDirection: Vec3, shiftHeld: Boolean, ctrlHeld: Boolean) {
        // 坐标轴不可交互，不执行任何操作
    }

    override fun onDragEnd(cancelled: Boolean) {
        // 坐标轴不可交互，不执行任何操作
    }

    companion object {
        /**
         * Axis length is in the units of the pose the gizmo is drawn in.
         */
        const val AXIS_LENGTH = 0.25f

        // 红色 = X轴（东/西）
        val COLOR_X_AXIS: Int = 0xFFEF4444.toInt()
        // 绿色 = Y轴（上/下）
        val COLOR_Y_AXIS: Int = 0xFF22C55E.toInt()
        // 蓝色 = Z轴（南/北）
        val COLOR_Z_AXIS: Int = 0xFF3B82F6.toInt()
    }
}
