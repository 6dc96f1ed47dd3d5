// Stand-in for Mojang's com.mojang.blaze3d.vertex.BufferUploader: draws a built mesh; the stand-in draws nothing.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {}

    public static void drawWithShader(MeshData mesh) { mesh.close(); }

    public static void draw(MeshData mesh) { mesh.close(); }
}
