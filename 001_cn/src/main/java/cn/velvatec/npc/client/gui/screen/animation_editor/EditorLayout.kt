/*
 * Holds one rectangle per editor region and splitter, plus flags for whether the drawer and
 * inspector panels are open.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class EditorLayout(
    val commandBar: Rect,
    val drawer: Rect,
    val drawerSplitter: Rect,
    val drawerOpen: Boolean,
    val workspace: Rect,
    val viewport: Rect,
    val splitter: Rect,
    val document: Rect,
    val inspector: Rect,
    val inspectorSplitter: Rect,
    val inspectorOpen: Boolean
)
