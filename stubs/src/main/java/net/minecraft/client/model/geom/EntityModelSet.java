// Stand-in for Minecraft's net.minecraft.client.model.geom.EntityModelSet: bakes model layers into parts. The
// stand-in has no model files: every layer bakes to the humanoid skeleton (head, hat, body, arms, legs at the
// player's pivots), without cubes.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntityModelSet {
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        Map<String, ModelPart> children = new LinkedHashMap<>();
        children.put("head", part(0, 0, 0));
        children.put("hat", part(0, 0, 0));
        children.put("body", part(0, 0, 0));
        children.put("right_arm", part(-5, 2, 0));
        children.put("left_arm", part(5, 2, 0));
        children.put("right_leg", part(-1.9F, 12, 0));
        children.put("left_leg", part(1.9F, 12, 0));
        return new ModelPart(List.of(), children);
    }

    private static ModelPart part(float x, float y, float z) {
        ModelPart p = new ModelPart(List.of(), Map.of());
        p.setInitialPose(PartPose.offset(x, y, z));
        p.resetPose();
        return p;
    }
}
