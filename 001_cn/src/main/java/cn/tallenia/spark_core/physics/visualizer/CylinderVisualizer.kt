/*
 * Draws a cylinder collision shape as a camera-relative wireframe. render() reads the shape's
 * axis, half extents and height, picks a colour from the body's collision state, and passes them
 * to a shared companion routine. That routine draws two circles through
 * SphereVisualizer.renderCircle, one at each end of the axis. It then adds a few straight lines
 * between matching points on both circles, all written into the lines buffer.
 */
package cn.tallenia.spark_core.physics.visualizer

import cn.tallenia.spark_core.physics.body.isColliding
import cn.tallenia.spark_core.physics.level.PhysicsLevel
import cn.tallenia.spark_core.util.math.toVector3f

import com.jme3.bullet.collision.PhysicsCollisionObject
import com.jme3.bullet.collision.shapes.CollisionShape
import com.jme3.bullet.collision.shapes.CylinderCollisionShape
import com.mojang.blaze3d.vertex.PoseStack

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

/**
 * Cylinder碰撞形状的可视化实现
 */
class CylinderVisualizer : ShapeVisualizer {
    companion object {
        /**
         * Callable without an instance. Axis 0, 1 and 2 mean x, y and z, and any other value falls
         * back to y in every branch below.
         */
        fun renderCylinderWireframe(
            transform: Matrix4f,
            radius: Float,
            height: Float,
            axis: Int,
            color: Int,
            camPos: Vec3,
            poseStack: PoseStack,
            bufferSource: MultiBufferSource,
            segments: Int = 16
        ) {
            val vertexConsumer = bufferSource.getBuffer(RenderType.lines())
            val pose = poseStack.last().pose()
            
            // 渲染顶部圆
            val topOffset = when (axis) {
                // End circles sit half the height from the centre along the axis, in local space
                // before the transform is applied.
                0 -> Vector3f(height / 2f, 0f, 0f)
                1 -> Vector3f(0f, height / 2f, 0f)
                2 -> Vector3f(0f, 0f, height / 2f)
                else -> Vector3f(0f, height / 2f, 0f)
            }
            // Both circles and the connecting lines are written to the same consumer fetched
            // above.
            SphereVisualizer.renderCircle(transform, radius, axis, topOffset, segments, color, camPos, poseStack, vertexConsumer)
            
            // 渲染底部圆
            val bottomOffset = when (axis) {
                0 -> Vector3f(-height / 2f, 0f, 0f)
                1 -> Vector3f(0f, -height / 2f, 0f)
                2 -> Vector3f(0f, 0f, -height / 2f)
                else -> Vector3f(0f, -height / 2f, 0f)
            }
            SphereVisualizer.renderCircle(transform, radius, axis, bottomOffset, segments, color, camPos, poseStack, vertexConsumer)
            
            // 渲染连接线
            for (i in 0 until segments step segments / 4) {
                // Stepping by segments / 4 yields four connecting lines: with the default 16
                // segments, i is 0, 4, 8 and 12, giving angles 0, π/2, π and 3π/2.
                val angle = 2f * PI.toFloat() * i / segments
                val topPoint = when (axis) {
                    // For axis x the circle lies in the y-z plane, with cos on y and sin on z; the
                    // other branches place the axis component the same way.
                    0 -> Vector3f(height / 2f, radius * cos(angle), radius * sin(angle))
                    1 -> Vector3f(radius * cos(angle), height / 2f, radius * sin(angle))
                    2 -> Vector3f(radius * cos(angle), radius * sin(angle), height / 2f)
                    else -> Vector3f(radius * cos(angle), height / 2f, radius * sin(angle))
                }
                val bottomPoint = when (axis) {
                    0 -> Vector3f(-height / 2f, radius * cos(angle), radius * sin(angle))
                    1 -> Vector3f(radius * cos(angle), -height / 2f, radius * sin(angle))
                    2 -> Vector3f(radius * cos(angle), radius * sin(angle), -height / 2f)
                    else -> Vector3f(radius * cos(angle), -height / 2f, radius * sin(angle))
                }
                
                // Local points go through the body transform into world space, then the camera
                // position is subtracted so the coordinates match the camera-relative pose stack.
                val v1 = transform.transformPosition(topPoint, Vector3f()).sub(camPos.x.toFloat(), camPos.y.toFloat(), camPos.z.toFloat())
                val v2 = transform.transformPosition(bottomPoint, Vector3f()).sub(camPos.x.toFloat(), camPos.y.toFloat(), camPos.z.toFloat())
                
                // The normalized top-to-bottom direction is used as the line normal on both
                // vertices.
                val normal = v2.sub(v1, Vector3f()).normalize()
                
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
        partialTicks: Float
    ) {
        val cylinderShape = shape as? CylinderCollisionShape ?: return
        
        val halfExtents = cylinderShape.getHalfExtents(null).toVector3f()
        val axis = cylinderShape.axis
        // The radius is the larger of the two half extents across the axis; for example, axis 1
        // with half extents (0.5, 1, 0.3) gives 0.5.
        val radius = when (axis) {
            0 -> maxOf(halfExtents.y, halfExtents.z)
            1 -> maxOf(halfExtents.x, halfExtents.z)
            2 -> maxOf(halfExtents.x, halfExtents.y)
            else -> maxOf(halfExtents.y, halfExtents.z)
        }
        val height = cylinderShape.height
        
        // Only red for colliding or white otherwise; unlike boxes, there is no separate hitbox
        // colour here.
        val color = if (body.isColliding) Color.RED.rgb else Color.WHITE.rgb
        
        renderCylinderWireframe(
            transform, radius, height, axis, color,
            camPos, poseStack, bufferSource
        )
    }
}
