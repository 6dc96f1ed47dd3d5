// Stand-in for Minecraft's net.minecraft.client.renderer.Sheets: the texture atlases and their render types.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public final class Sheets {
    public static final ResourceLocation ARMOR_TRIMS_SHEET = ResourceLocation.withDefaultNamespace("textures/atlas/armor_trims.png");
    private static final RenderType ARMOR_TRIMS_SHEET_TYPE = RenderType.armorCutoutNoCull(ARMOR_TRIMS_SHEET);
    /**
     * Minecraft uses this atlas with a decal type.
     */
    private static final RenderType ARMOR_TRIMS_DECAL_SHEET_TYPE = RenderType.armorCutoutNoCull(ARMOR_TRIMS_SHEET.withSuffix("_decal"));

    private Sheets() {}

    public static RenderType armorTrimsSheet(boolean decal) { return decal ? ARMOR_TRIMS_DECAL_SHEET_TYPE : ARMOR_TRIMS_SHEET_TYPE; }
}
