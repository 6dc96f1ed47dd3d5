// Stand-in for Minecraft's net.minecraft.client.renderer.LightTexture: packed block and sky light coords.
package net.minecraft.client.renderer;

public final class LightTexture {
    public static final int FULL_BRIGHT = 15728880;
    public static final int FULL_SKY = 15728640;
    public static final int FULL_BLOCK = 240;

    private LightTexture() {}

    public static int pack(int block, int sky) { return block << 4 | sky << 20; }

    public static int block(int packed) { return packed >> 4 & 0xFFFF; }

    public static int sky(int packed) { return packed >> 20 & 0xFFFF; }
}
