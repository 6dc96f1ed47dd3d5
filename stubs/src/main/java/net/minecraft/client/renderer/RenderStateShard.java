// Stand-in for Minecraft's net.minecraft.client.renderer.RenderStateShard: one named piece of render state (shader,
// blending, depth test, line width ...); nothing is drawn, so setting one up does nothing.
package net.minecraft.client.renderer;

import java.util.OptionalDouble;

public abstract class RenderStateShard {
    protected final String name;

    /**
     * Takes only a name, and setup and clear below do nothing; Minecraft's shard also takes setup
     * and clear actions that change the graphics state, so each constant here is a label only.
     */
    public RenderStateShard(String name) { this.name = name; }

    public void setupRenderState() {}

    public void clearRenderState() {}

    @Override
    public String toString() { return name; }

    public static final ShaderStateShard RENDERTYPE_LINES_SHADER = new ShaderStateShard("rendertype_lines");
    public static final TransparencyStateShard NO_TRANSPARENCY = new TransparencyStateShard("no_transparency");
    public static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency");
    public static final OutputStateShard MAIN_TARGET = new OutputStateShard("main_target");
    public static final OutputStateShard TRANSLUCENT_TARGET = new OutputStateShard("translucent_target");
    public static final WriteMaskStateShard COLOR_DEPTH_WRITE = new WriteMaskStateShard("color_depth_write");
    public static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard("color_write");
    public static final CullStateShard CULL = new CullStateShard("cull");
    public static final CullStateShard NO_CULL = new CullStateShard("no_cull");
    public static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("lequal_depth_test");
    public static final DepthTestStateShard NO_DEPTH_TEST = new DepthTestStateShard("no_depth_test");

    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(String name) { super(name); }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name) { super(name); }
    }

    public static class OutputStateShard extends RenderStateShard {
        public OutputStateShard(String name) { super(name); }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(String name) { super(name); }
    }

    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(String name) { super(name); }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String name) { super(name); }
    }

    /**
     * Keeps the width but applies none; Minecraft's sets the line width when set up.
     */
    public static class LineStateShard extends RenderStateShard {
        private final OptionalDouble width;

        public LineStateShard(OptionalDouble width) {
            super("line_width");
            this.width = width;
        }

        public OptionalDouble width() { return width; }
    }
}
