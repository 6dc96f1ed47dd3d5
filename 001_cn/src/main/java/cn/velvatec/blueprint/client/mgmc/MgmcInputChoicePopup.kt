/*
 * Shows a popup for picking the value of one input port on a blueprint node from a list of
 * choices, with optional substring search. open() stores the state, node, port and choices in
 * shared fields and places the popup near the mouse position last recorded by rememberMouse.
 * render, mouseClicked, mouseScrolled, keyPressed and charTyped each act only while isOpenFor
 * matches the given blueprint name. Each of them rebuilds the filtered rows with visibleChoices
 * and the geometry with layout. Accepting a row writes its value and any linked values into the
 * node's input JSON, marks the state dirty and then calls close, which resets every field.
 */
package cn.velvatec.blueprint.client.mgmc

import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import org.lwjgl.glfw.GLFW
import kotlin.math.roundToInt

/**
 * MGMC-native popup for picking a node input value from a list of choices,
 * optionally filtered by a typed search query.
 */
object MgmcInputChoicePopup {
    /**
     * value is what gets written to the port and label is what is drawn, defaulting to value.
     * linkedValues are extra port-to-value writes applied with it, and searchTerms is extra text
     * that search matches but never shows.
     */
    data class Choice(
        val value: String,
        val label: String = value,
        val linkedValues: Map<String, String> = emptyMap(),
        val searchTerms: String = ""
    )

    /**
     * Geometry is in GUI pixels. Each row takes ROW_HEIGHT, which ends in a 1-pixel separator
     * line; the top ROW_BODY_HEIGHT of the row is the highlight and hover area.
     */
    private const val ROW_HEIGHT = 20
    private const val ROW_PADDING = 4
    private const val ROW_BODY_HEIGHT = 18
    private const val SEARCH_HEADER_HEIGHT = 22
    private const val FOOTER_HEIGHT = 14
    private const val MAX_VISIBLE_ROWS = 12
    private const val MIN_WIDTH = 150
    private const val MAX_WIDTH = 360
    /**
     * Limits the query length for both typed and pasted text; appendSearchText truncates input
     * beyond this.
     */
    private const val MAX_SEARCH_LENGTH = 256

    /**
     * State shared by every entry point. The popup counts as open only while activeState and
     * activeNode are non-null and activeBlueprintName equals the caller's name.
     */
    private var activeState: BlueprintState? = null
    private var activeNode: GuiNode? = null
    private var activeBlueprintName: String = ""
    private var activePortId: String = ""
    private var activeChoices: List<Choice> = emptyList()
    private var activeEmptyMessage: String = ""
    private var activeSearchable = false
    private var activeSearchHint: String = mgmcChoiceText("search")
    /**
     * Builds one extra row from the trimmed query; visibleChoices appends it only when its value
     * is not already among activeChoices.
     */
    private var activeCustomChoice: ((String) -> Choice?)? = null
    private var searchQuery: String = ""
    private var anchorX = 0
    private var anchorY = 0
    /**
     * selectedIndex and scrollOffset index the filtered list from visibleChoices, not
     * activeChoices, which is why every query change resets both.
     */
    private var selectedIndex = 0
    private var activeCurrentValue = ""
    private var scrollOffset = 0
    /**
     * open takes no coordinates, so it anchors the popup at this position; close leaves it
     * untouched.
     */
    private var lastMouseX = 0
    private var lastMouseY = 0

    @JvmStatic
    fun rememberMouse(mouseX: Double, mouseY: Double) {
        lastMouseX = mouseX.toInt()
        lastMouseY = mouseY.toInt()
    }

