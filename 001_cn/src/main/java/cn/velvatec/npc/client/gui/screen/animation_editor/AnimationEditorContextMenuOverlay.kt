/*
 * Lays out, hit-tests, scrolls and draws a chain of cascading context menus, where each
 * ContextMenu may hold one open child submenu. Nothing is stored already clamped: every query
 * recomputes the on-screen x, y, row count and scroll offset from the raw menu fields and the
 * current screen size, so hover, click and render agree even after a resize. hover, scroll and
 * click never mutate; they return a new chain built with copy, rewritten from the root down to the
 * depth where the hit was found. render draws the root and then each child over it, returning the
 * tooltip of the deepest hovered menu.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import com.mojang.blaze3d.vertex.PoseStack
import kotlin.math.ceil
import kotlin.math.roundToInt
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics

object AnimationEditorContextMenuOverlay {
    /**
     * Fixed menu width in pixels; submenus open at the parent's right edge minus 4, so they
     * overlap it slightly.
     */
    const val MENU_W = 184
    const val MENU_ROW_H = 15
    const val MENU_SCROLL_W = 7
    /**
     * Upper bound on rows shown at once; once a menu has more actions than its visible rows, a
     * scroll track takes MENU_SCROLL_W pixels from the right side.
     */
    const val MENU_MAX_VISIBLE_ROWS = 16
    private const val MENU_TEXT_SCALE = 1.0f
    private const val COLOR_ELEVATED = -13816528
    private const val COLOR_BORDER = -12961219
    private const val COLOR_TEXT = -2631721
    private const val COLOR_MUTED = -5723992
    private const val COLOR_DISABLED = -9474193
    private const val COLOR_HOVER = -13354432
    private const val COLOR_SELECTED = -12627096
    private const val COLOR_SELECTED_HOVER = -11902342

    /**
     * Keeps a 4 px margin on both sides, e.g. width 400 gives x in 4..212; the upper bound is
     * raised to 4 on very narrow screens, since coerceIn throws when max is below min.
     */
    fun coerceX(x: Int, screenWidth: Int): Int {
        return x.coerceIn(4, (screenWidth - MENU_W - 4).coerceAtLeast(4))
    }

    fun visibleX(menu: ContextMenu, screenWidth: Int): Int {
        return coerceX(menu.x, screenWidth)
    }

    /**
     * 18 px are kept free at the bottom plus 8 px of margin, e.g. height 300 gives (300 - 26) / 15
     * = 18, capped to 16, and a 5-action menu then shows 5 rows; at least one row is always
     * allowed.
     */
    fun visibleRows(menu: ContextMenu, screenHeight: Int): Int {
        val maxRows = ((screenHeight - 18 - 8) / MENU_ROW_H)
            .coerceAtLeast(1)
            .coerceAtMost(MENU_MAX_VISIBLE_ROWS)
        return menu.actions.size.coerceAtMost(maxRows)
    }

    /**
     * The stored offset can be stale after a resize or row change, so it is clamped to 0..(actions
     * - visible rows) every time it is read.
     */
    fun visibleScroll(menu: ContextMenu, screenHeight: Int): Int {
        val maxScroll = (menu.actions.size - visibleRows(menu, screenHeight)).coerceAtLeast(0)
        return menu.scrollOffset.coerceIn(0, maxScroll)
    }

    fun contentWidth(menu: ContextMenu, screenHeight: Int): Int {
        val hasScroll = visibleRows(menu, screenHeight) < menu.actions.size
        return MENU_W - if (hasScroll) MENU_SCROLL_W else 0
    }

    /**
     * Keeps the bottom edge above the reserved 18 px plus 4 px, e.g. height 300 with 16 rows gives
     * 240 px of menu and y in 4..38.
     */
    fun visibleY(menu: ContextMenu, screenHeight: Int): Int {
        val menuH = visibleRows(menu, screenHeight) * MENU_ROW_H
        val maxY = (screenHeight - 18 - menuH - 4).coerceAtLeast(4)
        return menu.y.coerceIn(4, maxY)
    }

    /**
     * Acts only on the menu passed in, not its children; a positive wheel value scrolls up, so the
     * delta is negated before rounding.
     */
    fun scroll(menu: ContextMenu, screenHeight: Int, scrollY: Double): ContextMenu {
        val maxScroll = (menu.actions.size - visibleRows(menu, screenHeight)).coerceAtLeast(0)
        if (maxScroll <= 0) return menu
        var delta = (-scrollY).roundToInt()
        // Small wheel steps such as -0.4 round to 0, so at least one row is moved in the wheel's
        // direction.
        if (delta == 0 && scrollY != 0.0) {
            delta = if (scrollY < 0.0) 1 else -1
        }
        return menu.copy(scrollOffset = (menu.scrollOffset + delta).coerceIn(0, maxScroll))
    }

    /**
     * A miss returns the menu unchanged, so open submenus stay open when the pointer leaves;
     * hovering a plain or disabled row closes everything below that row's menu.
     */
    fun hover(menu: ContextMenu, screenWidth: Int, screenHeight: Int, mouseX: Int, mouseY: Int): ContextMenu {
        val hit = actionHit(menu, screenWidth, screenHeight, mouseX.toDouble(), mouseY.toDouble()) ?: return menu
        return if (hit.action.enabled && hit.action.children.isNotEmpty()) {
            // The submenu's y is the hovered row's on-screen top, using the visible row rather
            // than the action index, so it lines up after scrolling.
            menu.withChildAtDepth(hit.depth, ContextMenu(
                x = visibleX(hit.menu, screenWidth) + MENU_W - 4,
                y = visibleY(hit.menu, screenHeight) + hit.visibleRow * MENU_ROW_H,
                actions = hit.action.children,
            ))
        } else {
            menu.clearChildrenAfterDepth(hit.depth)
        }
    }

    /**
     * Scrollbar hits are tested before rows; a miss returns consumed = false with no menu, while a
     * chosen leaf action returns it with nextMenu left null.
     */
    fun click(
        menu: ContextMenu,
        screenWidth: Int,
        screenHeight: Int,
        mouseX: Double,
        mouseY: Double,
    ): ClickResult {
        val scrollHit = scrollbarHit(menu, screenWidth, screenHeight, mouseX, mouseY)
        if (scrollHit != null) {
            val visibleRows = visibleRows(scrollHit.menu, screenHeight)
            val menuY = visibleY(scrollHit.menu, screenHeight)
            val menuH = visibleRows * MENU_ROW_H
            val maxScroll = (scrollHit.menu.actions.size - visibleRows).coerceAtLeast(0)
            // Clicking the upper half of the track pages up, the lower half pages down
            val direction = if (mouseY < menuY.toDouble() + menuH.toDouble() / 2.0) -visibleRows else visibleRows
            return ClickResult(
                true,
                menu.updateAtDepth(
                    scrollHit.depth,
                    scrollHit.menu.copy(scrollOffset = (visibleScroll(scrollHit.menu, screenHeight) + direction).coerceIn(0, maxScroll)),
                ),
            )
        }

        val hit = actionHit(menu, screenWidth, screenHeight, mouseX, mouseY) ?: return ClickResult(false)
        return when (val action = hit.action) {
            else -> {
                if (!action.enabled) {
                    // Disabled actions still consume the click and only report a status message.
                    return ClickResult(true, status = action.disabledStatus ?: AnimationEditorI18n.disabled(action.label))
                }
                if (action.children.isNotEmpty()) {
                    return ClickResult(
                        true,
                        menu.withChildAtDepth(hit.depth, ContextMenu(
                            x = visibleX(hit.menu, screenWidth) + MENU_W - 4,
                            y = visibleY(hit.menu, screenHeight) + hit.visibleRow * MENU_ROW_H,
                            actions = action.children,
                        )),
                    )
                }
                ClickResult(true, action = action)
            }
        }
    }

    /**
     * Children are drawn after their parent so they appear on top, and a child's tooltip takes
     * precedence over the parent's.
     */
    fun render(
        graphics: GuiGraphics,
        font: Font,
        menu: ContextMenu,
        screenWidth: Int,
        screenHeight: Int,
        mouseX: Int,
        mouseY: Int,
    ): String? {
        val selfTooltip = renderSingle(graphics, font, menu, screenWidth, screenHeight, mouseX, mouseY)
        val childTooltip = menu.child?.let { render(graphics, font, it, screenWidth, screenHeight, mouseX, mouseY) }
        return childTooltip ?: selfTooltip
    }

    // Open submenus are checked first, so the deepest hit wins
    private fun actionHit(menu: ContextMenu, screenWidth: Int, screenHeight: Int, mouseX: Double, mouseY: Double, depth: Int = 0): MenuActionHit? {
        val child = menu.child
        if (child != null) {
            actionHit(child, screenWidth, screenHeight, mouseX, mouseY, depth + 1)?.let { return it }
        }
        val menuX = visibleX(menu, screenWidth)
        val menuY = visibleY(menu, screenHeight)
        val visibleRows = visibleRows(menu, screenHeight)
        val menuH = visibleRows * MENU_ROW_H
        val hasScroll = visibleRows < menu.actions.size
        val contentRight = if (hasScroll) menuX + MENU_W - MENU_SCROLL_W else menuX + MENU_W
        // toInt truncates toward zero, so a point just above the menu also yields row 0; the
        // explicit mouseY < menuY check below rejects it.
        val row = ((mouseY - menuY.toDouble()) / MENU_ROW_H.toDouble()).toInt()
        val actionIndex = visibleScroll(menu, screenHeight) + row
        // mouseY equal to the bottom edge passes the bounds check but gives row == visibleRows,
        // which the row range then rejects.
        if (mouseX < menuX || mouseX > contentRight || mouseY < menuY.toDouble() || mouseY > menuY + menuH || row !in 0 until visibleRows || actionIndex !in menu.actions.indices) return null
        return MenuActionHit(depth, menu, row, menu.actions[actionIndex])
    }

    /**
     * Like actionHit, the deepest open submenu is tested first; the track is the rightmost
     * MENU_SCROLL_W pixels and exists only when rows are hidden.
     */
    private fun scrollbarHit(menu: ContextMenu, screenWidth: Int, screenHeight: Int, mouseX: Double, mouseY: Double, depth: Int = 0): MenuScrollbarHit? {
        val child = menu.child
        if (child != null) {
            scrollbarHit(child, screenWidth, screenHeight, mouseX, mouseY, depth + 1)?.let { return it }
        }
        val menuX = visibleX(menu, screenWidth)
        val menuY = visibleY(menu, screenHeight)
        val visibleRows = visibleRows(menu, screenHeight)
        val menuH = visibleRows * MENU_ROW_H
        val hasScroll = visibleRows < menu.actions.size
        val scrollX = menuX + MENU_W - MENU_SCROLL_W
        return if (hasScroll && mouseX >= scrollX && mouseX <= menuX + MENU_W && mouseY >= menuY && mouseY <= menuY + menuH) MenuScrollbarHit(depth, menu) else null
    }

    /**
     * Rebuilds every menu on the path by copy; when the chain is shorter than depth, the missing
     * child stays null and nothing is attached.
     */
    private fun ContextMenu.withChildAtDepth(depth: Int, child: ContextMenu): ContextMenu {
        return if (depth == 0) {
            copy(child = child)
        } else {
            copy(child = this.child?.withChildAtDepth(depth - 1, child))
        }
    }

    private fun ContextMenu.clearChildrenAfterDepth(depth: Int): ContextMenu {
        return if (depth == 0) {
            copy(child = null)
        } else {
            copy(child = child?.clearChildrenAfterDepth(depth - 1))
        }
    }

    /**
     * The replacement takes the place of the whole menu at that depth, including its child field,
     * which the scrollbar path keeps by building it with copy.
     */
    private fun ContextMenu.updateAtDepth(depth: Int, replacement: ContextMenu): ContextMenu {
        return if (depth == 0) replacement else copy(child = child?.updateAtDepth(depth - 1, replacement))
    }

    private fun renderSingle(graphics: GuiGraphics, font: Font, menu: ContextMenu, screenWidth: Int, screenHeight: Int, mouseX: Int, mouseY: Int): String? {
        val menuX = visibleX(menu, screenWidth)
        val menuY = visibleY(menu, screenHeight)
        val visibleRows = visibleRows(menu, screenHeight)
        val scroll = visibleScroll(menu, screenHeight)
        val h = visibleRows * MENU_ROW_H
        val hasScroll = visibleRows < menu.actions.size
        val contentW = MENU_W - if (hasScroll) MENU_SCROLL_W else 0
        graphics.fill(menuX, menuY, menuX + MENU_W, menuY + h, COLOR_ELEVATED)
        graphics.border(Rect(menuX, menuY, MENU_W, h), COLOR_BORDER)
        var tooltip: String? = null
        // Only the window starting at the clamped scroll offset is drawn, with index counting from
        // the menu's top row.
        menu.actions.drop(scroll).take(visibleRows).forEachIndexed { index, action ->
            val y = menuY + index * MENU_ROW_H
            val hover = mouseX in menuX..(menuX + contentW) && mouseY in y..(y + MENU_ROW_H)
            // Selection matches by label, so actions sharing a label are highlighted together.
            val selected = action.label in menu.selectedLabels
            val color = when {
                selected && hover && action.enabled -> COLOR_SELECTED_HOVER
                selected -> COLOR_SELECTED
                hover && action.enabled -> COLOR_HOVER
                else -> null
            }
            color?.let { graphics.fill(menuX + 1, y + 1, menuX + contentW - 1, y + MENU_ROW_H - 1, it) }
            if (hover) {
                // When several rows match the pointer, the last one drawn sets the tooltip.
                tooltip = if (action.enabled) action.label else action.disabledStatus ?: AnimationEditorI18n.disabled(action.label)
            }
            // Centres the text vertically, e.g. a 9 px line in a 15 px row starts 3 px down.
            val textY = y + ((MENU_ROW_H - font.scaledLineHeight(MENU_TEXT_SCALE)) / 2).coerceAtLeast(0)
            graphics.drawScaledString(
                font,
                font.fitScaledText(action.label, contentW - if (action.children.isNotEmpty()) 18 else 10, MENU_TEXT_SCALE),
                menuX + 5,
                textY,
                if (action.enabled) COLOR_TEXT else COLOR_DISABLED,
                MENU_TEXT_SCALE,
            )
            if (action.children.isNotEmpty()) {
                graphics.drawScaledString(font, ">", menuX + contentW - 10, textY, if (action.enabled) COLOR_TEXT else COLOR_DISABLED, MENU_TEXT_SCALE)
            }
        }
        if (hasScroll) {
            val trackX = menuX + MENU_W - MENU_SCROLL_W
            graphics.fill(trackX, menuY + 1, menuX + MENU_W - 1, menuY + h - 1, -14671580)
            graphics.fill(trackX, menuY + 1, trackX + 1, menuY + h - 1, COLOR_BORDER)
            // Coerced to at least 1 to keep the division safe; e.g. 20 actions, 16 rows, h = 240
            // give a 188 px thumb, and scroll 2 of 4 puts it at menuY + 26.
            val maxScroll = (menu.actions.size - visibleRows).coerceAtLeast(1)
            val thumbH = ((h - 4) * visibleRows / menu.actions.size).coerceAtLeast(8)
            val thumbY = menuY + 2 + (h - 4 - thumbH) * scroll / maxScroll
            graphics.fill(trackX + 2, thumbY, menuX + MENU_W - 3, thumbY + thumbH, COLOR_MUTED)
            // The track tooltip overrides any row tooltip set above.
            if (mouseX in trackX..(menuX + MENU_W) && mouseY in menuY..(menuY + h)) tooltip = aeText("menu.scroll")
        }
        return tooltip
    }

    /**
     * Draws four 1 px lines inside the rect, using its right and bottom edges as exclusive bounds.
     */
    private fun GuiGraphics.border(rect: Rect, color: Int) {
        fill(rect.x, rect.y, rect.right, rect.y + 1, color)
        fill(rect.x, rect.bottom - 1, rect.right, rect.bottom, color)
        fill(rect.x, rect.y, rect.x + 1, rect.bottom, color)
        fill(rect.right - 1, rect.y, rect.right, rect.bottom, color)
    }

    /**
     * Coordinates are divided by the scale because the pose is scaled before drawing; push and pop
     * keep the scale from leaking into later drawing.
     */
    private fun GuiGraphics.drawScaledString(font: Font, text: String, x: Int, y: Int, color: Int, scale: Float) {
        if (text.isEmpty()) return
        val poseStack: PoseStack = pose()
        poseStack.pushPose()
        poseStack.scale(scale, scale, 1.0f)
        drawString(font, text, (x / scale).roundToInt(), (y / scale).roundToInt(), color, false)
        poseStack.popPose()
    }

    /**
     * Rounds up so scaled widths are never underestimated when fitting text.
     */
    private fun Font.scaledTextWidth(text: String, scale: Float): Int {
        return ceil(width(text).toDouble() * scale).toInt()
    }

    private fun Font.scaledLineHeight(scale: Float): Int {
        return ceil(lineHeight.toDouble() * scale).toInt()
    }

    // Trims the text from the end until it fits with a trailing ellipsis
    private fun Font.fitScaledText(value: String, maxWidth: Int, scale: Float): String {
        if (maxWidth <= 0) return ""
        if (scaledTextWidth(value, scale) <= maxWidth) return value
        // If even the ellipsis does not fit, nothing is drawn.
        if (maxWidth <= scaledTextWidth("...", scale)) return ""
        var result = value
        while (result.isNotEmpty() && scaledTextWidth("$result...", scale) > maxWidth) {
            result = result.dropLast(1)
        }
        // When only whitespace would remain before the ellipsis, the ellipsis is shown alone.
        return if (result.isBlank()) "..." else "$result..."
    }

    /**
     * visibleRow is the row within the scrolled window, not the index in actions, and is used to
     * place submenus.
     */
    private data class MenuActionHit(
        val depth: Int,
        val menu: ContextMenu,
        val visibleRow: Int,
        val action: ContextAction,
    )

    private data class MenuScrollbarHit(
        val depth: Int,
        val menu: ContextMenu,
    )

    /**
     * consumed = false means the click hit no menu or scroll track; status carries the message for
     * disabled actions.
     */
    data class ClickResult(
        val consumed: Boolean,
        val nextMenu: ContextMenu? = null,
        val action: ContextAction? = null,
        val status: String? = null,
    )
}
