// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlas: many images stitched into one
// texture; the stand-in's sprites each cover the whole atlas.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureAtlas {
    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();

    public TextureAtlas(ResourceLocation location) { this.location = location; }

    public ResourceLocation location() { return location; }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        // Unknown names get a sprite, not the missing one.
        return sprites.computeIfAbsent(name, n -> new TextureAtlasSprite(location, n, 0.0F, 1.0F, 0.0F, 1.0F));
    }
}
