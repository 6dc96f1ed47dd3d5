/*
 * Draws a sphere's debug wireframe as three 16-segment circles, one around each axis, coloured by
 * the body's collision state. The companion's renderCircle is also used by the capsule visualizer.
 * For each point it works in the body's local frame, moves the point into world space with the
 * transform, and subtracts the camera position before emitting line vertices.
 */
package cn.tallenia.spark_core.physics.visualizer

import cn.tallenia.spark_core.physics.body.isColliding
import cn.tallenia.spark_core.physics.level.PhysicsLevel
import com.jme3.bullet.collision.PhysicsCollisionObject
import com.jme3.bullet.collision.shapes.CollisionShape
import com.jme3.bullet.collision.shapes.SphereCollisionShape
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import java.awt.Color
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Vector3f

/** A sphere as three great circles, one around each axis. */
class SphereVisualizer : ShapeVisualizer {
    companion object {
        /**
         * A circle of [radius] around [axis] (0 = X, 1 = Y, 2 = Z, other = Y), centred at [offset]
         * in the body's frame, as [segments] line segments.
         */
        fun renderCircle(
            transform: Matrix4f,
            radius: Float,
            axis: Int,
            offset: Vector3f,
            segments: Int,
            color: Int,
            camPos: Vec3,
            poseStack: PoseStack,
            vertexConsumer: VertexConsumer,
        ) {
            val pose = poseStack.last().pose()
            fun point(i: Int): Vector3f {
                // point(segments) lands on 2π and so closes the loop; with 16 segments each step
                // is 22.5°.
                val angle = 2f * PI.toFloat() * i / segments
                val c = radius * cos(angle)
                val s = radius * sin(angle)
                // The circle lies in the plane normal to the axis: axis 0 uses Y-Z, 2 uses X-Y,
                // and any other value uses X-Z.
                val local = when (axis) {
                    0 -> Vector3f(0f, c, s)
                    2 -> Vector3f(c, s, 0f)
                    else -> Vector3f(c, 0f, s)
                }.add(offset)
                // Vertices are emitted relative to the camera, not in absolute world coordinates.
                return transform.transformPosition(local, Vector3f())
                    .sub(camPos.x.toFloat(), camPos.y.toFloat(), camPos.z.toFloat())
            }
            for (i in 0 until segments) {
                val v1 = point(i)
                val v2 = point(i + 1)
                // The normal is the segment's direction, which line rendering uses to orient the
                // line.
                val normal = v2.sub(v1, Vector3f()).normalize()
                // Each segment adds its own two vertices, so neighbouring segments do not share
                // endpoints.
                vertexConsumer.addVertex(pose, v1.x, v1.y, v1.z).setColor(color).setNormal(poseStack.last(), normal.x, normal.y, normal.z)
                vertexConsumer.addVertex(pose, v2.x, v2.y, v2.z).setColor(color).setNormal(poseStack.last(), normal.x, normal.y, normal.z)
            }
        }
    }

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
        val sphere = shape as? SphereCollisionShape ?: return
        val color = if (body.isColliding) Color.RED.rgb else Color.WHITE.rgb
        val consumer = bufferSource.getBuffer(RenderType.lines())
        for (axis in 0..2) {
            renderCircle(transform, sphere.radius, axis, Vector3f(), 16, color, camPos, poseStack, consumer)
        }
    }
}
