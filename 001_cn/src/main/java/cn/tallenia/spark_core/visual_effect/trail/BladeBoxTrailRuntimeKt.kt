/*
 * Writes a box trail mesh to a vertex consumer as camera-relative quads. Each surface quad gets a
 * face normal, per-edge colours from its start and end points at the partial tick, fixed corner
 * UVs, full-bright light and no overlay.
 */
@file:JvmName("BladeBoxTrailRuntimeKt")

package cn.tallenia.spark_core.visual_effect.trail

import com.mojang.blaze3d.vertex.VertexConsumer

import net.minecraft.client.renderer.texture.OverlayTexture

import org.joml.Vector3f

private val QUAD_UVS = listOf(0f to 0f, 1f to 0f, 1f to 1f, 0f to 1f)

private const val DIRECTION_EPSILON = 1.0e-8f

fun renderBoxTrailMesh(mesh: BoxTrailMesh, camPos: Vector3f, buffer: VertexConsumer, partialTicks: Float) {
    boxTrailSurfaceQuads(mesh.renderPoints()).forEach { quad ->
        val vertices = quad.vertices
        // The normal is (v1−v0)×(v3−v0). Degenerate or non-finite quads are skipped so that
        // normalizing never yields NaN.
        val normal = Vector3f(vertices[1]).sub(vertices[0])
            .cross(Vector3f(vertices[3]).sub(vertices[0]))
        if (!normal.lengthSquared().isFinite() || normal.lengthSquared() <= DIRECTION_EPSILON) return@forEach
        normal.normalize()
        val startColor = quad.startPoint.getColor(partialTicks)
        val endColor = quad.endPoint.getColor(partialTicks)
        vertices.forEachIndexed { index, source ->
            val color = if (index < 2) startColor else endColor
            val uv = QUAD_UVS[index]
            // Positions are made relative to camPos, and 0xF000F0 packs maximum block and sky
            // light.
            buffer.addVertex(
                (source.x - camPos.x).toFloat(),
                (source.y - camPos.y).toFloat(),
                (source.z - camPos.z).toFloat(),
            )
                .setColor(color.red, color.green, color.blue, color.alpha)
                .setUv(uv.first, uv.second)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(normal.x, normal.y, normal.z)
        }
    }
}
