// Stand-in for Minecraft's net.minecraft.client.renderer.RenderBuffers: the client's buffer sources.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.immediate();
    private final MultiBufferSource.BufferSource crumblingBufferSource = MultiBufferSource.immediate();

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }

    public MultiBufferSource.BufferSource crumblingBufferSource() { return crumblingBufferSource; }
}
