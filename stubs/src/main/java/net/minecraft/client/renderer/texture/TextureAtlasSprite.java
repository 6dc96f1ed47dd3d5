// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlasSprite: one image in an atlas, by its
// UV rectangle (the stand-in's sprites cover the whole atlas).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.resources.ResourceLocation;

/**
 * This sprite takes its UV rectangle as given, while Minecraft's sprite computes it from its pixel
 * position and the atlas size.
 */
public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final ResourceLocation name;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    public TextureAtlasSprite(ResourceLocation atlasLocation, ResourceLocation name, float u0, float u1, float v0, float v1) {
        this.atlasLocation = atlasLocation;
        this.name = name;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    public ResourceLocation atlasLocation() { return atlasLocation; }

    public ResourceLocation name() { return name; }

    public float getU0() { return u0; }

    public float getU1() { return u1; }

    public float getV0() { return v0; }

    public float getV1() { return v1; }

    public float getU(float f) { return u0 + (u1 - u0) * f; }

    public float getV(float f) { return v0 + (v1 - v0) * f; }

    /** A consumer that maps the UVs it is given into this sprite's rectangle. */
    public VertexConsumer wrap(VertexConsumer consumer) {
        TextureAtlasSprite sprite = this;
        return new VertexConsumer() {
            public VertexConsumer addVertex(float x, float y, float z) { consumer.addVertex(x, y, z); return this; }

            public VertexConsumer setColor(int r, int g, int b, int a) { consumer.setColor(r, g, b, a); return this; }

            public VertexConsumer setUv(float u, float v) { consumer.setUv(sprite.getU(u), sprite.getV(v)); return this; }

            public VertexConsumer setUv1(int u, int v) { consumer.setUv1(u, v); return this; }

            public VertexConsumer setUv2(int u, int v) { consumer.setUv2(u, v); return this; }

            public VertexConsumer setNormal(float x, float y, float z) { consumer.setNormal(x, y, z); return this; }
        };
    }
}
