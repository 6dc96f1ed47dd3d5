package cn.velvatec.npc.client.gui.screen.animation_editor

/** A screen rectangle of the animation editor; right and bottom edges are exclusive. */
data class Rect(val x: Int, val y: Int, val width: Int, val height: Int) {
    val right: Int get() = x + width
    val bottom: Int get() = y + height

    /**
     * Fractional mouse positions are tested directly. A point at exactly x + width or y + height
     * is outside.
     */
    fun contains(mouseX: Double, mouseY: Double): Boolean =
        mouseX >= x && mouseX < right && mouseY >= y && mouseY < bottom

    fun contains(mouseX: Int, mouseY: Int): Boolean = contains(mouseX.toDouble(), mouseY.toDouble())
}
