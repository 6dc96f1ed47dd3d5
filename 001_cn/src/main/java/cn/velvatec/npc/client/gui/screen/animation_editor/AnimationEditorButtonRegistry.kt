/*
 * Collects clickable rectangles, each with an enabled flag, a tooltip and an action, so that
 * clicks and hover tooltips can be matched to the spots where buttons were drawn. The list keeps
 * growing until clear empties it.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal class AnimationEditorButtonRegistry {
    private val hits = mutableListOf<ButtonHit>()

    fun clear() {
        hits.clear()
    }

    fun add(hit: ButtonHit) {
        // A rect with zero or negative size can never contain a point, so it is dropped.
        if (hit.rect.width <= 0 || hit.rect.height <= 0) return
        hits += hit
    }

    fun add(rect: Rect, enabled: Boolean, tooltip: String, action: () -> Unit) {
        add(ButtonHit(rect, enabled, tooltip, action))
    }

    /**
     * Searches from newest to oldest, so where rects overlap, the one added last wins.
     */
    fun firstHit(mouseX: Double, mouseY: Double): ButtonHit? =
        hits.asReversed().firstOrNull { it.rect.contains(mouseX, mouseY) }

    fun topTooltip(mouseX: Double, mouseY: Double): String? =
        firstHit(mouseX, mouseY)?.tooltip?.takeIf { it.isNotBlank() }

    fun snapshot(): List<ButtonHit> = hits.toList()
}
