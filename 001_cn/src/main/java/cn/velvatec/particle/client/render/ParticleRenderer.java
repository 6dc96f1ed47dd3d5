/*
 * Draws the alive particles of emitters as camera-facing quads. renderAll and renderPreviewAll
 * choose a light value per emitter and call renderEmitter; the Camera overload forwards only yaw
 * and pitch to the explicit-angle overload that does the work. That overload reads the render
 * buffer, picks one render type from the emitter's material and texture, fetches one vertex
 * consumer, then for each alive particle computes its position, pushes a pose translated there,
 * hands size, UV, color, rotation, billboard mode, velocity and facing to BillboardHelper, and
 * pops the pose.
 */
package cn.velvatec.particle.client.render;

import cn.velvatec.particle.client.ParticleArray;
import cn.velvatec.particle.client.ParticleDoubleBuffer;
import cn.velvatec.particle.common.ParticleEmitterInstance;
import cn.velvatec.particle.common.data.ParticlePreset;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * 粒子渲染器。
 *
 * <p>同时设置 relative_position 与 relative_rotation 的粒子位于发射器局部空间，
 * 渲染前经发射器变换转换到世界空间；其余粒子直接使用其位置。</p>
 */
public class ParticleRenderer {

    /**
     * 渲染单个发射器的粒子。
     */
    public void renderEmitter(ParticleEmitterInstance emitter, PoseStack pose,
                              MultiBufferSource buffer, Camera camera,
                              float partialTick, int light) {
        // Only the camera's yaw and pitch in degrees are used; its position plays no part here.
        renderEmitter(emitter, pose, buffer, camera.getYRot(), camera.getXRot(), partialTick, light);
    }

    /**
     * 渲染单个发射器的粒子。
     *
     * <p>VertexConsumer 在外层创建一次，所有粒子共享。</p>
     *
     * <p>依次处理每个粒子 → BillboardHelper 决定旋转模式 → 输出顶点。</p>
     */
    public void renderEmitter(ParticleEmitterInstance emitter, PoseStack pose,
                              MultiBufferSource buffer, float cameraYawDegrees,
                              float cameraPitchDegrees, float partialTick, int light) {
        ParticleDoubleBuffer db = emitter.getDoubleBuffer();
        ParticleArray buf = db.getRender();

        int count = buf.getCount();
        // An empty buffer returns before any render type or vertex consumer is requested for this
        // emitter.
        if (count == 0) return;

        ResourceLocation texture = emitter.getTexture();
        String material = emitter.getDefinition().getDescription().getMaterial();

        // 粒子级别 BillboardMode（决定所有粒子共用的渲染模式）
        ParticlePreset.BillboardMode mode = emitter.getDefinition().getParticlePreset().getFaceCameraMode();
        Vec3 emitterScale = emitter.getScale();
        // Largest absolute axis of the emitter scale; for example scale (-3, 1, 2) gives 3, so a
        // mirrored axis still enlarges particles.
        float emitterTextureScale = (float) Math.max(Math.max(Math.abs(emitterScale.x), Math.abs(emitterScale.y)), Math.abs(emitterScale.z));

        // The render type depends only on material and texture, so every particle of this emitter
        // shares it and the single consumer below.
        RenderType renderType = ParticleRenderType.fromMaterial(material, texture);
        VertexConsumer vc = buffer.getBuffer(renderType);
        Matrix4f emitterTransform = emitter.getTransform();
        // Copied before the loop so BillboardHelper receives the pose without the per-particle
        // translations pushed later.
        Matrix4f viewPose = new Matrix4f(pose.last().pose());

        for (int i = 0; i < count; i++) {
            if (!buf.isAlive(i)) continue;

            // 位置
            float rx = buf.getRenderX(i, partialTick);
            float ry = buf.getRenderY(i, partialTick);
            float rz = buf.getRenderZ(i, partialTick);
            boolean localParticleSpace = buf.isRelativePosition(i) && buf.isRelativeRotation(i);
            if (localParticleSpace) {
                // w = 1 treats the point as a position, so the emitter transform's translation
                // applies as well as its rotation and scale.
                Vector4f world = emitterTransform.transform(new Vector4f(rx, ry, rz, 1f));
                rx = world.x;
                ry = world.y;
                rz = world.z;
            }

            // Particles without the texture-scale flag keep their stored size whatever the emitter
            // scale is.
            float particleTextureScale = buf.isTextureScale(i) ? emitterTextureScale : 1f;

            pose.pushPose();
            // The quad is built around the translated origin, so width, height and rotation are
            // passed without position.
            pose.translate(rx, ry, rz);

            // 渲染 Billboard；带 texture-scale 标记的粒子，绘制尺寸按发射器最大缩放轴放大
            BillboardHelper.renderBillboard(vc, pose, viewPose,
                    cameraYawDegrees, cameraPitchDegrees, emitterTransform, false,
                    buf.getRenderWidth(i, partialTick) * particleTextureScale, buf.getRenderHeight(i, partialTick) * particleTextureScale,
                    buf.getU0(i), buf.getV0(i), buf.getU1(i), buf.getV1(i),
                    buf.getR(i), buf.getG(i), buf.getB(i), buf.getA(i),
                    buf.getRot(i),
                    mode,
                    buf.getVelX(i), buf.getVelY(i), buf.getVelZ(i),
                    buf.getFacingDirX(i), buf.getFacingDirY(i), buf.getFacingDirZ(i),
                    light);

            // Must pair with pushPose above; otherwise each particle's translation would stack
            // onto the next one.
            pose.popPose();
        }
    }

    /**
     * 渲染所有粒子发射器（使用共享 BufferSource）。
     */
    public void renderAll(List<ParticleEmitterInstance> emitters, PoseStack pose,
                          MultiBufferSource buffer, Camera camera, float partialTick, int light) {
        for (ParticleEmitterInstance emitter : emitters) {
            // 按粒子级别 has_lighting 设置决定光照
            int emitterLight = light;
            // Decided per emitter, so one unlit emitter does not change the light of the others;
            // unlit ones get the fixed packed value instead of the caller's light.
            if (!emitter.getDefinition().getParticlePreset().hasLighting()) {
                emitterLight = 0xF000F0; // 无光照效果：最大环境光
            }
            renderEmitter(emitter, pose, buffer, camera, partialTick, emitterLight);
        }
    }

    /** Camera-independent preview render using explicit Minecraft camera yaw/pitch. */
    public void renderPreviewAll(List<ParticleEmitterInstance> emitters, PoseStack pose,
                                 MultiBufferSource buffer, float cameraYawDegrees,
                                 float cameraPitchDegrees, float partialTick, int light) {
        for (ParticleEmitterInstance emitter : emitters) {
            // Same light rule as renderAll, but with explicit yaw and pitch, so a preview can
            // render without a Camera.
            int emitterLight = emitter.getDefinition().getParticlePreset().hasLighting() ? light : 0xF000F0;
            renderEmitter(emitter, pose, buffer, cameraYawDegrees, cameraPitchDegrees, partialTick, emitterLight);
        }
    }
}
