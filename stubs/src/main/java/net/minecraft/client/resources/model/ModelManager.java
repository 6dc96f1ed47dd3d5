// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelManager: the loaded models and texture atlases.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public class ModelManager {
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();

    /**
     * Any atlas is made on demand here, while Minecraft's returns only loaded atlases.
     */
    public TextureAtlas getAtlas(ResourceLocation location) { return atlases.computeIfAbsent(location, TextureAtlas::new); }
}
