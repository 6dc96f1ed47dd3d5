/*
 * Edits a node's "params" input as a scrollable table of name/type/value rows, using rows loaded
 * by GraphParameterTablePayloads.rowsFrom. Each widget's callback writes into the shared rows list
 * or its row objects, then calls rebuild, which sets this same screen again so init draws a new
 * widget set from rows and scrollOffset. Save validates through GraphParameterTablePayloads.build
 * and, only on success, pushes history, stores the array under PORT_ID, marks the node and state
 * dirty and returns to the parent screen.
 */
package cn.velvatec.blueprint.client.mgmc

import com.google.gson.JsonArray
import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.min
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import ltd.opens.mg.mc.client.gui.components.GuiNode
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class GraphParameterTableEditorScreen(
    private val parent: Screen,
    private val state: BlueprintState,
    private val node: GuiNode,
) : Screen(Component.translatable("screen.dbe_npc.graph_parameters.title")) {
    /**
     * Held on the screen instance rather than in widgets, so the rows and any typed text survive
     * each rebuild.
     */
    private val rows = GraphParameterTablePayloads.rowsFrom(node.inputValues?.get("params"))
    private var scrollOffset = 0
    /**
     * Set only by a failed save and cleared by every rebuild, so the red text disappears after the
     * next edit.
     */
    private var errorMessage = ""

    override fun init() {
        super.init()
        val layout = tableLayout()
        val panelX = layout.panelX
        val panelWidth = layout.panelWidth
        // The footer buttons sit 32 px above the bottom edge, under the panel backdrop that ends
        // at height - 40.
        val footerY = height - 32
        addRenderableWidget(
            Button.builder(Component.translatable("screen.dbe_npc.graph_parameters.add")) {
                rows.add(GraphParameterTablePayloads.Row("", "float", "0"))
                // Jumps to the last page so the new row is on screen: with 10 rows and 8 visible
                // the offset becomes 2.
                scrollOffset = max(0, rows.size - visibleRowCount())
                rebuild()
            }.bounds(panelX, footerY, 92, 20).build(),
        )
        addRenderableWidget(
            Button.builder(Component.translatable("screen.dbe_npc.common.save")) { save() }
                .bounds(panelX + panelWidth - 164, footerY, 76, 20).build(),
        )
        addRenderableWidget(
            Button.builder(Component.translatable("screen.dbe_npc.common.cancel")) { minecraft?.setScreen(parent) }
                .bounds(panelX + panelWidth - 80, footerY, 80, 20).build(),
        )
        buildRows()
    }

    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        renderBackground(guiGraphics, mouseX, mouseY, partialTick)
        val layout = tableLayout()
        val left = layout.panelX
        val right = left + layout.panelWidth
        guiGraphics.fill(left - 8, 28, right + 8, height - 40, 0xCC101010.toInt())
        guiGraphics.drawCenteredString(font, title, width / 2, 12, 0xFFFFFF)
        val headerY = 38
        guiGraphics.drawString(font, Component.translatable("screen.dbe_npc.graph_parameter_table.field.name"), layout.nameX, headerY, 0xB0B0B0)
        guiGraphics.drawString(font, Component.translatable("screen.dbe_npc.graph_parameter_table.field.type"), layout.typeX, headerY, 0xB0B0B0)
        guiGraphics.drawString(font, Component.translatable("screen.dbe_npc.graph_parameter_table.field.value"), layout.valueX, headerY, 0xB0B0B0)
        guiGraphics.drawString(font, Component.translatable("screen.dbe_npc.graph_parameter_table.field.actions"), layout.actionX + 4, headerY, 0xB0B0B0)
        if (rows.isEmpty()) {
            guiGraphics.drawCenteredString(font, Component.translatable("screen.dbe_npc.graph_parameter_table.empty"), width / 2, height / 2, 0xAAAAAA)
        }
        // The range is shown only when rows overflow: offset 2, 8 visible and 10 rows prints "3-10
        // / 10".
        if (rows.size > visibleRowCount()) {
            guiGraphics.drawString(
                font,
                "${scrollOffset + 1}-${min(rows.size, scrollOffset + visibleRowCount())} / ${rows.size}",
                right - 90,
                headerY,
                0x888888,
            )
        }
        if (errorMessage.isNotBlank()) {
            guiGraphics.drawString(font, errorMessage, left, height - 55, 0xFF6666)
        }
        super.render(guiGraphics, mouseX, mouseY, partialTick)
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        // If every row fits, the scroll event is passed on and the offset is left alone.
        if (rows.size <= visibleRowCount()) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)
        // A positive scrollY (wheel up) lowers the offset. toInt truncates, so a delta under 1
        // moves nothing, and the clamp keeps the last page full.
        val next = (scrollOffset - scrollY.toInt()).coerceIn(0, rows.size - visibleRowCount())
        if (next != scrollOffset) {
            scrollOffset = next
            rebuild()
        }
        return true
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (super.keyPressed(keyCode, scanCode, modifiers)) return true
        return false
    }

    override fun onClose() = minecraft?.setScreen(parent) ?: Unit

    override fun isPauseScreen(): Boolean = true

    private fun buildRows() {
        val layout = tableLayout()
        val maxRows = visibleRowCount()
        val startY = 54
        // Widgets are created only for the visible slice. rowIndex maps each slice position back
        // to its index in the full list, and the button lambdas capture it.
        rows.drop(scrollOffset).take(maxRows).forEachIndexed { localIndex, row ->
            val rowIndex = scrollOffset + localIndex
            val y = startY + localIndex * ROW_HEIGHT
            val nameBox = EditBox(font, layout.nameX, y, layout.nameWidth, 18, Component.translatable("screen.dbe_npc.graph_parameters.name")).apply {
                setMaxLength(160)
                value = row.name
                // The responder writes into the row object so the text is kept when the widgets
                // are rebuilt.
                setResponder { row.name = it }
            }
            addRenderableWidget(nameBox)
            addRenderableWidget(
                Button.builder(Component.literal(row.type)) {
                    // Rebuilding is what refreshes the button label to the new type.
                    row.type = GraphParameterTablePayloads.nextType(row.type)
                    rebuild()
                }.bounds(layout.typeX, y, layout.typeWidth, 18).build(),
            )
            val valueBox = EditBox(font, layout.valueX, y, layout.valueWidth, 18, Component.translatable("screen.dbe_npc.graph_parameters.value")).apply {
                setMaxLength(256)
                value = row.value
                setResponder { row.value = it }
            }
            addRenderableWidget(valueBox)
            addRenderableWidget(Button.builder(Component.literal("\u2191")) { move(rowIndex, -1) }.bounds(layout.actionX, y, 28, 18).build())
            addRenderableWidget(Button.builder(Component.literal("\u2193")) { move(rowIndex, 1) }.bounds(layout.actionX + 34, y, 28, 18).build())
            addRenderableWidget(
                Button.builder(Component.translatable("screen.dbe_npc.common.delete_short")) {
                    rows.removeAt(rowIndex)
                    // Pulls the window back when the list shrinks: with 10 rows, 8 visible and
                    // offset 2, deleting leaves 9 rows and clamps the offset to 1.
                    scrollOffset = scrollOffset.coerceAtMost(max(0, rows.size - visibleRowCount()))
                    rebuild()
                }.bounds(layout.actionX + 68, y, 48, 18).build(),
            )
        }
    }

    private fun move(rowIndex: Int, delta: Int) {
        // Clamping turns "up" on the first row and "down" on the last row into no-ops through the
        // check below.
        val next = (rowIndex + delta).coerceIn(0, rows.lastIndex)
        if (next == rowIndex) return
        val row = rows.removeAt(rowIndex)
        rows.add(next, row)
        scrollOffset = scrollOffset.coerceIn(0, max(0, rows.size - visibleRowCount()))
        rebuild()
    }

    private fun save() {
        val result = GraphParameterTablePayloads.build(rows)
        val error = result.error
        // An invalid table keeps the screen open and shows the error without touching the node.
        if (error != null) {
            errorMessage = error
            return
        }
        // History is pushed before the input is replaced, so the snapshot holds the previous
        // parameters.
        state.pushHistory()
        // A null value with no error is stored as an empty array.
        node.inputValues.add(PORT_ID, result.value ?: JsonArray())
        node.markSizeDirty()
        state.markDirty()
        Minecraft.getInstance().setScreen(parent)
    }

    private fun rebuild() {
        errorMessage = ""
        minecraft?.setScreen(this)
    }

    /**
     * Reserves 112 px for the title, header and footer. At height 480, (480 - 112) / 24 gives 15
     * rows, and at least one row always shows.
     */
    private fun visibleRowCount(): Int = ((height - 112) / ROW_HEIGHT).coerceAtLeast(1)

    private fun tableLayout(): TableLayout {
        // Recomputed from the current width on every call. At width 960: padding 53, panel 854 at
        // x 53, content width 636, value width 216 and name width 420. That places type at 481,
        // value at 567 and actions at 791.
        val sidePadding = max(36, width / 18)
        val panelWidth = min((width - sidePadding * 2).coerceAtLeast(320), 980)
        val panelX = (width - panelWidth) / 2
        val gap = 8
        val typeWidth = 78
        val actionWidth = 116
        val contentWidth = panelWidth - typeWidth - actionWidth - gap * 3
        // Content narrower than 270 px uses smaller minimum column widths.
        val minNameWidth = if (contentWidth < 270) 90 else 150
        val minValueWidth = if (contentWidth < 270) 70 else 120
        // Takes 34% of the content width for the value column. The max() in the upper bound keeps
        // the coerceIn range valid when the content is too narrow to fit both minimums.
        val preferredValueWidth = (contentWidth * 0.34f).toInt().coerceIn(minValueWidth, max(minValueWidth, contentWidth - minNameWidth))
        val nameWidth = contentWidth - preferredValueWidth
        val typeX = panelX + nameWidth + gap
        val valueX = typeX + typeWidth + gap
        // The action column holds 116 px: two 28 px arrow buttons and a 48 px delete button with 6
        // px gaps.
        val actionX = valueX + preferredValueWidth + gap
        return TableLayout(
            panelX = panelX,
            panelWidth = panelWidth,
            nameX = panelX,
            nameWidth = nameWidth,
            typeX = typeX,
            typeWidth = typeWidth,
            valueX = valueX,
            valueWidth = preferredValueWidth,
            actionX = actionX,
        )
    }

    private data class TableLayout(
        val panelX: Int,
        val panelWidth: Int,
        val nameX: Int,
        val nameWidth: Int,
        val typeX: Int,
        val typeWidth: Int,
        val valueX: Int,
        val valueWidth: Int,
        val actionX: Int,
    )

    companion object {
        const val NODE_TYPE = "dbe_npc:ability_set_graph_parameters_batch"
        /**
         * Nodes saved under this older type id are still opened by this editor.
         */
        private const val LEGACY_NODE_TYPE = "spark_core:ability_set_graph_parameters_batch"
        const val PORT_ID = "params"
        private const val ROW_HEIGHT = 24

        /**
         * Returns false when the node or port is null, when the node is of another type, or when
         * the port is not PORT_ID.
         */
        @JvmStatic
        fun shouldHandle(node: GuiNode?, port: GuiNode.NodePort?): Boolean =
            node?.typeId in setOf(NODE_TYPE, LEGACY_NODE_TYPE) && port?.id == PORT_ID
    }
}
