/*
 * Draws a box collision shape as camera-relative debug lines. The box mesh is refreshed from the
 * collision shape. Each pair of vertex indices in its edge order becomes two world-space vertices
 * through the body transform. Both vertices are written to the lines buffer with a direction
 * normal and a colour that reflects the body's state. Shapes that are not boxes are ignored, and
 * one mesh instance is reused across render calls.
 */
package cn.tallenia.spark_core.physics.visualizer

import cn.tallenia.spark_core.physics.body.isColliding
import cn.tallenia.spark_core.physics.level.PhysicsLevel
import cn.tallenia.spark_core.physics.mesh.BoxShapeMesh

import com.jme3.bullet.collision.PhysicsCollisionObject
import com.jme3.bullet.collision.shapes.BoxCollisionShape
import com.jme3.bullet.collision.shapes.CollisionShape
import com.mojang.blaze3d.vertex.PoseStack

import java.awt.Color

import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.world.phys.Vec3

import org.joml.Matrix4f
import org.joml.Vector3f
import cn.tallenia.spark_core.physics.body.name

/**
 * Box碰撞形状的可视化实现
 * 将BoxShapeMesh具象化到渲染系统
 */
class BoxVisualizer : ShapeVisualizer {
    /**
     * Shared across calls; update() refreshes it from the current shape before any vertex position
     * is read.
     */
    val mesh = BoxShapeMesh()
    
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
        val boxShape = shape as? BoxCollisionShape ?: return
        val shapeMesh = mesh.update(boxShape)
        // Every edge goes into this single lines buffer, which takes two vertices per line
        // segment.
        val vertexConsumer = bufferSource.getBuffer(RenderType.lines())
        
        // 渲染所有边
        val edges = shapeMesh.edgesOrder
        // edgesOrder holds index pairs, so entries i and i+1 form one edge and i advances by 2
        // each pass.
        var i = 0
        while (i < edges.size) {
            // 获取相机相对坐标的顶点
            val v1 = shapeMesh.getWorldVertexPosition(edges[i], transform)
                .sub(camPos.toVector3f(), Vector3f())
            // Subtracting the camera position gives camera-relative coordinates, and the
            // normalized direction v2 - v1 below serves as the line normal for both endpoints.
            val v2 = shapeMesh.getWorldVertexPosition(edges[i + 1], transform)
                .sub(camPos.toVector3f(), Vector3f())
            
            // 计算法线
            val normal = v2.sub(v1, Vector3f()).normalize()
            
            // 确定颜色
            val color = debugLineColor(body)
            
            // 渲染边
            vertexConsumer.addVertex(
                poseStack.last().pose(),
                v1.x, v1.y, v1.z
            ).setColor(color).setNormal(poseStack.last(), normal.x, normal.y, normal.z)
            
            vertexConsumer.addVertex(
                poseStack.last().pose(),
                v2.x, v2.y, v2.z
            ).setColor(color).setNormal(poseStack.last(), normal.x, normal.y, normal.z)
            
            i += 2
        }
    }
    
    /**
     * The collision check comes first, so a colliding hitbox body still shows red; names starting
     * with "hitbox:" or "hitbox-debug:" get amber, and all others are white.
     */
    private fun debugLineColor(body: PhysicsCollisionObject): Int = when {
        body.isColliding -> Color.RED.rgb
        body.name.startsWith("hitbox:") || body.name.startsWith("hitbox-debug:") -> Color(255, 186, 48).rgb
        else -> Color.WHITE.rgb
    }
}
