/*
 * Renders a living entity's held items and worn armor onto bones of its animated model, not onto
 * vanilla humanoid limbs. The entity must implement IEntityAnimatable with a loaded model, and
 * SparkEquipmentBindingRegistry supplies the per-model bindings, keyed by model index and origin.
 * For each binding, a fresh PoseStack is built from a bone matrix: camera-relative world space in
 * the world path, or a caller-given base matrix in the GUI path. Items then go through
 * ItemInHandRenderer, and armor ModelParts are drawn after being temporarily reset to their
 * origin. The companion entry points report whether anything was drawn.
 */
package cn.tallenia.spark_core.animation.equipment

import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.animation.model.ModelInstance
import cn.tallenia.spark_core.animation.vanilla.ITransformModelPart

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.math.Axis

import net.minecraft.client.Minecraft
import net.minecraft.client.model.HumanoidModel
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.client.renderer.ItemInHandRenderer
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.Sheets
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.client.renderer.texture.TextureAtlas
import net.minecraft.client.renderer.texture.TextureAtlasSprite
import net.minecraft.core.component.DataComponents
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.HumanoidArm
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.ArmorItem
import net.minecraft.world.item.ItemDisplayContext
import net.minecraft.world.item.ItemStack
import net.neoforged.neoforge.client.ClientHooks
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions

import org.joml.Matrix4f
import org.joml.Vector3f

/**
 * 把手中物品与盔甲部件挂到动画模型骨骼上渲染的装备渲染器。
 *
 * 盔甲通道只渲染目标 slot 对应的 [ModelPart]，例如 HELMET -> head、hat。
 * 手中物品通道通过现有 [ItemInHandRenderer] 渲染，但使用骨骼变换作为挂点。
 */
