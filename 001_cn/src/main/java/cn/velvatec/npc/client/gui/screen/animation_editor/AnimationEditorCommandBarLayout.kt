/*
 * Places the command bar's pieces from right to left. The more button goes first, then the save
 * button, and the animation name gets whatever width is left after the title.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal object AnimationEditorCommandBarLayout {
    fun compute(rect: Rect, titleWidth: Int, saveTextWidth: Int, ellipsisWidth: Int): CommandBarGeometry {
        var right = rect.right - 8
        val titleX = rect.x + 188
        val titleRight = titleX + titleWidth
        val minControlLeft = titleRight + 28

        // A button is placed only if its left edge stays right of minControlLeft, which is 28 px
        // past the title. For example, with rect.right at 400, right is 392 and the more button
        // starts at x 338.
        val moreRect = if (right - 54 > minControlLeft) Rect(right - 54, rect.y + 2, 54, 18) else null
        if (moreRect != null) {
            right = moreRect.x - 5
        }

        // The save button is as wide as its text plus 16, clamped to 44..64. A text width of 60
        // gives 64.
        val saveW = (saveTextWidth + 16).coerceIn(44, 64)
        val saveRect = if (right - saveW > minControlLeft) Rect(right - saveW, rect.y + 2, saveW, 18) else null
        if (saveRect != null) {
            right = saveRect.x - 6
        }

        val nameX = titleRight + 16
        val nameW = right - nameX
        // The name area is dropped when it would be no wider than the ellipsis.
        val nameRect = if (nameW > ellipsisWidth) Rect(nameX, rect.y + 7, nameW, 18) else null

        return CommandBarGeometry(titleX, rect.y + 7, moreRect, saveRect, nameRect)
    }
}
