// Stand-in for Minecraft's net.minecraft.world.item.ArmorMaterial: what armor is made of, with its texture layers.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.resources.ResourceLocation;

public record ArmorMaterial(List<Layer> layers) {
    /** One texture layer of the armor: textures/models/armor/<name>_layer_<1|2><suffix>.png. */
    public static final class Layer {
        private final ResourceLocation assetName;
        private final String suffix;
        private final boolean dyeable;

        public Layer(ResourceLocation assetName, String suffix, boolean dyeable) {
            this.assetName = assetName;
            this.suffix = suffix;
            this.dyeable = dyeable;
        }

        public Layer(ResourceLocation assetName) { this(assetName, "", false); }

        public ResourceLocation texture(boolean innerModel) {
            return assetName.withPath("textures/models/armor/" + assetName.getPath() + "_layer_" + (innerModel ? 2 : 1) + suffix + ".png");
        }

        public boolean dyeable() { return dyeable; }
    }
}