    /**
     * Replaces any popup that is already open, clears the query and preselects the choice whose
     * value equals the port's current value, or index 0 if none matches. It always returns true.
     */
    @JvmStatic
    fun open(
        blueprintName: String,
        state: BlueprintState,
        node: GuiNode,
        portId: String,
        choices: List<Choice>,
        emptyMessage: String,
        searchable: Boolean = false,
        customChoice: ((String) -> Choice?)? = null,
        searchHint: String = mgmcChoiceText("search")
    ): Boolean {
        activeBlueprintName = blueprintName
        activeState = state
        activeNode = node
        activePortId = portId
        activeChoices = choices
        activeEmptyMessage = emptyMessage
        activeSearchable = searchable
        activeSearchHint = searchHint
        activeCustomChoice = customChoice
        searchQuery = ""
        // The anchor sits 6 px left of and 13 px below the recorded cursor; layout later clamps it
        // to the screen.
        anchorX = lastMouseX - 6
        anchorY = lastMouseY + 13
        // currentValue reads activeNode and activePortId, so it must run after those fields are
        // assigned above.
        activeCurrentValue = currentValue()
        selectedIndex = choices.indexOfFirst { it.value == activeCurrentValue }.takeIf { it >= 0 } ?: 0
        scrollOffset = 0
        // The query is empty here, so the full choice count is the row count. Example: 30 choices,
        // 12 visible rows and the current value at index 20 give scrollOffset 9, which makes rows
        // 9 to 20 visible.
        ensureSelectedVisible(choices.size)
        return true
    }

    @JvmStatic
    fun close() {
        activeState = null
        activeNode = null
        activeBlueprintName = ""
        activePortId = ""
        activeChoices = emptyList()
        activeEmptyMessage = ""
        activeSearchable = false
        activeSearchHint = mgmcChoiceText("search")
        activeCustomChoice = null
        searchQuery = ""
        selectedIndex = 0
        activeCurrentValue = ""
        scrollOffset = 0
    }

    @JvmStatic
    fun render(
        guiGraphics: GuiGraphics,
        blueprintName: String,
        screenWidth: Int,
        screenHeight: Int,
        mouseX: Int,
        mouseY: Int
    ) {
        // Draws nothing unless open for this blueprint.
        if (!isOpenFor(blueprintName)) return

        val rows = visibleChoices()
        val layout = layout(rows.size, screenWidth, screenHeight)

        guiGraphics.pose().pushPose()
        // Lifts the popup in depth so it draws over content rendered at lower z in the same frame.
        guiGraphics.pose().translate(0.0, 0.0, 500.0)
        // With no rows, only the box, the search header and one message line are drawn. The
        // message reads "no matches" when a query is typed, and the empty message otherwise.
        if (rows.isEmpty()) {
            renderBox(guiGraphics, layout)
            renderSearchHeader(guiGraphics, layout)
            val emptyText = if (searchQuery.isBlank()) activeEmptyMessage else mgmcChoiceText("no_matches")
            guiGraphics.drawString(
                Minecraft.getInstance().font,
                emptyText,
                layout.x + 12,
                layout.y + layout.headerHeight + 10,
                0xFF9DA7B3.toInt()
            )
            guiGraphics.pose().popPose()
            return
        }
        // The filtered list can shrink between inputs, so selection and scroll are clamped before
        // drawing.
        clampScroll(rows.size, layout.visibleRows)

        renderBox(guiGraphics, layout)
        renderSearchHeader(guiGraphics, layout)

        val first = scrollOffset
        val last = minOf(first + layout.visibleRows, rows.size)
        // When the scrollbar is shown, 10 extra pixels are reserved so labels do not run under it.
        val textWidth = layout.w - if (layout.scrollable) 30 else 20
        rows.subList(first, last).forEachIndexed { localIndex, choice ->
            val rowIndex = first + localIndex
            // Example: layout.y 100 with a search header, local row 2 gives 100 + 22 + 4 + 40 =
            // 166.
            val rowY = layout.y + layout.headerHeight + ROW_PADDING + localIndex * ROW_HEIGHT
            val hovered = mouseX in (layout.x + ROW_PADDING)..(layout.x + layout.w - ROW_PADDING) &&
                mouseY in rowY..(rowY + ROW_BODY_HEIGHT)
            // The highlight follows selectedIndex, so keyboard navigation shows the row that
            // Enter will accept.
            val selected = rowIndex == selectedIndex
            val fill = when {
                selected && hovered -> 0xFF4A627A.toInt()
                selected -> 0xFF3F5368.toInt()
                hovered -> 0xFF3A3A3A.toInt()
                else -> 0
            }
            if (fill != 0) {
                guiGraphics.fill(
                    layout.x + ROW_PADDING,
                    rowY,
                    layout.x + layout.w - ROW_PADDING,
                    rowY + ROW_BODY_HEIGHT,
                    fill
                )
            }
            guiGraphics.drawString(
                Minecraft.getInstance().font,
                fit(choice.label, textWidth),
                layout.x + 12,
                rowY + 6,
                0xFFE6E6E6.toInt()
            )
            guiGraphics.fill(
                layout.x + ROW_PADDING,
                rowY + ROW_HEIGHT - 1,
                layout.x + layout.w - ROW_PADDING,
                rowY + ROW_HEIGHT,
                0xFF333333.toInt()
            )
        }

        renderScrollbar(guiGraphics, layout, rows.size)
        renderPosition(guiGraphics, layout, rows.size)
        guiGraphics.pose().popPose()
    }

