package cn.velvatec.npc.client.gui.screen.animation_editor

/** Splits the viewport panel into its toolbar, the preview stage and the scrub gauge under it. */
internal object AnimationEditorViewportLayout {
    /**
     * Everything sits 2 px inside the panel. Content, stage and gauge sizes never drop below 1, so
     * a tiny panel still gives non-empty rects.
     */
    fun compute(rect: Rect): ViewportGeometry {
        val content = Rect(rect.x + 2, rect.y + 2, (rect.width - 4).coerceAtLeast(1), (rect.height - 4).coerceAtLeast(1))
        val toolbar = Rect(content.x, content.y, content.width, 20)
        val stage = Rect(content.x, toolbar.bottom, content.width, (content.bottom - toolbar.bottom).coerceAtLeast(1))
        // A stage too low for a gauge shows none.
        if (stage.height < 24) return ViewportGeometry(rect, content, toolbar, stage, null, null)
        // The gauge is 3 px high, 6 px in from the stage's sides and bottom, and is laid over the
        // stage's lower edge.
        val gauge = Rect(stage.x + 6, stage.bottom - 6, (stage.width - 12).coerceAtLeast(1), 3)
        // The hit area reaches 4 px above and 2 px below the gauge, so the thin gauge is easy to
        // grab.
        val hit = Rect(gauge.x, gauge.y - 4, gauge.width, gauge.height + 6)
        return ViewportGeometry(rect, content, toolbar, stage, gauge, hit)
    }
}
