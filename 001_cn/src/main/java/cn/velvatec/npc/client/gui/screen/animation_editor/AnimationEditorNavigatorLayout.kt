package cn.velvatec.npc.client.gui.screen.animation_editor

/** Row geometry of each navigator tab's list inside the navigator panel. */
internal object AnimationEditorNavigatorLayout {
    const val ROW_HEIGHT = 16

    /**
     * The lists sit below the panel title, the tab strip and, where the tab has one, the search
     * field; the action list also keeps room for its buttons at the bottom.
     */
    fun list(rect: Rect, tab: NavigatorTab): NavigatorListLayout {
        // The list rects are measured from the content of the panel inset by 18.
        val content = AnimationEditorLayoutEngine.contentRect(rect, 18)
        val topOffset = when (tab) {
            // These three tabs have the search field at content.y + 22, 14 high, so rows start
            // below it at 44. Notifies and Actions have no search field.
            NavigatorTab.SKELETON, NavigatorTab.ASSETS, NavigatorTab.CURVES -> 44
            NavigatorTab.NOTIFIES, NavigatorTab.ACTIONS -> 24
        }
        // The Actions list leaves 26 px free at the bottom for its buttons; the other lists leave
        // 8.
        val bottomInset = if (tab == NavigatorTab.ACTIONS) 26 else 8
        return NavigatorListLayout(tab, content, topOffset, ROW_HEIGHT, bottomInset)
    }
}