    /**
     * A non-left button, or any click outside the box, closes the popup and returns false so the
     * click is not consumed.
     */
    @JvmStatic
    fun mouseClicked(blueprintName: String, mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (!isOpenFor(blueprintName)) return false
        if (button != 0) {
            close()
            return false
        }

        val rows = visibleChoices()
        // Rebuilds the layout from the window's GUI-scaled size to hit-test against the same rows
        // and geometry that render computes.
        val layout = layout(rows.size, Minecraft.getInstance().window.guiScaledWidth, Minecraft.getInstance().window.guiScaledHeight)
        val left = layout.x
        val right = layout.x + layout.w
        val top = layout.y
        val bottom = layout.y + layout.h
        if (mouseX < left || mouseX > right || mouseY < top || mouseY > bottom) {
            close()
            return false
        }

        val rowTop = layout.y + layout.headerHeight + ROW_PADDING
        val rowBottom = rowTop + layout.visibleRows * ROW_HEIGHT
        // Clicks on the header, the padding or the footer inside the box are consumed without
        // selecting anything.
        if (mouseY < rowTop || mouseY >= rowBottom) return true
        // Example: rowTop 126 and mouseY 150 give row 1; with scrollOffset 5 that is row index 6.
        val clickedRow = ((mouseY.toInt() - rowTop) / ROW_HEIGHT)
        val rowIndex = scrollOffset + clickedRow
        // getOrNull yields null for the single empty-message slot shown when there are no rows,
        // and accept ignores null.
        accept(rows.getOrNull(rowIndex))
        return true
    }

    @JvmStatic
    fun mouseScrolled(blueprintName: String, mouseX: Double, mouseY: Double, scrollY: Double): Boolean {
        if (!isOpenFor(blueprintName)) return false
        val rows = visibleChoices()
        val layout = layout(rows.size, Minecraft.getInstance().window.guiScaledWidth, Minecraft.getInstance().window.guiScaledHeight)
        if (mouseX < layout.x || mouseX > layout.x + layout.w || mouseY < layout.y || mouseY > layout.y + layout.h) {
            return false
        }
        // The wheel is consumed but does nothing when every row already fits.
        if (rows.size <= layout.visibleRows) return true
        // Small non-zero scroll amounts still move by one row.
        val rounded = (-scrollY).roundToInt()
        val delta = if (rounded == 0 && scrollY != 0.0) {
            if (scrollY < 0) 1 else -1
        } else {
            rounded
        }
        if (delta == 0) return true
        scrollOffset = (scrollOffset + delta).coerceIn(0, (rows.size - layout.visibleRows).coerceAtLeast(0))
        // Pulls the selection into the visible window so Enter always accepts a row that is on
        // screen.
        selectedIndex = selectedIndex.coerceIn(scrollOffset, minOf(scrollOffset + layout.visibleRows - 1, rows.lastIndex))
        return true
    }

