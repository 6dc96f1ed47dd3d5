// Stand-in for Minecraft's net.minecraft.client.model.EntityModel: the model an entity is drawn with; the stand-in
// draws nothing.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {
    public float attackTime;
    public boolean riding;
    public boolean young;

    /**
     * setupAnim and renderToBuffer have empty bodies here; in Minecraft both are abstract.
     */
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {}

    public void prepareMobModel(T entity, float limbSwing, float limbSwingAmount, float partialTick) {}

    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int light, int overlay, int color) {}

    public final void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int light, int overlay) { renderToBuffer(poseStack, buffer, light, overlay, -1); }

    public void copyPropertiesTo(EntityModel<T> other) {
        other.attackTime = attackTime;
        other.riding = riding;
        other.young = young;
    }
}
