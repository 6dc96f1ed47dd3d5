/*
 * Defines one translucent line render type that draws debug lines over everything, ignoring depth,
 * and exposes it through linesNoDepth.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo

import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.blaze3d.vertex.VertexFormat
import net.minecraft.client.renderer.RenderStateShard
import net.minecraft.client.renderer.RenderType
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import java.util.OptionalDouble

@OnlyIn(Dist.CLIENT)
object DebugRenderTypes {

    /**
     * Lines are 4 wide in the position, colour and normal format with a 4096-byte buffer. With no
     * depth test and colour-only writes, lines show through geometry and never hide what is drawn
     * after them.
     */
    private val LINES_NO_DEPTH: RenderType = RenderType.create(
        "spark_debug_lines_no_depth",
        DefaultVertexFormat.POSITION_COLOR_NORMAL,
        VertexFormat.Mode.LINES,
        4096,
        false,
        false,
        RenderType.CompositeState.builder()
            .setShaderState(RenderType.RENDERTYPE_LINES_SHADER)
            .setLineState(RenderStateShard.LineStateShard(OptionalDouble.of(4.0)))
            .setTransparencyState(RenderType.TRANSLUCENT_TRANSPARENCY)
            .setOutputState(RenderType.TRANSLUCENT_TARGET)
            .setWriteMaskState(RenderStateShard.COLOR_WRITE)
            .setCullState(RenderType.NO_CULL)
            .setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
            .createCompositeState(false)
    )

    /**
     * JvmStatic lets Java callers reach this as a static method.
     */
    @JvmStatic
    fun linesNoDepth(): RenderType = LINES_NO_DEPTH
}
