/*
 * Draws lock-on visuals during level rendering while the local camera controller reports a locked
 * target: first a flat attack-distance disk under the player and under the target, then a
 * camera-facing crosshair sprite on the target. Only the after-entities stage draws anything.
 * Entity positions are interpolated between the previous and current tick by the partial tick,
 * then made camera-relative by subtracting the camera position. A disk's radius comes from a
 * remote snapshot when that snapshot points at the same target, otherwise from local
 * combat-spacing data. Each draw sets its own blend, cull and depth state and resets it
 * afterwards.
 */
package cn.velvatec.npc.client.lockon

import cn.velvatec.npc.client.camera.CameraController
import cn.velvatec.npc.control.combat_spacing.CombatSpacingRemoteState
import cn.velvatec.npc.control.combat_spacing.CombatSpacingService

import com.mojang.blaze3d.platform.GlStateManager
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.BufferBuilder
import com.mojang.blaze3d.vertex.BufferUploader
import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.Tesselator
import com.mojang.blaze3d.vertex.VertexFormat

import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.GameRenderer
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.neoforged.bus.api.IEventBus
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.RenderLevelStageEvent
import net.neoforged.neoforge.common.NeoForge

import org.joml.Matrix4f

import kotlin.math.cos
import kotlin.math.sin

/**
 * 锁定目标标记。
 *
 * 在锁定目标身上渲染反相混合的准星贴图，并在自身与目标脚下绘制攻击距离圈。
 */
@OnlyIn(Dist.CLIENT)
object LockOnIndicatorRenderer {
    /**
     * Registers this object on the NeoForge game event bus, where the annotated handler below
     * receives render events.
     */
    fun register(modEventBus: IEventBus) {
        NeoForge.EVENT_BUS.register(this)
    }

    @SubscribeEvent
    fun onRenderLevel(event: RenderLevelStageEvent) {
        val mc = Minecraft.getInstance()
        val target = CameraController.getLockedTargetForLocal() ?: return
        if (event.stage != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return
        renderAttackDistanceCircles(event, mc, target)

        // 把锁定目标的插值坐标转换为相对于相机的偏移
        val poseStack = event.poseStack
        val camera = event.camera
        // Fraction of the way from the last tick to the next one, used to smooth positions between
        // ticks.
        val partialTick = event.partialTick.getGameTimeDeltaPartialTick(false)

        // Linear interpolation, e.g. xOld 10, x 11, partialTick 0.25 gives 10.25.
        val targetX = target.xOld + (target.x - target.xOld) * partialTick
        // The marker sits at 70% of the bounding-box height, e.g. 1.26 above the feet for a
        // 1.8-tall entity.
        val targetY = target.yOld + (target.y - target.yOld) * partialTick + target.bbHeight * 0.7
        val targetZ = target.zOld + (target.z - target.zOld) * partialTick

        val cameraPos = camera.position
        // Render-stage matrices are camera-relative, so world coordinates are shifted by the
        // camera position before use.
        val dx = targetX - cameraPos.x
        val dy = targetY - cameraPos.y
        val dz = targetZ - cameraPos.z

        poseStack.pushPose()
        poseStack.translate(dx, dy, dz)
        // Rotating by the camera orientation turns the quad to face the viewer.
        poseStack.mulPose(mc.entityRenderDispatcher.cameraOrientation())

        // 距离越远越小，避免远处的目标看起来异常巨大或细小。
        val dist = Math.sqrt(dx * dx + dy * dy + dz * dz)
        // E.g. dist 1.5 gives 2/2.0 = 1.0, dist 10 gives about 0.19 and clamps to 0.3, and dist 0
        // gives 4 and clamps to 1.2.
        val scale = (2.0 / (dist + 0.5)).coerceIn(0.3, 1.2).toFloat()
        poseStack.scale(scale, scale, scale)

        RenderSystem.enableBlend()
        // Colour blending inverts the background under the sprite so it stays visible on light and
        // dark surfaces. Source alpha replaces the destination alpha.
        RenderSystem.blendFuncSeparate(
            GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR,
            GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
            GlStateManager.SourceFactor.ONE,
            GlStateManager.DestFactor.ZERO,
        )
        RenderSystem.disableCull()
        RenderSystem.enableDepthTest()
        // Depth testing stays on so nearer geometry hides the marker, but depth writes are off so
        // the marker does not hide anything.
        RenderSystem.depthMask(false)

        // Takes the crosshair sprite from the GUI atlas; its u0/u1/v0/v1 give its rectangle within
        // that atlas texture.
        val sprite = mc.guiSprites.getSprite(ResourceLocation.withDefaultNamespace("hud/crosshair"))
        val posePose = poseStack.last().pose()
        // A 1.2-unit square before scaling, centred on the translated origin by using plus or
        // minus half.
        val size = 1.2f
        val half = size / 2f

        RenderSystem.setShaderTexture(0, sprite.atlasLocation())
        RenderSystem.setShader(GameRenderer::getPositionTexShader)
        val buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX)
        buf.addVertex(posePose, -half, -half, 0f).setUv(sprite.u0, sprite.v0)
        buf.addVertex(posePose, -half, half, 0f).setUv(sprite.u0, sprite.v1)
        buf.addVertex(posePose, half, half, 0f).setUv(sprite.u1, sprite.v1)
        buf.addVertex(posePose, half, -half, 0f).setUv(sprite.u1, sprite.v0)
        // Exactly four vertices were added, so the build always has one full quad to draw.
        BufferUploader.drawWithShader(buf.buildOrThrow())

        RenderSystem.enableCull()
        RenderSystem.depthMask(true)
        RenderSystem.enableDepthTest()
        RenderSystem.disableBlend()
        poseStack.popPose()
    }