    @JvmStatic
    fun keyPressed(blueprintName: String, keyCode: Int, modifiers: Int): Boolean {
        if (!isOpenFor(blueprintName)) return false
        when (keyCode) {
            GLFW.GLFW_KEY_ESCAPE -> {
                close()
                return true
            }
        }

        // In search mode, every key pressed with Ctrl is consumed. Only Ctrl+V does anything: it
        // appends the clipboard to the query.
        if (activeSearchable && modifiers and GLFW.GLFW_MOD_CONTROL != 0) {
            return when (keyCode) {
                GLFW.GLFW_KEY_A,
                GLFW.GLFW_KEY_C,
                GLFW.GLFW_KEY_X -> true
                GLFW.GLFW_KEY_V -> {
                    appendSearchText(Minecraft.getInstance().keyboardHandler.clipboard)
                    true
                }
                else -> true
            }
        }

        // Backspace removes one character, and Delete clears the whole query; both reset selection
        // and scroll.
        if (activeSearchable && keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            if (searchQuery.isNotEmpty()) {
                searchQuery = searchQuery.dropLast(1)
                resetFilteredSelection()
            }
            return true
        }

        if (activeSearchable && keyCode == GLFW.GLFW_KEY_DELETE) {
            searchQuery = ""
            resetFilteredSelection()
            return true
        }

        val rows = visibleChoices()
        // With no rows, the navigation and Enter keys are consumed without effect. In search mode
        // every key is consumed, so the user can keep editing the query.
        if (rows.isEmpty()) {
            return if (
                activeSearchable ||
                keyCode == GLFW.GLFW_KEY_DOWN ||
                keyCode == GLFW.GLFW_KEY_UP ||
                keyCode == GLFW.GLFW_KEY_ENTER ||
                keyCode == GLFW.GLFW_KEY_KP_ENTER
            ) {
                true
            } else {
                false
            }
        }
        return when (keyCode) {
            GLFW.GLFW_KEY_DOWN -> {
                // Down and Up stop at the ends of the list rather than wrapping, and then scroll
                // just far enough to keep the selection visible.
                selectedIndex = minOf(selectedIndex + 1, rows.lastIndex)
                ensureSelectedVisible(rows.size)
                true
            }
            GLFW.GLFW_KEY_UP -> {
                selectedIndex = (selectedIndex - 1).coerceAtLeast(0)
                ensureSelectedVisible(rows.size)
                true
            }
            GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                accept(rows.getOrNull(selectedIndex))
                true
            }
            else -> activeSearchable
        }
    }

    @JvmStatic
    fun charTyped(blueprintName: String, codePoint: Char): Boolean {
        // Rejects control characters below space and DEL, so only printable characters reach the
        // query.
        if (!isOpenFor(blueprintName) || !activeSearchable || codePoint < ' ' || codePoint == '\u007f') {
            return false
        }
        appendSearchText(codePoint.toString())
        return true
    }

    /**
     * Does nothing, and leaves the popup open, if there is no choice, no state or node, or a blank
     * port id.
     */
    private fun accept(choice: Choice?) {
        val chosen = choice ?: return
        val state = activeState ?: return
        val selectedNode = activeNode ?: return
        val portId = activePortId.takeIf { it.isNotBlank() } ?: return
        // History is pushed before any input value is written.
        state.pushHistory()
        selectedNode.inputValues.addProperty(portId, chosen.value)
        // Linked values are written after the main value, so a linked entry with the same port id
        // replaces chosen.value.
        chosen.linkedValues.forEach { (linkedPortId, value) ->
            selectedNode.inputValues.addProperty(linkedPortId, value)
        }
        selectedNode.markSizeDirty()
        state.markDirty()
        close()
    }

    /**
     * Only JSON primitives are read, as strings. Missing values, objects and arrays give an empty
     * string, so nothing matches and index 0 is preselected.
     */
    private fun currentValue(): String {
        val node = activeNode ?: return ""
        return node.inputValues?.get(activePortId)?.let { element ->
            if (element.isJsonPrimitive) element.asString else ""
        } ?: ""
    }

    private fun isOpenFor(blueprintName: String): Boolean =
        activeState != null && activeNode != null && activeBlueprintName == blueprintName

    /**
     * The query is trimmed, lowercased and split on whitespace. A choice is kept when every term
     * is a substring of its value, label and searchTerms joined in lowercase. Example: "red wool"
     * matches the label "Wool (Red)".
     */
    private fun visibleChoices(): List<Choice> {
        if (!activeSearchable) return activeChoices
        val query = searchQuery.trim().lowercase()
        if (query.isEmpty()) return activeChoices
        val terms = query.split(Regex("\\s+")).filter { it.isNotBlank() }
        val filtered = activeChoices.filter { choice ->
            val searchable = "${choice.value} ${choice.label} ${choice.searchTerms}".lowercase()
            terms.all { term -> term in searchable }
        }
        // The custom builder receives the trimmed query with its original case, not the lowercased
        // terms.
        val custom = activeCustomChoice
            ?.invoke(searchQuery.trim())
            ?.takeIf { candidate -> activeChoices.none { it.value == candidate.value } }
        return if (custom == null) filtered else filtered + custom
    }

    private fun appendSearchText(raw: String) {
        // Example: with a 250-character query, a 10-character paste keeps only its first 6
        // characters.
        val capacity = (MAX_SEARCH_LENGTH - searchQuery.length).coerceAtLeast(0)
        if (capacity == 0) return
        val text = raw.filter { it >= ' ' && it != '\u007f' }.take(capacity)
        if (text.isEmpty()) return
        searchQuery += text
        resetFilteredSelection()
    }

    private fun resetFilteredSelection() {
        selectedIndex = 0
        scrollOffset = 0
    }

    /**
     * The popup opens below the anchor unless the space below cannot fit minimumPopupHeight and
     * the space above is larger. Example: height 240, anchorY 200, no search, 10 rows gives
     * spaceBelow 36, spaceAbove 152 and needed 82, so it opens above. It shows 6 rows, h = 142 and
     * y = 40.
     */
    private fun layout(rowCount: Int, screenWidth: Int, screenHeight: Int): Layout {
        val w = popupWidth(screenWidth)
        val headerHeight = if (activeSearchable) SEARCH_HEADER_HEIGHT else 0
        val marginTop = 30
        // The safe bottom never drops below 58 px (30 + 20 + 8), even on very short screens.
        val screenSafeBottom = (screenHeight - 4).coerceAtLeast(marginTop + ROW_HEIGHT + ROW_PADDING * 2)
        val spaceBelow = (screenSafeBottom - anchorY).coerceAtLeast(0)
        val spaceAbove = (anchorY - ROW_BODY_HEIGHT - marginTop).coerceAtLeast(0)
        val needed = minimumPopupHeight(rowCount)
        val openAbove = spaceBelow < needed && spaceAbove > spaceBelow
        val availableHeight = (if (openAbove) spaceAbove else spaceBelow).coerceAtLeast(ROW_HEIGHT + ROW_PADDING * 2)
        val visibleRows = visibleRows(rowCount, availableHeight)
        val rowsHeight = visibleRows * ROW_HEIGHT
        val footerHeight = if (rowCount > 0) FOOTER_HEIGHT else 0
        val h = headerHeight + rowsHeight + ROW_PADDING * 2 + footerHeight
        val margin = 4
        val x = anchorX.coerceIn(margin, (screenWidth - w - margin).coerceAtLeast(margin))
        val preferredY = if (openAbove) anchorY - h - ROW_BODY_HEIGHT else anchorY
        val y = preferredY.coerceIn(marginTop, (screenSafeBottom - h).coerceAtLeast(marginTop))
        return Layout(
            x = x,
            y = y,
            w = w,
            h = h,
            headerHeight = headerHeight,
            visibleRows = visibleRows,
            scrollable = rowCount > visibleRows
        )
    }

    private fun popupWidth(screenWidth: Int): Int {
        val font = Minecraft.getInstance().font
        // Width comes from all choices, not just the filtered ones, so the popup does not change
        // width while the user types. Example: a widest label of 200 px gives a width of 234.
        val labelWidth = activeChoices.maxOfOrNull { font.width(it.label) } ?: font.width(activeEmptyMessage)
        val desired = labelWidth + 34
        // Ensures the upper bound is never below MIN_WIDTH, so coerceIn gets a valid range on
        // narrow screens.
        val maxWidth = (screenWidth - 8).coerceAtLeast(MIN_WIDTH)
        return desired.coerceIn(MIN_WIDTH, minOf(MAX_WIDTH, maxWidth))
    }

    private fun minimumPopupHeight(rowCount: Int): Int {
        // Needs room for between one and three rows, so a long list can still open below if three
        // rows fit.
        val rows = rowCount.coerceIn(1, 3)
        val footerHeight = if (rowCount > 0) FOOTER_HEIGHT else 0
        val headerHeight = if (activeSearchable) SEARCH_HEADER_HEIGHT else 0
        return headerHeight + rows * ROW_HEIGHT + ROW_PADDING * 2 + footerHeight
    }

    private fun visibleRows(rowCount: Int, availableHeight: Int): Int {
        // Zero rows still take one row slot, which holds the empty message.
        if (rowCount <= 0) return 1
        val headerHeight = if (activeSearchable) SEARCH_HEADER_HEIGHT else 0
        val reservedHeight = headerHeight + ROW_PADDING * 2 + FOOTER_HEIGHT
        // Example: available 152 and reserved 22 give 130 / 20 = 6 rows, capped at
        // MAX_VISIBLE_ROWS.
        val maxRowsByScreen = ((availableHeight - reservedHeight).coerceAtLeast(ROW_HEIGHT) / ROW_HEIGHT).coerceAtLeast(1)
        return rowCount.coerceIn(1, minOf(MAX_VISIBLE_ROWS, maxRowsByScreen))
    }

    private fun renderBox(guiGraphics: GuiGraphics, layout: Layout) {
        guiGraphics.fill(layout.x, layout.y, layout.x + layout.w, layout.y + layout.h, 0xFF1F1F1F.toInt())
        border(guiGraphics, layout.x, layout.y, layout.w, layout.h, 0xFF4A4A4A.toInt())
    }

    private fun renderSearchHeader(guiGraphics: GuiGraphics, layout: Layout) {
        if (!activeSearchable) return
        val font = Minecraft.getInstance().font
        val labelWidth = layout.w - 20
        val text = if (searchQuery.isBlank()) activeSearchHint else mgmcChoiceText("search_query", searchQuery)
        guiGraphics.fill(layout.x + 1, layout.y + 1, layout.x + layout.w - 1, layout.y + SEARCH_HEADER_HEIGHT, 0xFF171717.toInt())
        guiGraphics.fill(layout.x + ROW_PADDING, layout.y + SEARCH_HEADER_HEIGHT - 1, layout.x + layout.w - ROW_PADDING, layout.y + SEARCH_HEADER_HEIGHT, 0xFF3C3C3C.toInt())
        guiGraphics.drawString(font, fit(text, labelWidth), layout.x + 10, layout.y + 7, 0xFFE6E6E6.toInt())
    }

    private fun renderScrollbar(guiGraphics: GuiGraphics, layout: Layout, totalRows: Int) {
        if (!layout.scrollable) return
        val maxOffset = (totalRows - layout.visibleRows).coerceAtLeast(0)
        val trackX = layout.x + layout.w - 7
        val trackY = layout.y + layout.headerHeight + ROW_PADDING
        val trackH = (layout.visibleRows * ROW_HEIGHT).coerceAtLeast(1)
        guiGraphics.fill(trackX, trackY, trackX + 3, trackY + trackH, 0x55333333)
        // The thumb height is proportional, with a minimum of 12. Example: 6 of 10 rows on a 120
        // px track gives a 72 px thumb and 48 px of travel, and scrollOffset 2 of 4 places it 24
        // px down.
        val thumbH = ((layout.visibleRows.toDouble() / totalRows.toDouble()) * trackH).toInt().coerceIn(12, trackH)
        val travel = (trackH - thumbH).coerceAtLeast(1)
        val thumbY = trackY + if (maxOffset == 0) 0 else ((scrollOffset.toDouble() / maxOffset.toDouble()) * travel).toInt()
        guiGraphics.fill(trackX, thumbY, trackX + 3, thumbY + thumbH, 0xFF4A4A4A.toInt())
    }

    private fun renderPosition(guiGraphics: GuiGraphics, layout: Layout, totalRows: Int) {
        if (totalRows <= 0) return
        // Shows the 1-based range of visible rows, for example "3-8 / 10", and adds a scroll hint
        // only when the list overflows.
        val first = scrollOffset + 1
        val last = minOf(scrollOffset + layout.visibleRows, totalRows)
        val text = "$first-$last / $totalRows"
        val font = Minecraft.getInstance().font
        val y = layout.y + layout.h - FOOTER_HEIGHT + 3
        guiGraphics.fill(
            layout.x + 1,
            layout.y + layout.h - FOOTER_HEIGHT,
            layout.x + layout.w - 1,
            layout.y + layout.h - 1,
            0xFF171717.toInt()
        )
        guiGraphics.drawString(font, text, layout.x + 8, y, 0xFF9DA7B3.toInt())
        if (layout.scrollable) {
            val hint = mgmcChoiceText("scroll")
            guiGraphics.drawString(font, hint, layout.x + layout.w - font.width(hint) - 12, y, 0xFF7F8996.toInt())
        }
    }

    /**
     * With no rows, both values return to 0, because coerceIn(0, -1) would throw.
     */
    private fun clampScroll(totalRows: Int, visibleRows: Int) {
        if (totalRows <= 0) {
            selectedIndex = 0
            scrollOffset = 0
            return
        }
        selectedIndex = selectedIndex.coerceIn(0, totalRows - 1)
        scrollOffset = scrollOffset.coerceIn(0, (totalRows - visibleRows).coerceAtLeast(0))
    }

    private fun ensureSelectedVisible(totalRows: Int) {
        // Builds a full layout only to learn how many rows fit, using the window's GUI-scaled
        // size.
        val spec = layout(totalRows, Minecraft.getInstance().window.guiScaledWidth, Minecraft.getInstance().window.guiScaledHeight)
        val visibleRows = spec.visibleRows
        clampScroll(totalRows, visibleRows)
        // Scrolls the minimum amount: the selected row becomes the first visible row when above
        // the window, or the last when below it.
        if (selectedIndex < scrollOffset) {
            scrollOffset = selectedIndex
        } else if (selectedIndex >= scrollOffset + visibleRows) {
            scrollOffset = selectedIndex - visibleRows + 1
        }
    }

    private fun fit(raw: String, maxWidth: Int): String {
        val font = Minecraft.getInstance().font
        if (font.width(raw) <= maxWidth) return raw
        var value = raw
        // Drops one character at a time until the text plus "..." fits. At least one character is
        // kept, so very narrow widths can still overflow.
        while (value.length > 1 && font.width("$value...") > maxWidth) value = value.dropLast(1)
        return "$value..."
    }

    /**
     * Draws four 1-pixel edges just inside the given rectangle.
     */
    private fun border(guiGraphics: GuiGraphics, x: Int, y: Int, w: Int, h: Int, color: Int) {
        guiGraphics.fill(x, y, x + w, y + 1, color)
        guiGraphics.fill(x, y + h - 1, x + w, y + h, color)
        guiGraphics.fill(x, y, x + 1, y + h, color)
        guiGraphics.fill(x + w - 1, y, x + w, y + h, color)
    }

    /**
     * The position and size after clamping to the screen; scrollable is true when more rows exist
     * than fit.
     */
    private data class Layout(
        val x: Int,
        val y: Int,
        val w: Int,
        val h: Int,
        val headerHeight: Int,
        val visibleRows: Int,
        val scrollable: Boolean
    )
}
