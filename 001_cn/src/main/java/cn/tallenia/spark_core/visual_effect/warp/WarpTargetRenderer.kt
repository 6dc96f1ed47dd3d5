package cn.tallenia.spark_core.visual_effect.warp

import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.physics.level.PhysicsLevel
import cn.tallenia.spark_core.visual_effect.VisualEffectRenderer
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import kotlin.math.cos
import kotlin.math.sin
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.world.phys.Vec3

/**
 * Marks the warp targets of the animated entities around the camera: a cross at the target's
 * last resolved (or static) position and a line along its yaw. [nameFilter] limits it to one
 * target name; null shows all.
 */
class WarpTargetRenderer : VisualEffectRenderer() {
    @Volatile
    var isEnabled: Boolean = false

    @Volatile
    var nameFilter: String? = null

    override fun tick() {}

    override fun physTick(physLevel: PhysicsLevel) {}

    override fun render(mc: Minecraft, camPos: Vec3, poseStack: PoseStack, bufferSource: MultiBufferSource, partialTicks: Float) {
        if (!isEnabled) return
        val level = mc.level ?: return
        val lines = bufferSource.getBuffer(RenderType.lines())
        poseStack.pushPose()
        poseStack.translate(-camPos.x, -camPos.y, -camPos.z)
        for (entity in level.entitiesForRendering()) {
            val animatable = entity as? IEntityAnimatable<*> ?: continue
            for ((name, target) in animatable.animController.warpTargets) {
                if (nameFilter != null && name != nameFilter) continue
                val pos = target.cachedWorldPosition ?: target.staticPosition ?: continue
                val yaw = target.cachedWorldYawRad ?: target.staticYawRad ?: 0.0
                line(poseStack, lines, pos.add(-0.2, 0.0, 0.0), pos.add(0.2, 0.0, 0.0))
                line(poseStack, lines, pos.add(0.0, 0.0, -0.2), pos.add(0.0, 0.0, 0.2))
                line(poseStack, lines, pos, pos.add(0.0, 0.4, 0.0))
                line(poseStack, lines, pos, pos.add(-sin(yaw) * 0.6, 0.0, cos(yaw) * 0.6))
            }
        }
        poseStack.popPose()
    }

    private fun line(poseStack: PoseStack, buffer: VertexConsumer, start: Vec3, end: Vec3) {
        val direction = end.subtract(start).normalize()
        val pose = poseStack.last()
        buffer.addVertex(pose.pose(), start.x.toFloat(), start.y.toFloat(), start.z.toFloat())
            .setColor(0.3f, 1.0f, 0.3f, 1.0f).setNormal(pose, direction.x.toFloat(), direction.y.toFloat(), direction.z.toFloat())
        buffer.addVertex(pose.pose(), end.x.toFloat(), end.y.toFloat(), end.z.toFloat())
            .setColor(0.3f, 1.0f, 0.3f, 1.0f).setNormal(pose, direction.x.toFloat(), direction.y.toFloat(), direction.z.toFloat())
    }
}
