/*
 * Draws the editor's command bar into the layout's commandBar rect and opens the bar's context
 * menu. Each call reads fresh values from stateProvider. render passes only the name and dirty
 * flag to the renderer. openMenuAt passes the dirty, undo, redo and selected-curve flags to the
 * menu factory, then hands the finished menu to openMenu.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import net.minecraft.client.gui.GuiGraphics

internal class AnimationEditorCommandBarComponent(
    rendererHost: AnimationEditorCommandBarRenderer.Host,
    private val contextMenuFactory: AnimationEditorCommandContextMenuFactory,
    private val stateProvider: () -> AnimationEditorCommandBarComponentState,
    private val screenWidth: () -> Int,
    private val openMenu: (ContextMenu) -> Unit
) : AnimationEditorComponent {
    private val renderer = AnimationEditorCommandBarRenderer(rendererHost)

    override fun render(graphics: GuiGraphics, layout: EditorLayout, mouseX: Int, mouseY: Int, partialTick: Float) {
        // The state is read on every frame, so the bar always shows the current name and saved
        // status.
        val state = stateProvider()
        renderer.render(
            graphics = graphics,
            rect = layout.commandBar,
            state = AnimationEditorCommandBarState(
                animationName = state.animationName,
                dirty = state.dirty
            )
        )
    }

    /**
     * The overlay's coerceX adjusts x against the current screen width. The y value is used as
     * given.
     */
    private fun openCommandMenu(x: Int, y: Int, state: AnimationEditorCommandBarComponentState) {
        openMenu(
            ContextMenu(
                x = AnimationEditorContextMenuOverlay.coerceX(x, screenWidth()),
                y = y,
                actions = contextMenuFactory.actions(
                    AnimationEditorCommandContextMenuState(
                        dirty = state.dirty,
                        canUndo = state.canUndo,
                        canRedo = state.canRedo,
                        hasSelectedCurve = state.hasSelectedCurve
                    )
                )
            )
        )
    }

    /**
     * Reads the state when the menu opens, so the menu's flags match that moment.
     */
    fun openMenuAt(x: Int, y: Int) {
        openCommandMenu(x, y, stateProvider())
    }
}
