/*
 * Shows a living entity inside a SpruceUI widget, either as a custom bone model drawn through the
 * animation library or through the vanilla inventory entity renderer. Each frame renderWidget
 * picks the path: for an animatable entity it resolves a ModelInstance, from the index provider
 * first and then from the entity's own controller. If no instance is found or it draws nothing,
 * the vanilla renderer is used instead. Click, drag and release share isDragging and the last
 * pointer position to turn mouse movement into rotation angles, and scrolling changes scale; the
 * next custom-model render reads both. setEntity clears the cached instance and the rotation so
 * the next frame rebuilds them.
 */
package cn.velvatec.npc.client.gui.widget

import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.equipment.SparkEquipmentAttachmentRenderer
import cn.tallenia.spark_core.animation.equipment.SparkEquipmentBindingConfig
import cn.tallenia.spark_core.animation.model.DefaultHumanoidModel
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.model.ModelInstance
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.renderer.render

import dev.lambdaurora.spruceui.Position
import dev.lambdaurora.spruceui.widget.AbstractSpruceWidget

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.inventory.InventoryScreen
import net.minecraft.client.model.HumanoidArmorModel
import net.minecraft.client.model.geom.ModelLayers
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.Sheets
import net.minecraft.client.renderer.entity.EntityRenderer
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.LivingEntity

import org.joml.Matrix4f
import org.joml.Quaternionf

/**
 * NPC 模型预览内嵌控件
 * 支持通过 originmode 渲染自定义模型，支持鼠标拖动旋转和滚轮缩放。
 */
