/*
 * Edits one combat reaction table as a grid: each column is a condition field, and each row is a
 * rule that matches on those fields and produces an animation id. The table is read from
 * CombatReactionTableStorage once, on the first initCanvas, into the asset model and the ordered
 * columns list, and every edit then replaces asset with an updated copy. Cell, name and result
 * edits change the model without rebuilding widgets, while adding or removing rows and columns and
 * scrolling rebuild the canvas from the model. alignedConditions keeps each rule's conditions in
 * column order, and save normalises, validates and writes the table, clearing the unsaved state
 * that onClose checks.
 */
package cn.velvatec.combat.reaction.client

import cn.velvatec.combat.reaction.CombatReactionColumn
import cn.velvatec.combat.reaction.CombatReactionCondition
import cn.velvatec.combat.reaction.CombatReactionOperator
import cn.velvatec.combat.reaction.CombatReactionOutput
import cn.velvatec.combat.reaction.CombatReactionRule
import cn.velvatec.combat.reaction.CombatReactionTableAsset
import cn.velvatec.combat.reaction.CombatReactionTableValidator
import cn.velvatec.combat.reaction.CombatReactionValueType
import cn.velvatec.npc.DbeNpc
import cn.velvatec.storage.combat.CombatReactionTableStorage
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * parent is shown again when the screen closes; packId only selects the storage, while tableId
 * names the table that is both read and written.
 */