class SparkEquipmentAttachmentRenderer(
    private val itemRenderer: ItemInHandRenderer,
    private val innerArmorModel: HumanoidModel<*>,
    private val outerArmorModel: HumanoidModel<*>,
    private val armorTrimAtlas: TextureAtlas,
) {
    /**
     * 一次性渲染主手、副手物品以及所有盔甲槽位的挂点。
     */
    fun renderAll(
        entity: LivingEntity,
        partialTick: Float,
        buffer: MultiBufferSource,
        packedLight: Int,
    ) {
        // An entity that is not animatable, or has no model yet, draws nothing here; the binding
        // config depends on both the model index and its origin.
        val model = (entity as? IEntityAnimatable<*>)?.modelController?.model ?: return
        val config = SparkEquipmentBindingRegistry.resolve(model.index, model.origin)
        if (!config.hasAnyBinding) return

        // 主手、副手、盔甲在此一并渲染

        val mainArm = entity.mainArm
        // displayContext maps LEFT to THIRD_PERSON_LEFT_HAND and anything else to the right-hand
        // context, so the item is posed for the arm it is really held in.
        renderItemAttachments(
            entity, model, entity.mainHandItem, config.itemsMain,
            mainArm.displayContext(), mainArm, buffer, packedLight, partialTick, itemRenderer
        )

        // The off hand is the opposite arm; for a right-handed entity the off-hand item gets
        // THIRD_PERSON_LEFT_HAND and the left-hand flag set to true.
        val offArm = mainArm.opposite
        renderItemAttachments(
            entity, model, entity.offhandItem, config.itemsOff,
            offArm.displayContext(), offArm, buffer, packedLight, partialTick, itemRenderer
        )

        // Every EquipmentSlot is tried, hand slots included; renderArmorSlotInternal returns early
        // when the slot holds no ArmorItem for that slot. The instance's trim atlas is passed
        // here, while the static renderArmorSlot passes null.
        EquipmentSlot.entries.forEach { slot ->
            renderArmorSlotInternal(
                entity, model, config, slot, armorModelFor(slot), buffer, packedLight, partialTick, armorTrimAtlas
            )
        }
    }

    /**
     * The GUI variant takes the model and config from the caller instead of resolving them from
     * the entity, and uses guiBaseMatrix in place of the camera-relative world transform.
     */
    fun renderAllGui(
        entity: LivingEntity,
        model: ModelInstance,
        config: SparkEquipmentBindingConfig,
        guiBaseMatrix: Matrix4f,
        partialTick: Float,
        buffer: MultiBufferSource,
        packedLight: Int,
    ) {
        if (!config.hasAnyBinding) return

        // 逻辑同上
        val mainArm = entity.mainArm
        renderItemAttachmentsGui(
            entity, model, entity.mainHandItem, config.itemsMain,
            mainArm.displayContext(), mainArm, guiBaseMatrix, buffer, packedLight, partialTick, itemRenderer
        )

        val offArm = mainArm.opposite
        renderItemAttachmentsGui(
            entity, model, entity.offhandItem, config.itemsOff,
            offArm.displayContext(), offArm, guiBaseMatrix, buffer, packedLight, partialTick, itemRenderer
        )

        EquipmentSlot.entries.forEach { slot ->
            renderArmorSlotInternalGui(
                entity, model, config, slot, armorModelFor(slot), guiBaseMatrix, buffer, packedLight, partialTick, armorTrimAtlas
            )
        }
    }

    companion object {
        /**
         * 兼容原版路径的单物品渲染入口。
         * 若启用装备，直接使用装备配置渲染物品；未启用时返回 false，让原版渲染继续。
         */
        @JvmStatic
        fun renderHandItem(
            livingEntity: LivingEntity,
            itemStack: ItemStack,
            displayContext: ItemDisplayContext,
            arm: HumanoidArm,
            itemRenderer: ItemInHandRenderer,
            buffer: MultiBufferSource,
            packedLight: Int,
        ): Boolean {
            // An empty stack returns false before the model or config is looked up.
            if (itemStack.isEmpty) return false

            val model = (livingEntity as? IEntityAnimatable<*>)?.modelController?.model ?: return false
            val config = SparkEquipmentBindingRegistry.resolve(model.index, model.origin)
            // The attachment list is chosen by comparing arm to the entity's main arm; the partial
            // tick comes from the global timer because this entry point receives none. The result
            // is true only if at least one binding's bone and bone pose were found.
            return renderItemAttachments(
                livingEntity, model, itemStack, if (arm == livingEntity.mainArm) config.itemsMain else config.itemsOff,
                displayContext, arm, buffer, packedLight, Minecraft.getInstance().timer.getGameTimeDeltaPartialTick(true), itemRenderer
            )
        }

        /**
         * 兼容原版路径的盔甲渲染入口。
         * 若启用装备，直接使用装备配置渲染盔甲；未启用时返回 false，让原版渲染继续。
         */
        @JvmStatic
        fun renderArmorSlot(
            livingEntity: LivingEntity,
            equipmentSlot: EquipmentSlot,
            armorModel: HumanoidModel<*>,
            buffer: MultiBufferSource,
            packedLight: Int,
            partialTick: Float,
        ): Boolean {
            val model = (livingEntity as? IEntityAnimatable<*>)?.modelController?.model ?: return false
            val config = SparkEquipmentBindingRegistry.resolve(model.index, model.origin)

            // A null atlas makes trim rendering fall back to the armor-trim atlas from the model
            // manager.
            return renderArmorSlotInternal(
                livingEntity, model, config, equipmentSlot, armorModel, buffer, packedLight, partialTick, null
            )
        }

        private fun renderItemAttachments(
            entity: LivingEntity,
            model: ModelInstance,
            stack: ItemStack,
            attachments: List<SparkEquipmentAttachment>,
            displayContext: ItemDisplayContext,
            arm: HumanoidArm,
            buffer: MultiBufferSource,
            packedLight: Int,
            partialTick: Float,
            itemRenderer: ItemInHandRenderer,
        ): Boolean {
            // Returns false for an empty stack or an empty attachment list, so callers can treat
            // that as nothing drawn.
            if (stack.isEmpty || attachments.isEmpty()) return false

            var rendered = false
            // Each attachment renders the same stack on its own bone, so one item can appear in
            // several places. rendered becomes true only when withAttachmentPose actually invokes
            // the block.
            attachments.forEach { attachment ->
                withAttachmentPose(model, attachment, partialTick) { pose ->
                    applyItemBaseTransform(pose)
                    applyConfiguredTransform(pose, attachment.transform)
                    // The left-hand flag comes from the arm passed in, not from the display
                    // context.
                    itemRenderer.renderItem(entity, stack, displayContext, arm == HumanoidArm.LEFT, pose, buffer, packedLight)
                    rendered = true
                }
            }
            return rendered
        }

        private fun renderItemAttachmentsGui(
            entity: LivingEntity,
            model: ModelInstance,
            stack: ItemStack,
            attachments: List<SparkEquipmentAttachment>,
            displayContext: ItemDisplayContext,
            arm: HumanoidArm,
            guiBaseMatrix: Matrix4f,
            buffer: MultiBufferSource,
            packedLight: Int,
            partialTick: Float,
            itemRenderer: ItemInHandRenderer,
        ): Boolean {
            if (stack.isEmpty || attachments.isEmpty()) return false

            var rendered = false
            attachments.forEach { attachment ->
                withAttachmentPoseGui(model, attachment, guiBaseMatrix, partialTick) { pose ->
                    applyItemBaseTransform(pose)
                    applyConfiguredTransform(pose, attachment.transform)
                    itemRenderer.renderItem(entity, stack, displayContext, arm == HumanoidArm.LEFT, pose, buffer, packedLight)
                    rendered = true
                }
            }
            return rendered
        }

        /**
         * Returns true if any binding slot for this equipment slot drew armor parts; false for
         * non-armor items, a mismatched slot, or no usable binding.
         */
        private fun renderArmorSlotInternal(
            entity: LivingEntity,
            model: ModelInstance,
            config: SparkEquipmentBindingConfig,
            equipmentSlot: EquipmentSlot,
            armorModel: HumanoidModel<*>,
            buffer: MultiBufferSource,
            packedLight: Int,
            partialTick: Float,
            armorTrimAtlas: TextureAtlas?,
        ): Boolean {

            val stack = entity.getItemBySlot(equipmentSlot)
            val armor = stack.item as? ArmorItem ?: return false
            // The armor's own slot must match the slot being drawn, so an armor item held in a
            // slot it does not belong to is skipped.
            if (armor.equipmentSlot != equipmentSlot) return false

            // ClientHooks may substitute a different model; if it is not a HumanoidModel, parts
            // come from the model passed in instead.
            val armorRenderModel = ClientHooks.getArmorModel(entity, stack, equipmentSlot, armorModel)
            var rendered = false
            // One equipment slot can map to several binding slots, and each gets its own bone
            // attachment; binding slots without a configured attachment are skipped.
            SparkArmorBindingSlot.entries
                .filter { it.equipmentSlot == equipmentSlot }
                .forEach { bindingSlot ->
                    val attachment = config.armorSlots[bindingSlot] ?: return@forEach
                    val parts = (armorRenderModel as? HumanoidModel<*>)?.partsFor(bindingSlot)
                        ?: armorModel.partsFor(bindingSlot)
                    // Skipped when every mapped part is empty, so no render-state setup is done
                    // for invisible geometry.
                    if (parts.isEmpty()) return@forEach

                    withAttachmentPose(model, attachment, partialTick) { pose ->
                        applyConfiguredTransform(pose, attachment.transform)
                        // The 180° X rotation negates Y and Z after the configured transform, so
                        // configured offsets stay in unflipped bone space while the parts draw
                        // flipped.
                        pose.mulPose(Axis.XP.rotationDegrees(180.0f))
                        renderArmorParts(
                            entity, stack, armor, equipmentSlot, parts, pose, buffer, packedLight,
                            equipmentSlot == EquipmentSlot.LEGS, armorTrimAtlas
                        )
                        rendered = true
                    }
                }
            return rendered
        }

        private fun renderArmorSlotInternalGui(
            entity: LivingEntity,
            model: ModelInstance,
            config: SparkEquipmentBindingConfig,
            equipmentSlot: EquipmentSlot,
            armorModel: HumanoidModel<*>,
            guiBaseMatrix: Matrix4f,
            buffer: MultiBufferSource,
            packedLight: Int,
            partialTick: Float,
            armorTrimAtlas: TextureAtlas?,
        ): Boolean {

            // Same flow as renderArmorSlotInternal; only the pose source differs.
            val stack = entity.getItemBySlot(equipmentSlot)
            val armor = stack.item as? ArmorItem ?: return false
            if (armor.equipmentSlot != equipmentSlot) return false
            val armorRenderModel = ClientHooks.getArmorModel(entity, stack, equipmentSlot, armorModel)
            var rendered = false

            SparkArmorBindingSlot.entries
                .filter { it.equipmentSlot == equipmentSlot }
                .forEach { bindingSlot ->
                    val attachment = config.armorSlots[bindingSlot] ?: return@forEach
                    val parts = (armorRenderModel as? HumanoidModel<*>)?.partsFor(bindingSlot)
                        ?: armorModel.partsFor(bindingSlot)
                    if (parts.isEmpty()) return@forEach

                    withAttachmentPoseGui(model, attachment, guiBaseMatrix, partialTick) { pose ->

                        applyConfiguredTransform(pose, attachment.transform)
                        pose.mulPose(Axis.XP.rotationDegrees(180.0f))
                        renderArmorParts(
                            entity, stack, armor, equipmentSlot, parts, pose, buffer, packedLight,
                            equipmentSlot == EquipmentSlot.LEGS, armorTrimAtlas
                        )
                        rendered = true
                    }
                }
            return rendered
        }

        private fun withAttachmentPose(
            model: ModelInstance,
            attachment: SparkEquipmentAttachment,
            partialTick: Float,
            block: (PoseStack) -> Unit,
        ) {
            val origin = model.origin
            // If the bone is not in the model origin, or the current pose has no entry for it, the
            // block is never run and the caller's rendered flag stays false.
            val bone = origin.getBone(attachment.bone) ?: return
            val bonePose = model.pose.bonePoses[attachment.bone] ?: return
            // 先相机相对，再骨骼世界矩阵，再 bone.pivot 平移
            val poseStack = PoseStack()
            val camera = Minecraft.getInstance().gameRenderer.mainCamera.position
            // Subtracting the camera position makes the world-space bone matrix camera-relative,
            // which is the space the buffers are drawn in.
            poseStack.translate(-camera.x, -camera.y, -camera.z)
            poseStack.mulPose(bonePose.getWorldBoneMatrix(partialTick))
            // The pivot translation comes after the bone matrix, so it moves along the bone's
            // local axes.
            poseStack.translate(bone.pivot.x, bone.pivot.y, bone.pivot.z)
            block(poseStack)
        }

        private fun withAttachmentPoseGui(
            model: ModelInstance,
            attachment: SparkEquipmentAttachment,
            guiBaseMatrix: Matrix4f,
            partialTick: Float,
            block: (PoseStack) -> Unit,
        ) {
            val origin = model.origin
            val bone = origin.getBone(attachment.bone) ?: return
            val bonePose = model.pose.bonePoses[attachment.bone] ?: return
            // 外层 UI 矩阵 + space 骨骼矩阵，再 pivot
            val poseStack = PoseStack()
            // The GUI path applies a copy of the base matrix and then the bone's space matrix;
            // there is no camera translation here.
            poseStack.mulPose(Matrix4f(guiBaseMatrix))
            poseStack.mulPose(bonePose.getSpaceBoneMatrix(partialTick))
            poseStack.translate(bone.pivot.x, bone.pivot.y, bone.pivot.z)
            block(poseStack)
        }

        private fun applyItemBaseTransform(pose: PoseStack) {
            // 物品相对骨骼挂点的基础偏移与朝向
            pose.translate(0.0f, -0.0625f, -0.109375f)
            pose.mulPose(Axis.XP.rotationDegrees(-90.0f))
        }

        private fun applyConfiguredTransform(pose: PoseStack, transform: SparkEquipmentTransform) {
            // Order is translate, then X, Y, Z rotations, then scale, and zero angles are skipped.
            // Because each step right-multiplies, a vertex is scaled first and translated last;
            // with tx=0.5 and sx=2 the offset stays 0.5, not 1.
            pose.translate(transform.tx, transform.ty, transform.tz)
            if (transform.rx != 0.0f) pose.mulPose(Axis.XP.rotationDegrees(transform.rx))
            if (transform.ry != 0.0f) pose.mulPose(Axis.YP.rotationDegrees(transform.ry))
            if (transform.rz != 0.0f) pose.mulPose(Axis.ZP.rotationDegrees(transform.rz))
            pose.scale(transform.sx, transform.sy, transform.sz)
        }

        /**
         * CHEST and LEGGINGS share body, and each leg binding shares its leg part with the
         * matching boot binding, so both are drawn on whichever bone each binding names.
         */
        private fun HumanoidModel<*>.partsFor(slot: SparkArmorBindingSlot): List<ModelPart> {
            val parts = when (slot) {
                SparkArmorBindingSlot.HELMET -> listOf(head, hat)
                SparkArmorBindingSlot.CHEST, SparkArmorBindingSlot.LEGGINGS -> listOf(body)
                SparkArmorBindingSlot.LEFT_ARM -> listOf(leftArm)
                SparkArmorBindingSlot.RIGHT_ARM -> listOf(rightArm)
                SparkArmorBindingSlot.LEFT_LEG, SparkArmorBindingSlot.LEFT_BOOT -> listOf(leftLeg)
                SparkArmorBindingSlot.RIGHT_LEG, SparkArmorBindingSlot.RIGHT_BOOT -> listOf(rightLeg)
            }
            // Parts with no cubes and no children are dropped, so a slot mapping only to empty
            // parts yields an empty list.
            return parts.filterNot { it.isEmpty }
        }

        private fun renderArmorParts(
            entity: LivingEntity,
            stack: ItemStack,
            armor: ArmorItem,
            slot: EquipmentSlot,
            parts: List<ModelPart>,
            pose: PoseStack,
            buffer: MultiBufferSource,
            packedLight: Int,
            innerTexture: Boolean,
            armorTrimAtlas: TextureAtlas?,
        ) {
            // Draws the colour layers first, then the trim, then the glint, each over the same
            // prepared parts.
            val itemExtensions = IClientItemExtensions.of(stack)
            val material = armor.material.value()
            val defaultDyeColor = itemExtensions.getDefaultDyeColor(stack)

            material.layers().forEachIndexed { layerIndex, layer ->
                val tintColor = itemExtensions.getArmorLayerTintColor(stack, entity, layer, layerIndex, defaultDyeColor)
                // A tint of 0 skips the layer entirely, texture lookup included.
                if (tintColor == 0) return@forEachIndexed

                // Each material layer gets its own texture and buffer, and the inner flag selects
                // the inner or outer texture variant.
                val texture = ClientHooks.getArmorTexture(entity, stack, layer, innerTexture, slot)
                val consumer = buffer.getBuffer(RenderType.armorCutoutNoCull(texture))
                parts.forEachPrepared { it.render(pose, consumer, packedLight, OverlayTexture.NO_OVERLAY, tintColor) }
            }

            // Trim is read from the stack's TRIM data component; the same inner flag selects the
            // trim texture.
            val trim = stack.get(DataComponents.TRIM)
            if (trim != null) {
                val texture = if (innerTexture) {
                    trim.innerTexture(armor.material)
                } else {
                    trim.outerTexture(armor.material)
                }
                // The sprite wraps the trim-sheet consumer so the part's UVs are remapped into
                // that sprite's region of the atlas.
                val trimConsumer = armorTrimAtlas.armorTrimAtlasSprite(texture)
                    .wrap(buffer.getBuffer(Sheets.armorTrimsSheet(trim.pattern().value().decal())))
                parts.forEachPrepared { it.render(pose, trimConsumer, packedLight, OverlayTexture.NO_OVERLAY) }
            }

            // The glint pass runs only for foiled stacks and reuses the same parts and pose.
            if (stack.hasFoil()) {
                val glintConsumer = buffer.getBuffer(RenderType.armorEntityGlint())
                parts.forEachPrepared { it.render(pose, glintConsumer, packedLight, OverlayTexture.NO_OVERLAY) }
            }
        }

        private fun TextureAtlas?.armorTrimAtlasSprite(texture: ResourceLocation): TextureAtlasSprite {
            // A null receiver falls back to the armor-trim atlas from the model manager.
            val atlas = this ?: Minecraft.getInstance().modelManager.getAtlas(Sheets.ARMOR_TRIMS_SHEET)
            return atlas.getSprite(texture)
        }

        // 临时把部件重置为原点姿态渲染，结束后恢复原有姿态、可见性、root 与 pivot
        private inline fun List<ModelPart>.forEachPrepared(block: (ModelPart) -> Unit) {
            // The pose stack already carries the bone transform, so each part's own position,
            // rotation, scale, root and pivot are zeroed to keep vanilla limb offsets from being
            // applied a second time.
            forEach { part ->
                val visible = part.visible
                val pose = part.storePose()
                val transform = part as? ITransformModelPart
                val oldRoot = transform?.root
                // The pivot is copied because it is mutated in place below; the root is kept only
                // by reference because it is simply reassigned.
                val oldPivot = transform?.pivot?.let { Vector3f(it) }
                // finally restores visibility, pose, root and pivot even if rendering throws, so
                // the shared armor model is left as it was for other renderers.
                try {
                    part.visible = true
                    part.setPos(0.0f, 0.0f, 0.0f)
                    part.setRotation(0.0f, 0.0f, 0.0f)
                    part.xScale = 1.0f
                    part.yScale = 1.0f
                    part.zScale = 1.0f
                    if (transform != null) transform.root = null
                    transform?.pivot?.set(0.0f, 0.0f, 0.0f)
                    block(part)
                } finally {
                    part.loadPose(pose)
                    part.visible = visible
                    if (transform != null) {
                        transform.root = oldRoot
                        // The pivot is restored only when the part had one to save.
                        if (oldPivot != null) transform.pivot.set(oldPivot)
                    }
                }
            }
        }

        private fun HumanoidArm.displayContext(): ItemDisplayContext {
            return if (this == HumanoidArm.LEFT) {
                ItemDisplayContext.THIRD_PERSON_LEFT_HAND
            } else {
                ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
            }
        }

    }

    /**
     * LEGS uses the inner armor model and every other slot uses the outer one, hand slots
     * included, though those return before any model is used.
     */
    private fun armorModelFor(slot: EquipmentSlot): HumanoidModel<*> {
        return if (slot == EquipmentSlot.LEGS) innerArmorModel else outerArmorModel
    }
}
