// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType: a named way of drawing (vertex format, primitive
// mode and render state); the stand-in draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.OptionalDouble;
import net.minecraft.resources.ResourceLocation;

public class RenderType extends RenderStateShard {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize) {
        super(name);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
    }

    /**
     * Ignores the crumbling, sorting and state arguments; Minecraft's keeps the composite state
     * with the type.
     */
    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode, bufferSize);
    }

    private static final RenderType LINES = new RenderType("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES, 1536);
    private static final RenderType ARMOR_ENTITY_GLINT = new RenderType("armor_entity_glint", DefaultVertexFormat.POSITION_TEX, VertexFormat.Mode.QUADS, 1536);

    public static RenderType lines() { return LINES; }

    /**
     * Ignores the width; Minecraft's gives a type with a line state of that width.
     */
    public static RenderType debugLineStrip(double width) { return new RenderType("debug_line_strip", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.DEBUG_LINE_STRIP, 1536); }

    /**
     * Each call makes a new type, and types here compare by identity; Minecraft's memoizes by
     * texture and returns one type per texture.
     */
    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return new RenderType("entity_cutout_no_cull " + texture, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536); }

    public static RenderType entityTranslucent(ResourceLocation texture) { return new RenderType("entity_translucent " + texture, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536); }

    public static RenderType armorCutoutNoCull(ResourceLocation texture) { return new RenderType("armor_cutout_no_cull " + texture, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536); }

    public static RenderType armorEntityGlint() { return ARMOR_ENTITY_GLINT; }

    public VertexFormat format() { return format; }

    public VertexFormat.Mode mode() { return mode; }

    public int bufferSize() { return bufferSize; }

    /** The render state pieces of a RenderType. */
    public static final class CompositeState {
        private CompositeState() {}

        public static Builder builder() { return new Builder(); }

        public static final class Builder {
            public Builder setShaderState(ShaderStateShard shard) { return this; }

            public Builder setTransparencyState(TransparencyStateShard shard) { return this; }

            public Builder setOutputState(OutputStateShard shard) { return this; }

            public Builder setWriteMaskState(WriteMaskStateShard shard) { return this; }

            public Builder setCullState(CullStateShard shard) { return this; }

            public Builder setDepthTestState(DepthTestStateShard shard) { return this; }

            public Builder setLineState(LineStateShard shard) { return this; }

            public CompositeState createCompositeState(boolean outline) { return new CompositeState(); }
        }
    }
}
