// Stand-in for Mojang's com.mojang.blaze3d.vertex.MeshData: a built mesh, ready to upload.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int vertexCount;

    public MeshData(VertexFormat format, VertexFormat.Mode mode, int vertexCount) {
        this.format = format;
        this.mode = mode;
        this.vertexCount = vertexCount;
    }

    public VertexFormat format() { return format; }

    public VertexFormat.Mode mode() { return mode; }

    public int vertexCount() { return vertexCount; }

    /**
     * Frees nothing, unlike the game's MeshData, which releases its native buffers.
     */
    @Override
    public void close() {}
}
