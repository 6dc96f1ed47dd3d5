package cn.velvatec.npc.client.gui.screen.animation_editor

/**
 * Splits the editor screen into its panes: the command bar on top, the navigator drawer on the
 * left, the inspector on the right, and between them the viewport above the document (timeline).
 * Closed panes take no width; splitters are 5 px wide.
 */
internal object AnimationEditorLayoutEngine {
    const val COMMAND_BAR_HEIGHT = 22
    const val SPLITTER = 5

    fun compute(
        width: Int,
        height: Int,
        drawerOpen: Boolean,
        drawerWidth: Int,
        inspectorOpen: Boolean,
        inspectorWidth: Int,
        viewportRatio: Float,
    ): EditorLayout {
        val commandBar = Rect(0, 0, width, COMMAND_BAR_HEIGHT)
        val top = commandBar.bottom
        val bodyHeight = (height - top).coerceAtLeast(1)
        // The upper bound is raised to at least 120 so the range is never empty, because coerceIn
        // throws when min exceeds max. At width 300, width/3 is 100, so the range becomes
        // 120..120.
        val drawerW = if (drawerOpen) drawerWidth.coerceIn(120, (width / 3).coerceAtLeast(120)) else 0
        val drawer = Rect(0, top, drawerW, bodyHeight)
        val drawerSplitter = Rect(drawer.right, top, if (drawerOpen) SPLITTER else 0, bodyHeight)
        val inspectorW = if (inspectorOpen) inspectorWidth.coerceIn(140, (width / 3).coerceAtLeast(140)) else 0
        val inspector = Rect(width - inspectorW, top, inspectorW, bodyHeight)
        val inspectorSplitter = Rect(inspector.x - (if (inspectorOpen) SPLITTER else 0), top, if (inspectorOpen) SPLITTER else 0, bodyHeight)
        // On narrow screens the two panes can overlap, and the width is floored at 1 so the
        // viewport and document never get zero or negative widths.
        val workspace = Rect(drawerSplitter.right, top, (inspectorSplitter.x - drawerSplitter.right).coerceAtLeast(1), bodyHeight)
        // With bodyHeight 400 and ratio 0.9, the ratio is clamped to 0.8, giving a 320 px
        // viewport.
        val viewportHeight = (bodyHeight * viewportRatio.coerceIn(0.2f, 0.8f)).toInt().coerceAtLeast(1)
        val viewport = Rect(workspace.x, top, workspace.width, viewportHeight)
        val splitter = Rect(workspace.x, viewport.bottom, workspace.width, SPLITTER)
        // The document takes whatever height remains below the splitter.
        val document = Rect(workspace.x, splitter.bottom, workspace.width, (workspace.bottom - splitter.bottom).coerceAtLeast(1))
        return EditorLayout(commandBar, drawer, drawerSplitter, drawerOpen, workspace, viewport, splitter, document, inspector, inspectorSplitter, inspectorOpen)
    }

    /** The part of a panel below its [headerHeight] px title, inset by 4 px at the sides and bottom. */
    fun contentRect(rect: Rect, headerHeight: Int): Rect =
        Rect(rect.x + 4, rect.y + headerHeight, (rect.width - 8).coerceAtLeast(1), (rect.height - headerHeight - 4).coerceAtLeast(1))
}
