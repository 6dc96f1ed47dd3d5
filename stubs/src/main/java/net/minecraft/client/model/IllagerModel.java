// Stand-in for Minecraft's net.minecraft.client.model.IllagerModel: the illager-shaped model.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public class IllagerModel<T extends Entity> extends EntityModel<T> {
    private final ModelPart root;

    /**
     * Keeps only root; Minecraft's also looks up its head and limbs here.
     */
    public IllagerModel(ModelPart root) { this.root = root; }

    public ModelPart root() { return root; }
}
