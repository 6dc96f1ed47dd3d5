package cn.velvatec.blueprint.client.state_tree.model

/**
 * A clickable button of the state tree editor, registered while the screen draws: id names the
 * command it runs, label is the text shown, (x, y, width, height) its place on the screen.
 */
public data class StateTreeEditorButton(
    val id: String,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val label: String,
) {
    /**
     * Half-open bounds: a point on the left or top edge hits, but one at x + width or y + height
     * misses.
     */
    public fun contains(mouseX: Double, mouseY: Double): Boolean =
        mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height

    public fun contains(mouseX: Int, mouseY: Int): Boolean = contains(mouseX.toDouble(), mouseY.toDouble())
}
