/*
 * Declares the single render call that every shape visualizer implements; callers pass the body,
 * its transform, the shape, the camera position and the buffers.
 */
package cn.tallenia.spark_core.physics.visualizer

import cn.tallenia.spark_core.physics.level.PhysicsLevel
import com.jme3.bullet.collision.PhysicsCollisionObject
import com.jme3.bullet.collision.shapes.CollisionShape
import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f

/** Draws one kind of collision shape as debug lines, camera-relative, at the body's [transform]. */
interface ShapeVisualizer {
    /**
     * The sphere and capsule implementations draw nothing when the shape is not their own type.
     */
    fun render(
        level: PhysicsLevel,
        body: PhysicsCollisionObject,
        transform: Matrix4f,
        shape: CollisionShape,
        mc: Minecraft,
        camPos: Vec3,
        poseStack: PoseStack,
        bufferSource: MultiBufferSource,
        partialTicks: Float,
    )
}
