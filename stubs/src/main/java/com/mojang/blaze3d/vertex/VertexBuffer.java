// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexBuffer: a mesh kept on the graphics card; the stand-in keeps
// only its vertex count and draws nothing.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    private final Usage usage;
    private int vertexCount;

    public VertexBuffer(Usage usage) { this.usage = usage; }

    public void bind() {}

    public static void unbind() {}

    public void upload(MeshData mesh) {
        vertexCount = mesh.vertexCount();
        mesh.close();
    }

    public void draw() {}

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {}

    public int getVertexCount() { return vertexCount; }

    /**
     * Always false here, even after close; Mojang's reports an invalid buffer once it is closed.
     */
    public boolean isInvalid() { return false; }

    @Override
    public void close() { vertexCount = 0; }

    public enum Usage {
        STATIC, DYNAMIC
    }
}
