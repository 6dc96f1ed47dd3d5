/*
 * Draws a capsule's debug wireframe: its straight middle through the cylinder visualizer, then one
 * circle near each cap through the sphere visualizer's circle helper. The lines are red while the
 * body is colliding and white otherwise.
 */
package cn.tallenia.spark_core.physics.visualizer

import cn.tallenia.spark_core.physics.body.isColliding
import cn.tallenia.spark_core.physics.level.PhysicsLevel
import com.jme3.bullet.collision.PhysicsCollisionObject
import com.jme3.bullet.collision.shapes.CapsuleCollisionShape
import com.jme3.bullet.collision.shapes.CollisionShape
import com.mojang.blaze3d.vertex.PoseStack
import java.awt.Color
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Vector3f

/** A capsule as its cylinder part plus a circle at each cap's outermost ring. */
class CapsuleVisualizer : ShapeVisualizer {
    override fun render(
        level: PhysicsLevel,
        body: PhysicsCollisionObject,
        transform: Matrix4f,
        shape: CollisionShape,
        mc: Minecraft,
        camPos: Vec3,
        poseStack: PoseStack,
        bufferSource: MultiBufferSource,
        partialTicks: Float,
    ) {
        val capsule = shape as? CapsuleCollisionShape ?: return
        val color = if (body.isColliding) Color.RED.rgb else Color.WHITE.rgb
        val axis = capsule.axis
        val radius = capsule.radius
        val height = capsule.height
        CylinderVisualizer.renderCylinderWireframe(transform, radius, height, axis, color, camPos, poseStack, bufferSource)
        val consumer = bufferSource.getBuffer(RenderType.lines())
        for (sign in listOf(1f, -1f)) {
            // radius * 0.7071 is radius * cos 45°. Example: height 2 and radius 1 put circles of
            // radius 0.707 at ±1.707 along the axis.
            val tip = sign * (height / 2f + radius * 0.7071f)
            // Axis 0 means X and 2 means Z; any other value is treated as Y, which matches
            // renderCircle.
            val offset = when (axis) {
                0 -> Vector3f(tip, 0f, 0f)
                2 -> Vector3f(0f, 0f, tip)
                else -> Vector3f(0f, tip, 0f)
            }
            SphereVisualizer.renderCircle(transform, radius * 0.7071f, axis, offset, 16, color, camPos, poseStack, consumer)
        }
    }
}
