/*
 * Decides, from pointer position and hit results, whether the ruler's section band or an action
 * segment row handles timeline input.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal object AnimationEditorSectionOverlayPolicy {
    // The section band is the top 15 pixels of the ruler.
    fun isSectionBandPointer(ruler: Rect, mouseX: Double, mouseY: Double): Boolean =
        ruler.contains(mouseX, mouseY) && mouseY < ruler.y + 15

    /**
     * An action segment takes the pointer only when no section node is hit and the pointer is
     * outside the section band.
     */
    fun actionSegmentOwnsPointer(
        rowKind: AnimationEditorTimelineRowKind?,
        sectionNodeHit: Boolean,
        sectionRulerPointer: Boolean,
    ): Boolean = rowKind == AnimationEditorTimelineRowKind.ACTION_ANIMATION_SEGMENT &&
        !sectionNodeHit &&
        !sectionRulerPointer

    fun allowsSectionCreation(sectionRulerPointer: Boolean): Boolean = sectionRulerPointer
}
