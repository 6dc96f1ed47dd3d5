/*
 * Renders the NPC through one of two paths, then draws an optional debug score label above it. If
 * the entity's current model index is registered in the OModel origins, render draws the animated
 * model with the texture from getTextureLocation, then draws armor and held items through a
 * separate equipment renderer. Otherwise it uses the vanilla humanoid path, with the armor and
 * held-item layers added in the constructor. The score label is drawn after either path, so it
 * appears whichever model is used.
 */
package cn.velvatec.npc.client.render;

import cn.velvatec.npc.client.debug.NpcSearchDebugRenderer;
import cn.velvatec.npc.entity.BlankNpcEntity;
import cn.tallenia.spark_core.animation.IEntityAnimatable;
import cn.tallenia.spark_core.animation.equipment.SparkEquipmentAttachmentRenderer;
import cn.tallenia.spark_core.animation.model.DefaultHumanoidModel;
import cn.tallenia.spark_core.animation.model.ModelIndex;
import cn.tallenia.spark_core.animation.model.ModelInstance;
import cn.tallenia.spark_core.animation.model.origin.OModel;
import cn.tallenia.spark_core.animation.renderer.ModelRenderHelperKt;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public class BlankNpcRenderer extends MobRenderer<BlankNpcEntity, HumanoidModel<BlankNpcEntity>> {
    /**
     * Upward shift in blocks applied before drawing the score label, so it sits 0.35 above the
     * position renderNameTag would otherwise use.
     */
    private static final double SEARCH_SCORE_NAME_TAG_OFFSET = 0.35D;
    /**
     * Draws armor and held items for the animated-model path. The layers added in the constructor
     * only run through super.render, so that path would otherwise show no equipment.
     */
    private final SparkEquipmentAttachmentRenderer equipmentRenderer;

    public BlankNpcRenderer(EntityRendererProvider.Context ctx) {
        // The player layer gives a player-shaped base model, and 0.5f is the shadow radius passed
        // to MobRenderer.
        super(ctx, new HumanoidModel<>(ctx.bakeLayer(ModelLayers.PLAYER)), 0.5f);
        HumanoidArmorModel<BlankNpcEntity> innerArmorModel = new HumanoidArmorModel<>(ctx.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR));
        HumanoidArmorModel<BlankNpcEntity> outerArmorModel = new HumanoidArmorModel<>(ctx.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR));
        this.addLayer(new HumanoidArmorLayer<>(this, innerArmorModel, outerArmorModel, ctx.getModelManager()));
        this.addLayer(new ItemInHandLayer<>(this, ctx.getItemInHandRenderer()));
        // Reuses the inner and outer armor models of the armor layer, and takes the armor-trim
        // atlas so trims can be drawn on the animated path.
        this.equipmentRenderer = new SparkEquipmentAttachmentRenderer(
                ctx.getItemInHandRenderer(),
                innerArmorModel,
                outerArmorModel,
                ctx.getModelManager().getAtlas(Sheets.ARMOR_TRIMS_SHEET)
        );
    }

    @Override
    public void render(BlankNpcEntity entity, float entityYaw, float partialTick, @NotNull PoseStack poseStack, @NotNull MultiBufferSource buffer, int packedLight) {
        // Only one path runs per frame, so equipment is drawn either by the vanilla layers or by
        // equipmentRenderer, never by both.
        if (shouldRenderWithSparkModel(entity)) {
            renderSparkModel(entity, partialTick, poseStack, buffer, packedLight);
        } else {
            super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        }
        renderSearchScore(entity, partialTick, poseStack, buffer, packedLight);
    }

    /**
     * Returns true only when all of these hold: the entity implements IEntityAnimatable, it has a
     * current model, and that model's index is a key in OModel origins. A failure at any step
     * falls back to vanilla rendering.
     */
    private boolean shouldRenderWithSparkModel(BlankNpcEntity entity) {
        IEntityAnimatable<?> animatable = asAnimatable(entity);
        if (animatable == null) return false;
        ModelInstance modelInstance = animatable.getModelController().getModel();
        if (modelInstance == null) return false;
        ModelIndex modelIndex = modelInstance.getIndex();
        return OModel.Companion.getORIGINS().containsKey(modelIndex);
    }

    private void renderSparkModel(BlankNpcEntity entity, float partialTick, @NotNull PoseStack poseStack, @NotNull MultiBufferSource buffer, int packedLight) {
        IEntityAnimatable<?> animatable = asAnimatable(entity);
        if (animatable == null) return;
        // Uses a translucent entity render type bound to the texture picked by getTextureLocation,
        // so an animated model and its fallback texture stay consistent.
        var vb = buffer.getBuffer(RenderType.entityTranslucent(getTextureLocation(entity)));
        // Receives only the normal matrix of the current pose, plus overlay coordinates derived
        // from the white-overlay progress, so hurt and death tinting still apply on this path.
        ModelRenderHelperKt.render(
                animatable,
                poseStack.last().normal(),
                vb,
                packedLight,
                getOverlayCoords(entity, getWhiteOverlayProgress(entity, partialTick)),
                -1,
                partialTick
        );
        // Equipment gets the whole buffer source rather than vb, since armor and items need their
        // own render types.
        equipmentRenderer.renderAll(entity, partialTick, buffer, packedLight);
    }

    private void renderSearchScore(BlankNpcEntity entity, float partialTick, @NotNull PoseStack poseStack, @NotNull MultiBufferSource buffer, int packedLight) {
        // A null result means no score is recorded for this entity id, and nothing is drawn.
        Component scoreText = NpcSearchDebugRenderer.scoreText(entity.getId());
        if (scoreText == null) return;
        // Push and pop confine the translation to the label, so later rendering in this frame sees
        // the original pose.
        poseStack.pushPose();
        poseStack.translate(0.0D, SEARCH_SCORE_NAME_TAG_OFFSET, 0.0D);
        renderNameTag(entity, scoreText, poseStack, buffer, packedLight, partialTick);
        poseStack.popPose();
    }

    /**
     * Falls back to the default NPC texture in three cases: the entity is not animatable, it has
     * no model, or its model index counts as default. Otherwise the model controller supplies the
     * texture.
     */
    @Override
    public @NotNull ResourceLocation getTextureLocation(BlankNpcEntity entity) {
        IEntityAnimatable<?> animatable = asAnimatable(entity);
        if (animatable == null) {
            return DefaultHumanoidModel.getNpcTexture();
        }

        ModelInstance modelInstance = animatable.getModelController().getModel();
        if (modelInstance == null || DefaultHumanoidModel.isDefault(modelInstance.getIndex())) {
            return DefaultHumanoidModel.getNpcTexture();
        }
        return animatable.getModelController().getTextureLocation();
    }

    /**
     * Returns null when the entity does not implement IEntityAnimatable. Every caller treats null
     * as the signal to fall back to vanilla behaviour.
     */
    private IEntityAnimatable<?> asAnimatable(BlankNpcEntity entity) {
        if (entity instanceof IEntityAnimatable<?> animatable) return animatable;
        return null;
    }
}
