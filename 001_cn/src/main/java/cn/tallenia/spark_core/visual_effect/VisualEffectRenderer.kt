package cn.tallenia.spark_core.visual_effect

import cn.tallenia.spark_core.physics.level.PhysicsLevel
import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.world.phys.Vec3

/** A client visual effect: advanced each client tick and physics step, drawn each frame. */
abstract class VisualEffectRenderer {
    abstract fun tick()

    /**
     * The ticker calls this only for client-side physics levels.
     */
    abstract fun physTick(physLevel: PhysicsLevel)

    /**
     * Called at AFTER_TRANSLUCENT_BLOCKS. The shared buffers are flushed after every effect has
     * drawn.
     */
    abstract fun render(
        mc: Minecraft,
        camPos: Vec3,
        poseStack: PoseStack,
        bufferSource: MultiBufferSource,
        partialTicks: Float,
    )
}
