package cn.velvatec.npc.client.gui.screen.animation_editor

/** What the screen shows and which modifiers are held when a key is pressed. */
internal data class AnimationEditorKeyboardState(
    val contextMenuOpen: Boolean,
    val inspectorOpen: Boolean,
    val drawerOpen: Boolean,
    val curveLaneOpen: Boolean,
    val documentTab: DocumentTab,
    val navigatorTab: NavigatorTab,
    val controlDown: Boolean,
    val shiftDown: Boolean,
)
