package cn.tallenia.spark_core.visual_effect.trail

import cn.tallenia.spark_core.physics.level.PhysicsLevel
import cn.tallenia.spark_core.visual_effect.VisualEffectRenderer
import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.world.phys.Vec3
import org.joml.Vector3f

/** The blade trails started and stopped by [BladeTrailPayload], drawn as translucent swept boxes. */
class BladeTrailRenderer : VisualEffectRenderer() {
    internal val runtime = BladeBoxTrailRuntime()

    fun startBladeTrail(payload: BladeTrailPayload) = runtime.start(payload)

    fun stopBladeTrail(entityId: Int, trailId: String) = runtime.stop(entityId, trailId)

    override fun tick() = runtime.tick()

    override fun physTick(physLevel: PhysicsLevel) {}

    override fun render(mc: Minecraft, camPos: Vec3, poseStack: PoseStack, bufferSource: MultiBufferSource, partialTicks: Float) {
        val camera = Vector3f(camPos.x.toFloat(), camPos.y.toFloat(), camPos.z.toFloat())
        runtime.renderMeshes().forEach { mesh ->
            val buffer = bufferSource.getBuffer(RenderType.entityTranslucent(mesh.info.textureLocation))
            renderBoxTrailMesh(mesh, camera, buffer, partialTicks)
        }
    }
}
