/*
 * Draws debug shapes for physics collision bodies each render frame, but only while the client is
 * showing hitboxes. render goes through every collision object in the client physics world and
 * drops the ones that fail the name or visibility checks. For each remaining body it builds a
 * world matrix and passes the shape, or each child of a compound shape, to the visualizer
 * registered for that shape type. Entries from HitboxWindowClientMirror are drawn afterwards with
 * their own body, shape and transform. tick and physTick do nothing.
 */
package cn.tallenia.spark_core.visual_effect.shape

import cn.tallenia.spark_core.gas.client.HitboxWindowClientMirror
import cn.tallenia.spark_core.physics.body.stateOf
import cn.tallenia.spark_core.physics.level.ClientPhysicsLevel
import cn.tallenia.spark_core.physics.level.PhysicsLevel
import cn.tallenia.spark_core.physics.model.OModelCollisionBinder
import cn.tallenia.spark_core.physics.visualizer.ShapeVisualizerRegistry
import cn.tallenia.spark_core.util.math.lerp
import cn.tallenia.spark_core.util.math.toMatrix4f
import cn.tallenia.spark_core.visual_effect.VisualEffectRenderer

import com.jme3.bullet.collision.PhysicsCollisionObject
import com.jme3.bullet.collision.shapes.CompoundCollisionShape
import com.mojang.blaze3d.vertex.PoseStack

import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.world.phys.Vec3

import org.joml.Matrix4f
import cn.tallenia.spark_core.physics.level.physicsLevel
import cn.tallenia.spark_core.physics.body.name
import cn.tallenia.spark_core.physics.body.shouldRenderDebugShape

class ShapeRenderer : VisualEffectRenderer() {

    override fun tick() {
    }

    override fun physTick(physLevel: PhysicsLevel) {
    }

    override fun render(
        mc: Minecraft,
        camPos: Vec3,
        poseStack: PoseStack,
        bufferSource: MultiBufferSource,
        partialTicks: Float
    ) {
        val level = mc.level ?: return
        if (!mc.entityRenderDispatcher.shouldRenderHitBoxes()) return
        // The client-side physics level is what gives access to the world's collision object list.
        val physLevel = level.physicsLevel as ClientPhysicsLevel

        // 碰撞箱可视化
        physLevel.world.pcoList.forEach { body ->
            if (body.name.startsWith("hitbox-debug:") || !isDebugShapeRenderable(body)) return@forEach

            // Bodies with no collision shape are skipped.
            val shape = body.collisionShape ?: return@forEach
            // A null transform skips the body, so nothing is drawn at an unknown pose.
            val transform = debugTransform(body, partialTicks) ?: return@forEach

            if (shape is CompoundCollisionShape) {
                // Each child is looked up on its own, so a child with no registered visualizer is
                // skipped while its siblings are still drawn.
                shape.listChildren().forEach { child ->
                    val visualizer = ShapeVisualizerRegistry.getVisualizer(child.shape) ?: return@forEach
                    val matrix = child.copyTransform(null).toTransformMatrix()
                    val matrix4f = matrix.toMatrix4f()
                    // The product goes into a new matrix, which leaves transform unchanged for the
                    // next child; body times child applies the child's local offset first.
                    val finalMatrix = transform.mul(matrix4f, Matrix4f())
                    visualizer.render(
                        physLevel, body, finalMatrix, child.shape,
                        mc, camPos, poseStack, bufferSource, partialTicks
                    )
                }
            } else {
                val visualizer = ShapeVisualizerRegistry.getVisualizer(shape) ?: return@forEach
                visualizer.render(
                    physLevel, body, transform, shape,
                    mc, camPos, poseStack, bufferSource, partialTicks
                )
            }
        }

        // These entries skip the collision group and name filters applied to the bodies above.
        HitboxWindowClientMirror.debugRenderEntries(partialTicks).forEach { entry ->
            val visualizer = ShapeVisualizerRegistry.getVisualizer(entry.shape) ?: return@forEach
            visualizer.render(
                physLevel, entry.body, entry.transform, entry.shape,
                mc, camPos, poseStack, bufferSource, partialTicks
            )
        }
    }

    private fun isDebugShapeRenderable(body: PhysicsCollisionObject): Boolean {
        // Bodies in collision group 0 are never drawn.
        return body.collisionGroup != 0 && body.shouldRenderDebugShape()
    }

    private fun isModelCollisionBody(body: PhysicsCollisionObject): Boolean {
        return body.name.startsWith("omodel:")
    }

    private fun debugTransform(body: PhysicsCollisionObject, partialTicks: Float): Matrix4f? {
        // Model bodies take their pose from the binder, and a null there makes render skip them.
        return if (isModelCollisionBody(body)) {
            OModelCollisionBinder.renderTransformOf(body)
        } else {
            val state = body.stateOf()
            // Blends the previous and current physics transforms by partialTicks, so 0.5 draws the
            // body halfway between them.
            state.lastTransform.lerp(state.transform, partialTicks).toTransformMatrix().toMatrix4f()
        }
    }
}
