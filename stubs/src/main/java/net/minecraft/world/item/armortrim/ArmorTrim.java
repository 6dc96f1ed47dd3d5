// Stand-in for Minecraft's net.minecraft.world.item.armortrim.ArmorTrim: the trim on an armor piece: its pattern
// and material, and the atlas textures they make.
package net.minecraft.world.item.armortrim;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorMaterial;

public class ArmorTrim {
    private final Holder<TrimMaterial> material;
    private final Holder<TrimPattern> pattern;

    public ArmorTrim(Holder<TrimMaterial> material, Holder<TrimPattern> pattern) {
        this.material = material;
        this.pattern = pattern;
    }

    public Holder<TrimPattern> pattern() { return pattern; }

    public Holder<TrimMaterial> material() { return material; }

    /**
     * The armor material is ignored here; Minecraft swaps in the trim material's override asset
     * name for matching armor materials.
     */
    public ResourceLocation innerTexture(Holder<ArmorMaterial> armorMaterial) { return texture("_leggings"); }

    public ResourceLocation outerTexture(Holder<ArmorMaterial> armorMaterial) { return texture(""); }

    private ResourceLocation texture(String suffix) {
        ResourceLocation id = pattern.value().assetId();
        return id.withPath("trims/models/armor/" + id.getPath() + suffix + "_" + material.value().assetName());
    }
}