class CombatReactionTableEditorScreen(
    private val parent: Screen,
    packId: String,
    private val tableId: String,
) : ScaledCombatReactionScreen(Component.translatable("screen.dbe_npc.combat_reaction.editor.title"), 940, 640) {
    /**
     * Pairs a stored condition field key with the UI text key of its header label.
     */
    private data class FieldOption(val key: String, val labelKey: String)

    private val storage = CombatReactionTableStorage(packId)
    private var asset = CombatReactionTableAsset(id = tableId)
    /**
     * Ordered field names of the grid columns; deleteColumn and updateColumnField treat index i
     * here as the same position in asset.columns and in each rule's aligned conditions.
     */
    private var columns: List<String> = emptyList()
    /**
     * Guards the load so that later initCanvas calls keep the edited model instead of re-reading
     * storage.
     */
    private var loaded = false
    /**
     * Index of the first rule shown, kept within 0..rules.size - visibleRows().
     */
    private var rowScroll = 0
    private var dirty = false
    /**
     * Set once a close has been refused for unsaved changes; markDirty clears it, so any later
     * edit brings the warning back.
     */
    private var confirmClose = false
    private var status = ""
    private var statusOk = true

    override fun initCanvas() {
        if (!loaded) {
            loaded = true
            // A failed read is logged and shown in the status line, and the screen falls back to
            // an empty table with this id so it still opens.
            asset = storage.readCurrent(tableId).getOrElse { error ->
                DbeNpc.LOGGER.error("Combat reaction table loading failed: {}", tableId, error)
                status = combatUiText("editor.status.load_failed", error.message ?: combatUiText("value.unknown_error"))
                statusOk = false
                null
            } ?: CombatReactionTableAsset(id = tableId)
            // Blank and repeated field names are dropped, and a table with no usable column starts
            // with a single damage_type column.
            columns = asset.columns.map { it.field }.filter { it.isNotBlank() }.distinct()
                .ifEmpty { listOf(DEFAULT_FIELD) }
        }
        buildControls()
    }

    override fun renderCanvas(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        graphics.fill(0, 0, width, height, 0xFF15191F.toInt())
        graphics.fill(6, 28, width - 6, height - 34, 0xFF1B2028.toInt())
        graphics.drawCenteredString(font, title, width / 2, 10, 0xFFFFFF)
        graphics.drawString(font, combatUiText("editor.field.table_name"), 12, 39, 0xBBBBBB)
        val layout = gridLayout()
        // Header band behind the column inputs, which sit at y 94.
        graphics.fill(12, 92, width - 12, 116, 0xFF252B34.toInt())
        graphics.drawCenteredString(font, combatUiText("editor.header.row"), layout.indexX + 19, 100, 0xFFFFFF)
        graphics.drawCenteredString(font, combatUiText("editor.header.result"), layout.resultX + 90, 100, 0xFFFFFF)
        // Only stripes and 1-based row numbers are drawn here; the row widgets come from
        // buildRows, which uses the same scroll window and the same 28-pixel pitch from y 124.
        asset.rules.drop(rowScroll).take(visibleRows()).forEachIndexed { visible, _ ->
            val rowIndex = rowScroll + visible
            val y = 124 + visible * 28
            // Parity is counted over the whole table, so a row keeps its stripe while scrolling.
            if (rowIndex % 2 == 0) graphics.fill(12, y - 2, width - 12, y + 22, 0xFF20262E.toInt())
            graphics.drawCenteredString(font, (rowIndex + 1).toString(), layout.indexX + 19, y + 6, 0xDDDDDD)
        }
        if (asset.rules.isEmpty()) {
            graphics.drawString(
                font,
                combatUiText("editor.empty_rows"),
                layout.firstFieldX,
                130,
                0x999999
            )
        }
        // The status text is cut to fit between x 168, right of the buttons, and the right edge,
        // and is never narrower than 40 pixels.
        graphics.drawString(
            font, font.plainSubstrByWidth(status, (width - 180).coerceAtLeast(40)), 168, height - 25,
            if (statusOk) 0x77DD88 else 0xFF7777
        )
    }

    override fun mouseScrolledCanvas(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        // A positive scrollY (scrolling up) moves toward the first row; for example, 20 rules with
        // 16 visible clamp rowScroll to 0..4.
        val next = (rowScroll - scrollY.toInt()).coerceIn(0, (asset.rules.size - visibleRows()).coerceAtLeast(0))
        if (next != rowScroll) {
            rowScroll = next
            // Widgets capture row indices when they are built, so a scroll change must rebuild
            // them.
            rebuild()
        }
        // The event is consumed even when the list is already at either end.
        return true
    }

    override fun onClose() {
        // The first close attempt with unsaved changes only warns.
        if (dirty && !confirmClose) {
            confirmClose = true
            status = combatUiText("editor.status.unsaved_close")
            statusOk = false
            return
        }
        minecraft?.setScreen(parent)
    }

    /**
     * The game is paused while the editor is open.
     */
    override fun isPauseScreen(): Boolean = true

    private fun buildControls() {
        addRenderableWidget(
            Button.builder(Component.translatable("screen.dbe_npc.common.back")) { onClose() }
                .bounds(8, height - 29, 70, 20).build()
        )
        addRenderableWidget(
            Button.builder(Component.translatable("screen.dbe_npc.common.save")) { save() }
                .bounds(86, height - 29, 70, 20).build()
        )
        addRenderableWidget(
            input(52, 34, width - 64, asset.displayName, combatUiText("editor.field.table_name")) {
                asset = asset.copy(displayName = it)
            }
        )
        buildColumnHeaders()
        buildRows()
        val layout = gridLayout()
        // The column add button shares the header line with the column inputs, in the slot above
        // the row delete buttons.
        addRenderableWidget(
            Button.builder(Component.literal("＋")) { addColumn() }
                .bounds(layout.deleteX, 94, 48, 20).build()
        )
        // The row add button sits just below the last visible row.
        addRenderableWidget(
            Button.builder(Component.literal("＋")) { addRow() }
                .bounds(layout.indexX, addRowY(), 38, 20).build()
        )
    }

    private fun buildColumnHeaders() {
        val layout = gridLayout()
        columns.forEachIndexed { index, field ->
            val x = layout.fieldX(index)
            addRenderableWidget(
                input(x, 94, layout.fieldWidth - 18, fieldLabel(field), combatUiText("editor.field.fill_name")) {
                    updateColumnField(index, it)
                }
            )
            // The delete button is disabled while only one column is left, matching the guard in
            // deleteColumn.
            addRenderableWidget(
                Button.builder(Component.literal("×")) { deleteColumn(index) }
                    .bounds(x + layout.fieldWidth - 18, 94, 18, 20).build()
            ).apply { active = columns.size > 1 }
        }
    }

    private fun buildRows() {
        val layout = gridLayout()
        // Re-clamped in case the rule count or the visible row count changed since the last build.
        rowScroll = rowScroll.coerceIn(0, (asset.rules.size - visibleRows()).coerceAtLeast(0))
        asset.rules.drop(rowScroll).take(visibleRows()).forEachIndexed { visible, rule ->
            val rowIndex = rowScroll + visible
            val y = 124 + visible * 28
            // Conditions are looked up by field name, so each cell shows the value for its column
            // whatever order the rule stores them in.
            val conditions = alignedConditions(rule)
            columns.forEachIndexed { column, _ ->
                val condition = conditions[column]
                val x = layout.fieldX(column)
                addRenderableWidget(
                    input(x, y, layout.fieldWidth, condition.value, combatUiText("editor.field.fill_value")) {
                        // The row index is captured rather than the rule, so an edit applies to
                        // whichever rule sits at that index when the text changes.
                        updateCell(rowIndex, column, it)
                    }
                )
            }
            addRenderableWidget(
                input(layout.resultX, y, 180, rule.output.animationId, combatUiText("editor.field.fill_animation")) {
                    updateResult(rowIndex, it)
                }
            )
            addRenderableWidget(
                Button.builder(Component.translatable("screen.dbe_npc.common.delete")) { deleteRow(rowIndex) }
                    .bounds(layout.deleteX, y, 48, 20).build()
            )
        }
    }

    private fun addColumn() {
        // Only one unnamed column may exist at a time, because names must stay distinct and every
        // new column starts with the empty name.
        if (columns.any { it.isBlank() }) {
            showError(combatUiText("editor.error.blank_field"))
            return
        }
        val next = ""
        val oldColumns = columns
        columns = columns + next
        asset = asset.copy(
            columns = asset.columns + CombatReactionColumn(next, fieldValueType(next)),
            rules = asset.rules.map { rule ->
            rule.copy(conditions = alignedConditions(rule, oldColumns) + blankCondition(next))
            }
        )
        markDirty()
        rebuild()
    }

    private fun updateColumnField(index: Int, raw: String) {
        if (index !in columns.indices) return
        // A typed header label is turned back into its field key; for example, the translated text
        // of editor.field.damage becomes damage.
        val next = normalizeFieldName(raw)
        // A name already used by another column is ignored, and the model keeps the old name.
        if (columns.withIndex().any { it.index != index && it.value == next }) return
        val oldColumns = columns
        columns = columns.mapIndexed { current, field -> if (current == index) next else field }
        // There is no rebuild here, so the header input keeps focus while typing.
        asset = asset.copy(
            columns = columns.map { CombatReactionColumn(it, fieldValueType(it)) },
            rules = asset.rules.map { rule ->
            val values = alignedConditions(rule, oldColumns).toMutableList()
            values[index] = values[index].copy(
                field = next,
                valueType = fieldValueType(next),
                operator = CombatReactionOperator.EQUALS,
                secondValue = ""
            )
            rule.copy(conditions = values)
            }
        )
    }

    private fun deleteColumn(index: Int) {
        if (columns.size <= 1 || index !in columns.indices) return
        val oldColumns = columns
        columns = columns.filterIndexed { i, _ -> i != index }
        asset = asset.copy(
            columns = asset.columns.filterIndexed { i, _ -> i != index },
            rules = asset.rules.map { rule ->
            rule.copy(conditions = alignedConditions(rule, oldColumns).filterIndexed { i, _ -> i != index })
            }
        )
        markDirty()
        rebuild()
    }

    private fun addRow() {
        val used = asset.rules.map { it.id }.toSet()
        // Picks the lowest unused row_N id; with row_1 and row_3 taken, the new row gets row_2.
        val id = generateSequence(1) { it + 1 }
            .map { "row_$it" }
            .first { it !in used }
        val row = CombatReactionRule(
            id = id,
            displayName = combatUiText("editor.row.name", asset.rules.size + 1),
            conditions = columns.map { blankCondition(it) },
            output = CombatReactionOutput()
        )
        asset = asset.copy(rules = asset.rules + row)
        // Scrolls to the end so that the new row is visible.
        rowScroll = (asset.rules.size - visibleRows()).coerceAtLeast(0)
        markDirty()
        rebuild()
    }

    private fun deleteRow(index: Int) {
        if (index !in asset.rules.indices) return
        asset = asset.copy(rules = asset.rules.filterIndexed { i, _ -> i != index })
        // The scroll only moves back when the shorter list would leave empty space below;
        // otherwise the view stays where it is.
        rowScroll = rowScroll.coerceAtMost((asset.rules.size - visibleRows()).coerceAtLeast(0))
        markDirty()
        rebuild()
    }

    private fun updateCell(rowIndex: Int, columnIndex: Int, value: String) {
        updateRow(rowIndex) { rule ->
            val values = alignedConditions(rule).toMutableList()
            // Every edited cell becomes an EQUALS test, dropping any other operator and second
            // value the condition had.
            values[columnIndex] = values[columnIndex].copy(
                valueType = fieldValueType(columns[columnIndex]),
                operator = CombatReactionOperator.EQUALS,
                value = value,
                secondValue = ""
            )
            rule.copy(conditions = values)
        }
    }

    private fun updateResult(rowIndex: Int, animationId: String) {
        updateRow(rowIndex) { rule ->
            rule.copy(output = CombatReactionOutput(animationId))
        }
    }

    /**
     * Shared by cell and result edits. It does not rebuild, so the focused EditBox keeps focus,
     * and the input responder also calls markDirty afterwards.
     */
    private fun updateRow(index: Int, change: (CombatReactionRule) -> CombatReactionRule) {
        if (index !in asset.rules.indices) return
        asset = asset.copy(rules = asset.rules.mapIndexed { i, rule -> if (i == index) change(rule) else rule })
        markDirty()
    }

    /**
     * Returns one condition per requested column, in column order; a missing field becomes a blank
     * EQUALS condition, and conditions for other fields are left out. With columns [Type, damage]
     * and a rule holding only damage=5, the result is [Type="", damage=5].
     */
    private fun alignedConditions(
        rule: CombatReactionRule,
        requestedColumns: List<String> = columns
    ): List<CombatReactionCondition> = requestedColumns.map { column ->
        rule.conditions.firstOrNull { it.field == column } ?: blankCondition(column)
    }

    private fun blankCondition(field: String): CombatReactionCondition =
        CombatReactionCondition(field, fieldValueType(field), CombatReactionOperator.EQUALS, "")

    private fun save() {
        // Before validation, rules are renumbered by position, enabled and aligned, and the column
        // list is rebuilt from columns with their current types.
        val clean = asset.copy(
            columns = columns.map { CombatReactionColumn(it, fieldValueType(it)) },
            rules = asset.rules.mapIndexed { index, rule ->
                rule.copy(
                    displayName = combatUiText("editor.row.name", index + 1),
                    enabled = true,
                    conditions = alignedConditions(rule)
                )
            }
        )
        val validation = CombatReactionTableValidator.validate(clean)
        if (!validation.valid) {
            // Only the first validation error is shown, and nothing is written.
            showError(validation.errors.first())
            return
        }
        // On success, the saved copy becomes the model and the unsaved state is cleared; on
        // failure, the model stays dirty and the error is shown.
        storage.writeAndCommit(tableId, clean).onSuccess {
            asset = clean
            dirty = false
            confirmClose = false
            status = combatUiText("editor.status.saved")
            statusOk = true
        }.onFailure { error ->
            DbeNpc.LOGGER.error("Combat reaction table save failed: {}", tableId, error)
            showError(combatUiText("editor.status.save_failed", error.message ?: combatUiText("value.unknown_error")))
        }
    }

    private fun input(
        x: Int,
        y: Int,
        inputWidth: Int,
        value: String,
        hint: String,
        responder: (String) -> Unit
    ): EditBox = EditBox(font, x, y, inputWidth.coerceAtLeast(20), 20, Component.literal(hint)).apply {
        setMaxLength(160)
        // The initial value is set before the responder is attached, so filling the box neither
        // runs the responder nor marks the screen dirty.
        setValue(value)
        setHint(Component.literal(hint))
        setResponder {
            responder(it)
            // Every keystroke marks the screen dirty after the model has changed.
            markDirty()
        }
    }

    private fun markDirty() {
        dirty = true
        confirmClose = false
        status = combatUiText("editor.status.dirty")
        statusOk = true
    }

    private fun showError(message: String) {
        status = message
        statusOk = false
    }

    /**
     * Unknown fields show their raw name.
     */
    private fun fieldLabel(field: String): String = FIELD_OPTIONS
        .firstOrNull { it.key == field }
        ?.labelKey
        ?.let(::combatUiText)
        ?: field

    private fun normalizeFieldName(raw: String): String {
        val value = raw.trim()
        return FIELD_OPTIONS.firstOrNull { combatUiText(it.labelKey) == value }?.key ?: value
    }

    /**
     * These keys have fixed types; other fields keep the type stored on a matching asset column or
     * fall back to TEXT, so a newly named column gets TEXT unless its name is one of the fixed
     * ones.
     */
    private fun fieldValueType(field: String): CombatReactionValueType = when (field) {
        "IsDead", "auto_damage", "ignore_hurt_invulnerability", "hit_once" -> CombatReactionValueType.BOOLEAN
        "max_targets", "damage" -> CombatReactionValueType.NUMBER
        else -> asset.columns.firstOrNull { it.field == field }?.valueType ?: CombatReactionValueType.TEXT
    }

    /**
     * Rows fit between y 124 and 68 pixels above the bottom, at 28 pixels each; a height of 640
     * gives (640 - 192) / 28 = 16 rows, and there is never less than one.
     */
    private fun visibleRows(): Int = ((height - 124 - 68) / 28).coerceAtLeast(1)

    private fun addRowY(): Int = 124 + minOf(asset.rules.size, visibleRows()) * 28

    /**
     * Field columns share the space between the row-number column and the result and delete
     * columns. With width 940 and three columns, firstFieldX is 55, resultX is 695 and available
     * is 635, so fieldWidth is (635 - 10) / 3 = 208 and the columns start at 55, 268 and 481.
     */
    private fun gridLayout(): GridLayout {
        val indexX = 12
        val firstFieldX = indexX + INDEX_WIDTH + GAP
        val deleteX = width - 12 - DELETE_WIDTH
        val resultX = deleteX - GAP - RESULT_WIDTH
        // Each column gets at least 24 pixels, even if the grid then runs into the result column.
        val available = (resultX - GAP - firstFieldX).coerceAtLeast(columns.size * 24)
        val fieldWidth =
            ((available - GAP * (columns.size - 1).coerceAtLeast(0)) / columns.size.coerceAtLeast(1)).coerceAtLeast(24)
        return GridLayout(indexX, firstFieldX, fieldWidth, resultX, deleteX)
    }

    private fun rebuild() = rebuildCanvas()

    private data class GridLayout(
        val indexX: Int,
        val firstFieldX: Int,
        val fieldWidth: Int,
        val resultX: Int,
        val deleteX: Int
    ) {
        fun fieldX(index: Int): Int = firstFieldX + index * (fieldWidth + GAP)
    }

    companion object {
        /**
         * The column used when a loaded table has no usable field names.
         */
        private const val DEFAULT_FIELD = "damage_type"
        private const val HEADER_Y = 94
        private const val FIRST_ROW_Y = 124
        private const val ROW_HEIGHT = 28
        private const val CONTROL_HEIGHT = 20
        private const val INDEX_WIDTH = 38
        private const val RESULT_WIDTH = 180
        private const val DELETE_WIDTH = 48
        private const val HEADER_DELETE_WIDTH = 18
        private const val GAP = 5
        /**
         * fieldLabel and normalizeFieldName translate between field keys and header labels in both
         * directions through this list.
         */
        private val FIELD_OPTIONS = listOf(
            FieldOption("Type", "editor.field.hit_type"),
            FieldOption("Strength", "editor.field.hit_strength"),
            FieldOption("AttackHand", "editor.field.attack_hand"),
            FieldOption("IsDead", "editor.field.is_dead"),
            FieldOption("damage_type", "editor.field.damage_type"),
            FieldOption("damage", "editor.field.damage"),
            FieldOption("window_id", "editor.field.window_id"),
            FieldOption("attack_type", "editor.field.attack_type"),
            FieldOption("auto_damage", "editor.field.auto_damage"),
            FieldOption("ignore_hurt_invulnerability", "editor.field.ignore_hurt_invulnerability"),
            FieldOption("max_targets", "editor.field.max_targets"),
            FieldOption("hit_once", "editor.field.hit_once")
        )
    }
}