class NpcModelPreviewWidget(
    position: Position,
    widgetWidth: Int,
    widgetHeight: Int,
    private var entity: LivingEntity?,
    private val equipmentBindingConfigProvider: (() -> SparkEquipmentBindingConfig?)? = null,
    private val modelIndexProvider: (() -> ModelIndex?)? = null,
    private val drawBackground: Boolean = true,
    private val drawBorder: Boolean = true,
    private val interactionPredicate: ((Double, Double) -> Boolean)? = null,
    initialScale: Float = 60f,
    private val verticalBias: Float = 0.30f
) : AbstractSpruceWidget(position) {

    /**
     * Angles in degrees; drag clamps rotationX to ±89. Only the custom-model path reads them,
     * because the vanilla path makes the entity follow the mouse instead.
     */
    private var rotationX = 0f
    private var rotationY = 0f
    private var isDragging = false
    private var lastMouseX = 0.0
    private var lastMouseY = 0.0
    /**
     * These literal bounds match minScale and maxScale, so a change to one pair needs the same
     * change to the other; for example, an initialScale of 200 starts at 150.
     */
    private var scale = initialScale.coerceIn(10f, 150f)
    private val minScale = 10f
    private val maxScale = 150f
    /**
     * Cached with previewModelInstance, so a new ModelInstance is built only when the requested
     * index or the entity changes.
     */
    private var previewModelIndex: ModelIndex? = null
    private var previewModelInstance: ModelInstance? = null
    /**
     * Limits logging and the chat message to the first failure of this widget; setEntity does not
     * reset it.
     */
    private var hasLoggedRenderError = false

    /**
     * Lazy, so the armor layers are baked and the trim atlas is looked up only on the first
     * equipment render, which happens only when a binding config is supplied and the custom model
     * draws.
     */
    private val equipmentRenderer by lazy {
        val mc = Minecraft.getInstance()
        val dispatcher = mc.entityRenderDispatcher
        val leggingsModel = HumanoidArmorModel<LivingEntity>(mc.entityModels.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR))
        val chestplateModel = HumanoidArmorModel<LivingEntity>(mc.entityModels.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR))
        val mapAtlas = mc.modelManager.getAtlas(Sheets.ARMOR_TRIMS_SHEET)
        SparkEquipmentAttachmentRenderer(
            dispatcher.itemInHandRenderer,
            leggingsModel,
            chestplateModel,
            mapAtlas
        )
    }

    /**
     * The superclass constructor takes only a position, so the size is assigned here.
     */
    init {
        width = widgetWidth
        height = widgetHeight
    }

    /**
     * 更新预览实体
     */
    fun setEntity(newEntity: LivingEntity?) {
        // Clears the model cache so the next frame resolves a model for the new entity; scale is
        // kept.
        entity = newEntity
        previewModelIndex = null
        previewModelInstance = null
        rotationX = 0f
        rotationY = 0f
    }

    /**
     * Draws in this order: background, then content, then border, so the border stays on top of
     * anything the model draws inside the bounds.
     */
    override fun renderWidget(graphics: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        if (drawBackground) {
            graphics.fill(x, y, x + width, y + height, 0x88000000.toInt())
        }

        val current = entity
        if (current == null) {
            graphics.drawCenteredString(
                Minecraft.getInstance().font,
                Component.translatable("screen.dbe_npc.model_preview.empty"),
                x + width / 2,
                y + height / 2,
                0xFFFFFF
            )
            return
        } else {
            try {
                if (current is IAnimatable<*>) {
                    val animatable = current as IAnimatable<*>
                    // A null instance, or a false result when the model has no bones, falls
                    // through to the vanilla renderer below.
                    val previewModel = resolvePreviewModelInstance(animatable)
                    val renderedOModel = previewModel?.let { modelInstance ->
                        renderOModel(graphics, animatable, modelInstance, delta)
                    } ?: false
                    if (!renderedOModel) {
                        renderVanillaEntity(graphics, current, mouseX, mouseY)
                    }
                } else {
                    renderVanillaEntity(graphics, current, mouseX, mouseY)
                }
            } catch (e: Exception) {
                // Any exception from either renderer is caught per frame, so the widget shows red
                // failure text instead of breaking the screen, and it retries on the next frame.
                graphics.drawCenteredString(
                    Minecraft.getInstance().font,
                    Component.translatable("screen.dbe_npc.model_preview.failed"),
                    x + width / 2,
                    y + height / 2,
                    0xFF0000
                )
                if (!hasLoggedRenderError) {
                    hasLoggedRenderError = true
                    e.printStackTrace()
                    Minecraft.getInstance().player?.sendSystemMessage(
                        Component.literal(
                            "NPC 模型预览渲染异常: ${e.javaClass.simpleName}: ${e.message.orEmpty()}"
                        )
                    )
                }
            }
        }

        if (drawBorder) {
            // 最后绘制边框，使其覆盖在预览内容之上
            graphics.renderOutline(x, y, width, height, 0xFFFFFFFF.toInt())
        }
    }

    /**
     * 渲染 OModel 自定义模型
     */
    private fun renderOModel(
        graphics: GuiGraphics,
        entity: IAnimatable<*>,
        modelInstance: ModelInstance,
        partialTick: Float
    ): Boolean {
        // Every exit below pops this pose, including the early return and both exception paths, so
        // the GUI pose stack stays balanced.
        val poseStack = graphics.pose()
        poseStack.pushPose()

        // 1. 将渲染中心移动到控件中心偏下位置
        val centerX = x + (width / 2f)
        // Puts the origin below the widget center; for example, with height 200 and verticalBias
        // 0.30 it lands at y + 100 + 60 = y + 160. The z offset of 50 lifts the model in front of
        // the background fill.
        val centerY = y + (height / 2f) + (height * verticalBias)
        poseStack.translate(centerX.toDouble(), centerY.toDouble(), 50.0)

        // 2. 缩放并翻转 Y 轴（MC设定 Y 轴向上，但 GUI 渲染中向下为正）
        val s = scale
        // The negative Y factor turns the model's up direction into screen up, since GUI Y grows
        // downward.
        poseStack.scale(s, -s, s)

        // 3. 应用用户拖拽旋转交互
        poseStack.mulPose(Quaternionf().rotationX((rotationX * Math.PI / 180.0).toFloat()))
        // The X tilt is applied before the Y spin, and the fixed 180° turn comes after both, so
        // user rotation acts around the already-flipped model.
        poseStack.mulPose(Quaternionf().rotationY((rotationY * Math.PI / 180.0).toFloat()))

        // 4. 将 O 引擎模型朝向调整为 Minecraft 2D GUI 生命体标准方向(180度正面朝向前)
        poseStack.mulPose(Quaternionf().rotateY(Math.PI.toFloat()))

        // 获取矩阵堆栈的最后一项以安全提取矩阵与转换
        val pose = poseStack.last()
        // A copy, so the matrix handed to the renderers keeps this transform after popPose.
        val matrix = Matrix4f(pose.pose())
        val normal = pose.normal()

        // An empty skeleton returns false, which makes renderWidget fall back to the vanilla
        // renderer.
        if (modelInstance.origin.bones.isEmpty()) {
            poseStack.popPose()
            return false
        }

        val bufferSource = graphics.bufferSource()
        // If cache preparation, texture lookup or buffer creation fails, the pose is popped before
        // rethrowing, so the outer catch in renderWidget sees a balanced stack.
        val vertex = try {
            modelInstance.ensureRenderFrameCache(partialTick)
            val textureLoc = resolveTextureLocation(modelInstance)
            bufferSource.getBuffer(RenderType.entityTranslucent(textureLoc))
        } catch (e: Exception) {
            poseStack.popPose()
            throw e
        }

        val origin = modelInstance.origin
        val modelPose = modelInstance.pose

        // OModel 渲染所需参数
        val light = 15728880
        val overlay = OverlayTexture.NO_OVERLAY
        val color = 0xFFFFFFFF.toInt()

        // Clips drawing to the widget bounds; the finally block below clears the scissor and pops
        // the pose even if rendering throws.
        enableScissor(graphics)
        try {
            origin.render(
                modelPose = modelPose,
                pose = matrix,
                normal = normal,
                buffer = vertex,
                packedLight = light,
                packedOverlay = overlay,
                color = color,
                partialTicks = partialTick,
                useTexture = true
            )

            // Equipment is drawn only when the provider returns a config. The cast holds because
            // renderWidget passes the same object it already checked as a LivingEntity.
            equipmentBindingConfigProvider?.invoke()?.let { config ->
                equipmentRenderer.renderAllGui(
                    entity = entity as LivingEntity,
                    model = modelInstance,
                    config = config,
                    guiBaseMatrix = matrix,
                    partialTick = partialTick,
                    buffer = bufferSource,
                    packedLight = light
                )
            }

            // Flushing while the scissor is still on makes the batched model and equipment
            // vertices draw clipped, rather than being drawn later without the clip.
            graphics.flush()
        } finally {
            disableScissor(graphics)
            poseStack.popPose()
        }

        return true
    }

    /**
     * A requested index counts only if its OModel has bones. The cached instance is reused unless
     * the index differs or the instance belongs to another animatable, compared by identity.
     * Otherwise the cache is cleared and the entity's own model is returned if it has bones, else
     * null.
     */
    private fun resolvePreviewModelInstance(entity: IAnimatable<*>): ModelInstance? {
        val requestedModelIndex = modelIndexProvider?.invoke()
        if (requestedModelIndex != null && OModel.getOrEmpty(requestedModelIndex).bones.isNotEmpty()) {
            if (previewModelIndex != requestedModelIndex || previewModelInstance?.animatable !== entity) {
                previewModelIndex = requestedModelIndex
                previewModelInstance = ModelInstance(entity, requestedModelIndex)
            }
            return previewModelInstance
        }

        previewModelIndex = null
        previewModelInstance = null
        return entity.modelController.model?.takeIf { it.origin.bones.isNotEmpty() }
    }

    private fun resolveTextureLocation(modelInstance: ModelInstance): ResourceLocation {
        // Models on the default humanoid index use the NPC texture; other models use their
        // instance's own texture.
        if (DefaultHumanoidModel.isDefault(modelInstance.index)) {
            return DefaultHumanoidModel.getNpcTexture()
        }

        return modelInstance.textureLocation
    }

    /**
     * 尝试获取实体的真实渲染纹理
     */
    private fun getTextureLocation(entity: IAnimatable<*>): net.minecraft.resources.ResourceLocation {
        return try {
            val livingEntity = entity as LivingEntity
            val renderer = Minecraft.getInstance().entityRenderDispatcher.getRenderer(livingEntity)
            @Suppress("UNCHECKED_CAST")
            (renderer as EntityRenderer<LivingEntity>).getTextureLocation(livingEntity)
        } catch (_: Exception) {
            DefaultHumanoidModel.getNpcTexture()
        }
    }

    /**
     * 使用原版物品栏实体渲染当前实体，跟随鼠标并应用缩放
     */
    private fun renderVanillaEntity(graphics: GuiGraphics, entity: LivingEntity, mouseX: Int, mouseY: Int) {
        enableScissor(graphics)
        try {
            // Scale is truncated to an Int here, so 62.5 renders at 62. The entity turns to face
            // the mouse position, and the scissor keeps it inside the widget.
            InventoryScreen.renderEntityInInventoryFollowsMouse(
                graphics,
                x,
                y,
                x + width,
                y + height,
                scale.toInt(),
                0.0625f,
                mouseX.toFloat(),
                mouseY.toFloat(),
                entity
            )
        } finally {
            disableScissor(graphics)
        }
    }

    private fun enableScissor(graphics: GuiGraphics) {
        graphics.enableScissor(x, y, x + width, y + height)
    }

    private fun disableScissor(graphics: GuiGraphics) {
        graphics.disableScissor()
    }

    override fun onMouseClick(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Only the left button starts a drag, and only inside the interactive area; the press
        // point becomes the reference for the first drag step.
        if (isPreviewInteractive(mouseX, mouseY) && button == 0) {
            isDragging = true
            lastMouseX = mouseX
            lastMouseY = mouseY
            return true
        }
        return false
    }

    override fun onMouseRelease(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Release ends the drag wherever the pointer is, so leaving the widget mid-drag does not
        // leave it stuck.
        if (button == 0 && isDragging) {
            isDragging = false
            return true
        }
        return false
    }

    override fun onMouseDrag(mouseX: Double, mouseY: Double, button: Int, deltaX: Double, deltaY: Double): Boolean {
        if (isDragging) {
            // The delta is taken from the stored last position rather than the deltaX and deltaY
            // parameters. At 0.5 degrees per pixel, a 40-pixel move right adds 20 to rotationY.
            val dx = (mouseX - lastMouseX).toFloat()
            val dy = (mouseY - lastMouseY).toFloat()

            // 更新围绕上下左右轴旋转的角度
            rotationY += dx * 0.5f
            rotationX += dy * 0.5f

            // 限制上下翻转的最大角度，防止翻滚过度
            rotationX = rotationX.coerceIn(-89f, 89f)

            lastMouseX = mouseX
            lastMouseY = mouseY
            return true
        }
        return false
    }

    override fun onMouseScroll(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        if (isPreviewInteractive(mouseX, mouseY)) {
            // 修改控件的缩放大小
            scale += (scrollY * 5.0).toFloat()
            scale = scale.coerceIn(minScale, maxScale)
            return true
        }
        return false
    }

    private fun isPreviewInteractive(mouseX: Double, mouseY: Double): Boolean {
        // Without a predicate, the whole widget area is interactive; with one, both the bounds
        // check and the predicate must pass.
        return isMouseOver(mouseX, mouseY) && (interactionPredicate?.invoke(mouseX, mouseY) ?: true)
    }

    override fun getNarrationMessage(): Component {
        // Narration uses a fixed translatable label that does not depend on the entity shown.
        return Component.translatable("npc.editor.widget.model_preview")
    }
}
