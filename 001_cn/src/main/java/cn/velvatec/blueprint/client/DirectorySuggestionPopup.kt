/*
 * Shows a list of entries grouped by their slash-separated group paths, so the user can open
 * categories, step back, and pick an item whose payload is passed to accept. Every input comes
 * from a supplier lambda that is read on each call. state() rebuilds the rows and layout each time
 * from entries() and the current path, so render, acceptAt, scroll and handleKey all act on fresh
 * data. Between calls only the current path, the selected row and the scroll offset persist, and
 * they are clamped against the rebuilt rows. When compactRows or flatRows returns true, grouping
 * is skipped and every entry is listed as an item.
 */
package cn.velvatec.blueprint.client

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import org.lwjgl.glfw.GLFW
import kotlin.math.roundToInt

/**
 * scissorStart and scissorEnd map popup coordinates before enableScissor; both default to
 * identity. maxRows caps the visible rows, and the popup width stays between minWidth and
 * maxWidth.
 */
class DirectorySuggestionPopup<T>(
    private val font: () -> Font,
    private val viewportRight: () -> Int,
    private val viewportBottom: () -> Int,
    private val topLimit: () -> Int,
    private val anchor: () -> Anchor?,
    private val entries: () -> List<Entry<T>>,
    private val fitText: (String, Int) -> String,
    private val outline: (GuiGraphics, Int, Int, Int, Int, Int) -> Unit,
    private val accept: (T) -> Unit,
    private val maxRows: Int = 12,
    private val minWidth: Int = 220,
    private val maxWidth: Int = 430,
    private val compactRows: () -> Boolean = { false },
    private val flatRows: () -> Boolean = { false },
    private val scissorStart: (Int) -> Int = { it },
    private val scissorEnd: (Int) -> Int = { it }
) {
    // group is a slash-separated path such as "a/b". It is normalized before use, so blank
    // segments and surrounding spaces are ignored.
    data class Entry<T>(
        val group: String,
        val title: String,
        val description: String,
        val payload: T
    )

    data class Anchor(
        val x: Int,
        val y: Int,
        val width: Int,
        val height: Int
    )

    // Recomputed on every call from the anchor and viewport, so it follows window resizes and
    // anchor moves.
    private data class Layout(
        val x: Int,
        val y: Int,
        val width: Int,
        val rowHeight: Int,
        val visibleCount: Int
    ) {
        val rowsHeight: Int get() = rowHeight * visibleCount
        /**
         * There is no header, so the whole popup height is the row area.
         */
        val height: Int get() = rowsHeight
    }

    private sealed interface Row<out T> {
        data class Back(val label: String = directorySuggestionText("back")) : Row<Nothing>
        /**
         * count is the number of entries anywhere below path, not only those directly inside it.
         */
        data class Category(val path: String, val label: String, val count: Int) : Row<Nothing>
        data class Item<T>(val entry: Entry<T>) : Row<T>
    }

    private data class PopupState<T>(
        val rows: List<Row<T>>,
        val layout: Layout
    )

    // Holds a normalized path; an empty string means the root level.
    private var currentPath: String = ""
    private var selectedRowIndex: Int = 0
    private var scrollOffset: Int = 0

    fun reset() {
        currentPath = ""
        selectedRowIndex = 0
        scrollOffset = 0
    }

    fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val state = state() ?: return
        val rows = state.rows
        val layout = state.layout
        // Entries may have shrunk since the last call, so the selection and scroll offset are
        // pulled back into range before rows are sliced.
        clampSelection(rows.size, layout.visibleCount)
        val first = scrollOffset
        val last = (first + layout.visibleCount).coerceAtMost(rows.size)
        graphics.pose().pushPose()
        // Shifts drawing forward in depth so the popup covers widgets drawn at lower z.
        graphics.pose().translate(0.0, 0.0, 240.0)
        try {
            graphics.fill(layout.x, layout.y, layout.x + layout.width, layout.y + layout.height, 0xF01F1F1F.toInt())
            outline(graphics, layout.x, layout.y, layout.width, layout.height, 0xFF4A4A4A.toInt())
            // Clips drawing to the row area so text that overflows a row cannot spill outside the
            // popup.
            graphics.enableScissor(scissorStart(layout.x), scissorStart(layout.y), scissorEnd(layout.x + layout.width), scissorEnd(layout.y + layout.rowsHeight))
            try {
                rows.subList(first, last).forEachIndexed { visibleIndex, row ->
                    val rowIndex = first + visibleIndex
                    val rowY = layout.y + visibleIndex * layout.rowHeight
                    renderRow(graphics, row, layout, rowY, rowIndex == selectedRowIndex, mouseX, mouseY)
                }
            } finally {
                graphics.disableScissor()
            }
            // Drawn after the scissor is disabled, on top of the rows.
            renderScrollbar(graphics, layout, rows.size)
        } finally {
            graphics.pose().popPose()
        }
    }

    fun acceptAt(mouseX: Double, mouseY: Double): Boolean {
        val state = state() ?: return false
        val rows = state.rows
        val layout = state.layout
        // The bounds are inclusive. A click exactly on the bottom edge gives index visibleCount,
        // which the next step coerces onto the last visible row.
        if (mouseX < layout.x || mouseX > layout.x + layout.width || mouseY < layout.y || mouseY > layout.y + layout.rowsHeight) {
            return false
        }
        clampSelection(rows.size, layout.visibleCount)
        // With rowHeight 32 and layout.y 100, a click at mouseY 170 gives 70 / 32 = 2, the third
        // visible row.
        val visibleIndex = ((mouseY.toInt() - layout.y) / layout.rowHeight).coerceIn(0, layout.visibleCount - 1)
        return activate(rows.getOrNull(scrollOffset + visibleIndex) ?: return false)
    }

    fun scroll(mouseX: Double, mouseY: Double, scrollY: Double): Boolean {
        val state = state() ?: return false
        val rows = state.rows
        val layout = state.layout
        if (mouseX < layout.x || mouseX > layout.x + layout.width || mouseY < layout.y || mouseY > layout.y + layout.height) {
            return false
        }
        val maxScroll = maxScroll(layout, rows.size)
        // The event is still consumed when nothing can scroll, so a wheel over the popup does not
        // reach whatever lies behind it.
        if (maxScroll <= 0) {
            return true
        }
        // The sign is inverted, so a positive scrollY (wheel up) moves toward the top. For
        // example, scrollY 0.3 rounds to 0 and becomes -1.
        val wheel = -scrollY
        // Wheel deltas that round to zero still move by one row.
        val delta = wheel.roundToInt().let { rounded ->
            if (rounded != 0 || scrollY == 0.0) rounded else if (scrollY < 0) 1 else -1
        }
        if (delta == 0) {
            return true
        }
        scrollOffset = (scrollOffset + delta).coerceIn(0, maxScroll)
        // Keeps the selection inside the visible window so Enter never activates an off-screen
        // row.
        selectedRowIndex = selectedRowIndex.coerceIn(scrollOffset, (scrollOffset + layout.visibleCount - 1).coerceAtMost(rows.lastIndex))
        return true
    }

    fun handleKey(keyCode: Int): Boolean {
        val state = state() ?: return false
        val rows = state.rows
        val layout = state.layout
        return when (keyCode) {
            GLFW.GLFW_KEY_DOWN -> {
                // Down stops at the last row and Up stops at row 0; neither wraps.
                selectedRowIndex = (selectedRowIndex + 1).coerceAtMost(rows.lastIndex)
                ensureSelectedVisible(layout, rows.size)
                true
            }
            GLFW.GLFW_KEY_UP -> {
                selectedRowIndex = (selectedRowIndex - 1).coerceAtLeast(0)
                ensureSelectedVisible(layout, rows.size)
                true
            }
            GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> activate(rows.getOrNull(selectedRowIndex) ?: return false)
            // Left and Escape both go up one level. At the root they return false, so the key is
            // not consumed.
            GLFW.GLFW_KEY_LEFT -> {
                if (currentPath.isNotBlank()) {
                    currentPath = parentPath(currentPath)
                    selectedRowIndex = 0
                    scrollOffset = 0
                    true
                } else {
                    false
                }
            }
            GLFW.GLFW_KEY_ESCAPE -> {
                if (currentPath.isNotBlank()) {
                    currentPath = parentPath(currentPath)
                    selectedRowIndex = 0
                    scrollOffset = 0
                    true
                } else {
                    false
                }
            }
            else -> false
        }
    }

    private fun state(): PopupState<T>? {
        val allEntries = entries()
        // With no entries, navigation state is cleared so a later list starts at the root.
        if (allEntries.isEmpty()) {
            reset()
            return null
        }
        val forceFlat = compactRows() || flatRows()
        if (forceFlat && currentPath.isNotBlank()) {
            currentPath = ""
            selectedRowIndex = 0
            scrollOffset = 0
        }
        // Falls back to the root when the opened category no longer holds any entry, for example
        // after entries() changed.
        if (!forceFlat && currentPath.isNotBlank() && allEntries.none { it.group.isPathUnder(currentPath) }) {
            currentPath = ""
            selectedRowIndex = 0
            scrollOffset = 0
        }
        val rows = rowsForPath(allEntries, forceFlat)
        // Returns null when anchor() is null, which hides the popup and makes the input handlers
        // return false.
        val layout = layout(rows.size) ?: return null
        return PopupState(rows, layout)
    }

    // Rows are ordered as Back (only below root), then child categories in the order first seen,
    // then entries whose group equals the current path.
    private fun rowsForPath(allEntries: List<Entry<T>>, forceFlat: Boolean): List<Row<T>> {
        if (forceFlat) {
            return allEntries.map { Row.Item(it) }
        }
        val categories = linkedMapOf<String, Int>()
        val items = mutableListOf<Row<T>>()
        for (entry in allEntries) {
            val normalized = entry.group.normalizePath()
            if (!normalized.isPathUnder(currentPath)) {
                continue
            }
            // With currentPath "a" and group "a/b/c", suffix is "b/c" and next is "b", so category
            // "a/b" gains one. A group of "a" leaves a blank suffix and becomes an item.
            val suffix = normalized.removePathPrefix(currentPath)
            val next = suffix.substringBefore('/').trim()
            when {
                suffix.isBlank() -> items += Row.Item(entry)
                next.isNotBlank() -> {
                    val childPath = currentPath.joinPath(next)
                    categories[childPath] = (categories[childPath] ?: 0) + 1
                }
            }
        }
        return buildList {
            if (currentPath.isNotBlank()) {
                add(Row.Back())
            }
            categories.forEach { (path, count) ->
                add(Row.Category(path, path.substringAfterLast('/'), count))
            }
            addAll(items)
        }
    }

    private fun layout(rowCount: Int): Layout? {
        if (rowCount <= 0) {
            return null
        }
        val sourceAnchor = anchor() ?: return null
        val rowHeight = if (compactRows()) 22 else 32
        val viewportRight = viewportRight()
        // An anchor 150 wide is widened to 220, then capped at 430 and at viewportRight - 16 to
        // keep an 8 px margin on each side.
        val popupWidth = sourceAnchor.width.coerceAtLeast(minWidth).coerceAtMost(maxWidth).coerceAtMost(viewportRight - 16)
        val popupX = sourceAnchor.x.coerceAtMost(viewportRight - popupWidth - 8).coerceAtLeast(8)
        val belowY = sourceAnchor.y + sourceAnchor.height + 3
        val topLimit = topLimit()
        // The bottom limit stays at least one row below topLimit, so there is always room for one
        // row.
        val bottomLimit = viewportBottom().coerceAtLeast(topLimit + rowHeight)
        val spaceBelow = (bottomLimit - belowY).coerceAtLeast(0)
        val spaceAbove = (sourceAnchor.y - 3 - topLimit).coerceAtLeast(0)
        // The popup opens above only when fewer than three rows fit below and there is more space
        // above.
        val opensAbove = spaceBelow < rowHeight * 3 && spaceAbove > spaceBelow
        val availableHeight = (if (opensAbove) spaceAbove else spaceBelow).coerceAtLeast(rowHeight)
        // For example, 20 rows with 200 px available and rowHeight 32 give 200 / 32 = 6, and
        // min(12, 6) = 6 visible rows.
        val visibleRows = rowCount.coerceIn(1, minOf(maxRows, (availableHeight / rowHeight).coerceAtLeast(1)))
        val popupHeight = visibleRows * rowHeight
        val popupY = if (opensAbove) {
            sourceAnchor.y - popupHeight - 3
        } else {
            belowY
        }.coerceIn(topLimit, (bottomLimit - popupHeight).coerceAtLeast(topLimit))
        return Layout(popupX, popupY, popupWidth, rowHeight, visibleRows)
    }

    private fun renderRow(
        graphics: GuiGraphics,
        row: Row<T>,
        layout: Layout,
        rowY: Int,
        selected: Boolean,
        mouseX: Int,
        mouseY: Int
    ) {
        val hovered = mouseX in layout.x..(layout.x + layout.width) && mouseY in rowY until (rowY + layout.rowHeight)
        // Hover takes priority over keyboard selection. A fill of 0 means no highlight is drawn.
        val fill = when {
            hovered -> 0xFF3A3A3A.toInt()
            selected -> 0xFF303030.toInt()
            else -> 0
        }
        if (fill != 0) {
            graphics.fill(layout.x + 4, rowY + 1, layout.x + layout.width - 4, rowY + layout.rowHeight - 1, fill)
        }
        when (row) {
            is Row.Back -> graphics.drawString(font(), row.label, layout.x + 12, rowY + 11, 0xFFE6E6E6.toInt(), false)
            is Row.Category -> {
                // The label width leaves 48 px on the right for the count and the ">" marker.
                graphics.drawString(font(), fitText(row.label, layout.width - 48), layout.x + 12, rowY + 11, 0xFFE6E6E6.toInt(), false)
                val count = row.count.toString()
                graphics.drawString(font(), count, layout.x + layout.width - font().width(count) - 22, rowY + 11, 0xFF9DA7B3.toInt(), false)
                graphics.drawString(font(), ">", layout.x + layout.width - 12, rowY + 11, 0xFFE6E6E6.toInt(), false)
            }
            is Row.Item -> {
                val title = fitText(row.entry.title, layout.width - 16)
                val description = fitText(row.entry.description.ifBlank { "-" }, layout.width - 16)
                // Compact 22 px rows fit one line, so the title and description are joined into
                // "title - description".
                if (layout.rowHeight <= 22) {
                    val text = if (row.entry.description.isBlank()) {
                        title
                    } else {
                        fitText("${row.entry.title} - ${row.entry.description}", layout.width - 16)
                    }
                    graphics.drawString(font(), text, layout.x + 12, rowY + 7, 0xFFE6E6E6.toInt(), false)
                } else {
                    graphics.drawString(font(), title, layout.x + 12, rowY + 5, 0xFFE6E6E6.toInt(), false)
                    graphics.drawString(font(), description, layout.x + 12, rowY + 18, 0xFF9DA7B3.toInt(), false)
                }
            }
        }
        // A 1 px separator is drawn along the bottom of every row.
        graphics.fill(layout.x + 4, rowY + layout.rowHeight - 1, layout.x + layout.width - 4, rowY + layout.rowHeight, 0xFF333333.toInt())
    }

    // Always returns true, because every row kind handles activation.
    private fun activate(row: Row<T>): Boolean {
        when (row) {
            is Row.Back -> {
                currentPath = parentPath(currentPath)
                selectedRowIndex = 0
                scrollOffset = 0
            }
            is Row.Category -> {
                currentPath = row.path
                selectedRowIndex = 0
                scrollOffset = 0
            }
            is Row.Item -> {
                accept(row.entry.payload)
                // Navigation resets after a pick, so the next list opens at the root.
                reset()
            }
        }
        return true
    }

    private fun renderScrollbar(graphics: GuiGraphics, layout: Layout, totalRows: Int) {
        val maxScroll = maxScroll(layout, totalRows)
        if (maxScroll <= 0) {
            return
        }
        val x = layout.x + layout.width - 6
        val y = layout.y + 2
        val height = (layout.rowsHeight - 4).coerceAtLeast(1)
        graphics.fill(x, y, x + 3, y + height, 0x66333333)
        // With 6 visible of 20 rows and a track height of 188, the thumb is 56 px and travel is
        // 132. scrollOffset 7 out of maxScroll 14 places it 66 px down.
        val thumbHeight = ((layout.visibleCount.toDouble() / totalRows) * height).roundToInt().coerceIn(12, height)
        val travel = (height - thumbHeight).coerceAtLeast(1)
        val thumbY = y + ((scrollOffset.toDouble() / maxScroll) * travel).roundToInt()
        graphics.fill(x, thumbY, x + 3, thumbY + thumbHeight, 0xFF6A7787.toInt())
    }

    private fun clampSelection(totalRows: Int, visibleCount: Int) {
        selectedRowIndex = selectedRowIndex.coerceIn(0, (totalRows - 1).coerceAtLeast(0))
        // The offset never passes the point where the last row sits at the bottom. When all rows
        // fit, it is 0.
        scrollOffset = scrollOffset.coerceIn(0, (totalRows - visibleCount).coerceAtLeast(0))
    }

    private fun ensureSelectedVisible(layout: Layout, totalRows: Int) {
        clampSelection(totalRows, layout.visibleCount)
        when {
            selectedRowIndex < scrollOffset -> scrollOffset = selectedRowIndex
            // When the selection moves below the window, the window scrolls until the selection is
            // its last row. For example, with visibleCount 6 and selection 8, the offset becomes
            // 3.
            selectedRowIndex >= scrollOffset + layout.visibleCount -> scrollOffset = selectedRowIndex - layout.visibleCount + 1
        }
        scrollOffset = scrollOffset.coerceIn(0, maxScroll(layout, totalRows))
    }

    private fun maxScroll(layout: Layout, totalRows: Int): Int = (totalRows - layout.visibleCount).coerceAtLeast(0)

    // Turns " a//b " into "a/b". A group with no segments falls into the "other" category text.
    private fun String.normalizePath(): String = split('/').map { it.trim() }.filter { it.isNotBlank() }.joinToString("/").ifBlank { directorySuggestionText("other") }

    private fun String.joinPath(child: String): String {
        return if (isBlank()) child else "$this/$child"
    }

    // "a/b" becomes "a", and "a" becomes "", which is the root.
    private fun parentPath(path: String): String = path.substringBeforeLast('/', missingDelimiterValue = "")

    private fun String.isPathUnder(parent: String): Boolean {
        val normalized = normalizePath()
        if (parent.isBlank()) {
            return true
        }
        // The slash check keeps "ab" from counting as under "a".
        return normalized == parent || normalized.startsWith("$parent/")
    }

    private fun String.removePathPrefix(parent: String): String {
        return if (parent.isBlank()) this else removePrefix(parent).removePrefix("/")
    }
}
