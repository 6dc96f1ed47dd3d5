// Stand-in for Minecraft's net.minecraft.client.resources.GuiSpriteManager: the GUI sprites, from their atlas.
package net.minecraft.client.resources;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

public class GuiSpriteManager {
    private final TextureAtlas atlas = new TextureAtlas(ResourceLocation.withDefaultNamespace("textures/atlas/gui.png"));

    /**
     * An unknown id gets a whole-atlas sprite here, not Minecraft's missing-texture sprite.
     */
    public TextureAtlasSprite getSprite(ResourceLocation location) { return atlas.getSprite(location); }
}