    private fun renderAttackDistanceCircles(event: RenderLevelStageEvent, mc: Minecraft, target: Entity) {
        val player = mc.player ?: return
        // A snapshot is ignored unless it was recorded for this same target, so values left over
        // from an earlier target are not shown.
        val snapshot = CombatSpacingRemoteState.get(player.id)?.takeIf { it.targetEntityId == target.id }
        val ownerDistance = snapshot?.ownerAttackDistance ?: CombatSpacingService.data(player).attackDistance
        // Non-living targets without a matching snapshot fall back to a radius of 2.0.
        val targetDistance = snapshot?.targetAttackDistance ?: (target as? LivingEntity)?.let {
            CombatSpacingService.data(it).attackDistance
        } ?: 2.0

        renderAttackDistanceCircle(event, player, ownerDistance)
        renderAttackDistanceCircle(event, target, targetDistance)
    }

    private fun renderAttackDistanceCircle(event: RenderLevelStageEvent, entity: Entity, radius: Double) {
        // Zero, negative, NaN or infinite radii return before any render state is changed or a
        // buffer is begun.
        if (radius <= 0.0 || !radius.isFinite()) return
        RenderSystem.enableBlend()
        RenderSystem.defaultBlendFunc()
        RenderSystem.disableCull()
        RenderSystem.enableDepthTest()
        RenderSystem.depthMask(false)
        // Position-colour shader: every vertex is white and only its alpha varies.
        RenderSystem.setShader(GameRenderer::getPositionColorShader)

        val tess = Tesselator.getInstance()
        val buf = tess.begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR)
        val poseStack = event.poseStack
        val cameraPos = event.camera.position
        drawAttackDistanceCircle(event, poseStack, buf, cameraPos, entity, radius)
        BufferUploader.drawWithShader(buf.buildOrThrow())

        RenderSystem.depthMask(true)
        RenderSystem.enableDepthTest()
        RenderSystem.enableCull()
        RenderSystem.disableBlend()
    }

    private fun drawAttackDistanceCircle(
        event: RenderLevelStageEvent,
        poseStack: PoseStack,
        buf: BufferBuilder,
        cameraPos: Vec3,
        entity: Entity,
        radius: Double,
    ) {
        if (radius <= 0.0 || !radius.isFinite()) return

        val partialTick = event.partialTick.getGameTimeDeltaPartialTick(false)
        val centerX = entity.xOld + (entity.x - entity.xOld) * partialTick
        // Raises the disk 0.075 above the interpolated feet position so it is not flush with the
        // surface the entity stands on.
        val centerY = entity.yOld + (entity.y - entity.yOld) * partialTick + 0.075
        val centerZ = entity.zOld + (entity.z - entity.zOld) * partialTick
        val pose = poseStack.last().pose()

        // 攻击距离圈按实体的攻击半径绘制，且不按视线距离缩放。
        val segments = 96
        val cx = centerX - cameraPos.x
        val cy = centerY - cameraPos.y
        val cz = centerZ - cameraPos.z
        // The outer band is 0.055 wide, e.g. radius 2.0 gives inner 1.945. Very small radii keep
        // the inner edge at 0.01 or more.
        val innerRadius = (radius - 0.055).coerceAtLeast(0.01)
        // Alpha ranges over 0 to 255: the fill is about 22% opaque and the edge band about 75%.
        val fillAlpha = 56
        val edgeA = 190

        for (i in 0 until segments) {
            val a0 = Math.PI * 2.0 * i / segments
            val a1 = Math.PI * 2.0 * (i + 1) / segments
            // Points lie on the circle in the XZ plane at the height cy, so the disk is flat and
            // horizontal.
            val x0 = centerX + cos(a0) * radius - cameraPos.x
            val z0 = centerZ + sin(a0) * radius - cameraPos.z
            val x1 = centerX + cos(a1) * radius - cameraPos.x
            val z1 = centerZ + sin(a1) * radius - cameraPos.z

            // 中心填充为低透明度，边缘线宽带更不透明。
            addCircleVertex(buf, pose, cx, cy, cz, fillAlpha)
            // Fan triangle: centre, outer point at a0, outer point at a1. The fill spans the full
            // radius, so the edge band is blended on top of it.
            addCircleVertex(buf, pose, x0, cy, z0, fillAlpha)
            addCircleVertex(buf, pose, x1, cy, z1, fillAlpha)

            val ix0 = centerX + cos(a0) * innerRadius - cameraPos.x
            val iz0 = centerZ + sin(a0) * innerRadius - cameraPos.z
            val ix1 = centerX + cos(a1) * innerRadius - cameraPos.x
            val iz1 = centerZ + sin(a1) * innerRadius - cameraPos.z

            // The band quad between inner and outer edges is split into two triangles: (ix0, x0,
            // x1) and (ix0, x1, ix1).
            addCircleVertex(buf, pose, ix0, cy, iz0, edgeA)
            addCircleVertex(buf, pose, x0, cy, z0, edgeA)
            addCircleVertex(buf, pose, x1, cy, z1, edgeA)
            addCircleVertex(buf, pose, ix0, cy, iz0, edgeA)
            addCircleVertex(buf, pose, x1, cy, z1, edgeA)
            addCircleVertex(buf, pose, ix1, cy, iz1, edgeA)
        }
    }

    private fun addCircleVertex(buf: BufferBuilder, pose: Matrix4f, x: Double, y: Double, z: Double, alpha: Int) {
        buf.addVertex(pose, x.toFloat(), y.toFloat(), z.toFloat()).setColor(255, 255, 255, alpha)
    }
}
