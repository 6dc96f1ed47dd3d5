// Stand-in for Mojang's com.mojang.blaze3d.vertex.Tesselator: starts immediate-mode meshes.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();

    public static Tesselator getInstance() { return INSTANCE; }

    /**
     * Gives a fresh builder each call; the game reuses one shared buffer.
     */
    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) { return new BufferBuilder(mode, format); }
}
