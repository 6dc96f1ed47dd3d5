package cn.velvatec.npc.client.gui.screen.animation_editor

import net.minecraft.client.gui.GuiGraphics

/** A part of the editor screen drawn into its place of the frame's layout. */
internal interface AnimationEditorComponent {
    /**
     * Called once per frame with the layout computed for that frame; a component draws only inside
     * its own area of the layout.
     */
    fun render(graphics: GuiGraphics, layout: EditorLayout, mouseX: Int, mouseY: Int, partialTick: Float)
}
