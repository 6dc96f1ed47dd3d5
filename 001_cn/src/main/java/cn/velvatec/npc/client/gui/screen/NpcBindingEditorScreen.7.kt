package cn.velvatec.npc.client.gui.screen

import dev.lambdaurora.spruceui.screen.SpruceScreen
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW

class NpcBindingEditorScreen : SpruceScreen(Component.empty()) {
    private val defaultStateTrees: MutableSet<String> = mutableSetOf()
    private val defaultStateTreePackages: MutableSet<String> = mutableSetOf()
    private var viewMode: ViewMode = ViewMode.PACKAGE_LIST
    private var selectedPackageId: String? = null
    private var selectedTreeId: String? = null
    private var enabledScroll = 0
    private var disabledScroll = 0
    private var renameDialog: RenamePackageDialog? = null
    private var statusMessage: String? = null
    private var statusTicks = 0

    private fun renderLabels(guiGraphics: GuiGraphics) {
        val layout = layout()
        if (viewMode == ViewMode.PACKAGE_LIST) {
            guiGraphics.drawString(font, Component.translatable("screen.dbe_npc.binding_editor.enabled_state_tree_packages"), layout.panelX, layout.enabledTitleY, 0xFFE8EAED.toInt())
            guiGraphics.drawString(font, Component.translatable("screen.dbe_npc.binding_editor.disabled_state_tree_packages"), layout.panelX, layout.disabledTitleY, 0xFFE8EAED.toInt())
            return
        }
        // Without a selected package, the header shows the display text for an empty id. The 96
        // pixels taken from the width allow for the 90 pixel indent.
        guiGraphics.drawString(font, fitText(bindingText("list.package", packageDisplayText(selectedPackageId.orEmpty())), layout.panelWidth - 96), layout.panelX + 90, 42, 0xFFE8EAED.toInt())
        guiGraphics.drawString(font, Component.translatable("screen.dbe_npc.binding_editor.enabled_state_trees"), layout.panelX, layout.enabledTitleY, 0xFFE8EAED.toInt())
        guiGraphics.drawString(font, Component.translatable("screen.dbe_npc.binding_editor.disabled_state_trees"), layout.panelX, layout.disabledTitleY, 0xFFE8EAED.toInt())
    }

    private fun renderList(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        if (viewMode == ViewMode.TREE_LIST) {
            renderTreeLists(guiGraphics, mouseX, mouseY)
            return
        }
        renderPackageLists(guiGraphics, mouseX, mouseY)
    }

    private fun renderPackageLists(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val layout = layout()
        // The action bar is drawn between the enabled and disabled boxes, which matches the
        // bindingActionY position in the layout.
        renderPackageListBox(guiGraphics, enabledPackageRows(), enabledScroll, layout.panelX, layout.enabledListY, layout.panelWidth, layout.enabledSlots, layout.rowHeight, mouseX, mouseY)
        renderBindingActions(guiGraphics, mouseX, mouseY)
        renderPackageListBox(guiGraphics, disabledPackageRows(), disabledScroll, layout.panelX, layout.disabledListY, layout.panelWidth, layout.disabledSlots, layout.rowHeight, mouseX, mouseY)
    }

    private fun renderPackageListBox(
        guiGraphics: GuiGraphics,
        rows: List<StateTreeListRow>,
        scrollOffset: Int,
        x: Int,
        y: Int,
        width: Int,
        slots: Int,
        rowHeight: Int,
        mouseX: Int,
        mouseY: Int,
    ) {
        val height = slots * rowHeight
        guiGraphics.fill(x, y, x + width, y + height, 0xCC101010.toInt())
        drawThinBorder(guiGraphics, x, y, width, height, 0xFF565656.toInt())
        val visibleRows = visibleRows(rows, slots, scrollOffset)
        // An empty list shows a placeholder and no position counter.
        if (visibleRows.isEmpty()) {
            guiGraphics.drawString(font, Component.translatable("screen.dbe_npc.binding_editor.empty_state_tree_list"), x + 6, y + 6, 0xFF9DA7B3.toInt())
            return
        }
        visibleRows.forEachIndexed { index, row ->
            val rowY = y + index * rowHeight
            // The right edge is inclusive but the bottom edge is exclusive, so the boundary
            // between two rows counts as hovered only for the lower row.
            val hovered = mouseX >= x && mouseX <= x + width && mouseY >= rowY && mouseY < rowY + rowHeight
            when (row) {
                is StateTreeListRow.Package -> renderPackageRow(guiGraphics, row.packageId, hovered, x, rowY, width, rowHeight)
                is StateTreeListRow.Tree -> renderTreeRow(guiGraphics, row.id, hovered, x, rowY, width, rowHeight)
            }
        }
        // Position counter shown only when the list overflows its slots
        if (rows.size > slots) {
            // Clamping keeps the counter inside 1..size even when the stored offset is stale or
            // past the end. Example: 12 rows, 5 slots and an offset of 20 clamp to 7, so the
            // counter reads "8-12/12".
            val first = scrollOffset.coerceIn(0, rows.size - slots) + 1
            // The last index is capped at the row count, so a short final page never reads beyond
            // the list.
            val last = (first + visibleRows.size - 1).coerceAtMost(rows.size)
            val counter = "$first-$last/${rows.size}"
            guiGraphics.drawString(font, counter, x + width - font.width(counter) - 6, y + height - 11, 0xFF9DA7B3.toInt())
        }
    }

    private fun renderTreeLists(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val layout = layout()
        renderTreeListBox(guiGraphics, enabledStateTrees(), enabledScroll, layout.panelX, layout.enabledListY, layout.panelWidth, layout.enabledSlots, layout.rowHeight, mouseX, mouseY)
        renderBindingActions(guiGraphics, mouseX, mouseY)
        renderTreeListBox(guiGraphics, disabledStateTrees(), disabledScroll, layout.panelX, layout.disabledListY, layout.panelWidth, layout.disabledSlots, layout.rowHeight, mouseX, mouseY)
    }

    private fun renderTreeListBox(
        guiGraphics: GuiGraphics,
        ids: List<String>,
        scrollOffset: Int,
        x: Int,
        y: Int,
        width: Int,
        slots: Int,
        rowHeight: Int,
        mouseX: Int,
        mouseY: Int,
    ) {
        val height = slots * rowHeight
        guiGraphics.fill(x, y, x + width, y + height, 0xCC101010.toInt())
        drawThinBorder(guiGraphics, x, y, width, height, 0xFF565656.toInt())
        val visibleRows = visibleRows(ids, slots, scrollOffset)
        if (visibleRows.isEmpty()) {
            guiGraphics.drawString(font, Component.translatable("screen.dbe_npc.binding_editor.empty_state_tree_list"), x + 6, y + 6, 0xFF9DA7B3.toInt())
            return
        }
        visibleRows.forEachIndexed { index, id ->
            val rowY = y + index * rowHeight
            val hovered = mouseX >= x && mouseX <= x + width && mouseY >= rowY && mouseY < rowY + rowHeight
            renderTreeRow(guiGraphics, id, hovered, x, rowY, width, rowHeight)
        }
        if (ids.size > slots) {
            val first = scrollOffset.coerceIn(0, ids.size - slots) + 1
            val last = (first + visibleRows.size - 1).coerceAtMost(ids.size)
            val counter = "$first-$last/${ids.size}"
            guiGraphics.drawString(font, counter, x + width - font.width(counter) - 6, y + height - 11, 0xFF9DA7B3.toInt())
        }
    }

    private fun renderPackageRow(guiGraphics: GuiGraphics, packageId: String, hovered: Boolean, x: Int, rowY: Int, width: Int, rowHeight: Int) {
        val selected = selectedPackageId == packageId
        // Zero means no highlight. Selection wins over hover, so a selected row stays the same
        // shade under the cursor.
        val fill = if (selected) 0xFF3A3A3A.toInt() else if (hovered) 0xFF282828.toInt() else 0
        if (fill != 0) {
            guiGraphics.fill(x + 1, rowY + 1, x + width - 1, rowY + rowHeight - 1, fill)
        }
        val defaultMarker = if (defaultStateTreePackages.contains(packageId)) bindingText("marker.default") else ""
        // The filled square marks the selected package and the hollow one an unselected package.
        // The default marker is appended after the name.
        val text = (if (selected) "■" else "□") + " " + packageDisplayText(packageId) + defaultMarker
        guiGraphics.drawString(font, fitText(text, width - 12), x + 6, rowY + 6, 0xFFE8EAED.toInt())
    }

    private fun renderTreeRow(guiGraphics: GuiGraphics, id: String, hovered: Boolean, x: Int, rowY: Int, width: Int, rowHeight: Int) {
        val selected = id == selectedTreeId
        val fill = if (selected) 0xFF3A3A3A.toInt() else if (hovered) 0xFF282828.toInt() else 0
        if (fill != 0) {
            guiGraphics.fill(x + 1, rowY + 1, x + width - 1, rowY + rowHeight - 1, fill)
        }
        val marker = if (selected) "■" else "□"
        val defaultMarker = if (defaultStateTrees.contains(id)) bindingText("marker.default") else ""
        val text = "$marker ${stateTreeDisplayName(id)}$defaultMarker"
        guiGraphics.drawString(font, fitText(text, width - 12), x + 6, rowY + 6, 0xFFE8EAED.toInt())
    }

    private fun renderBindingActions(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val layout = layout()
        val action = bindingActionAt(mouseX.toDouble(), mouseY.toDouble())
        // The bar is always 20 tall. The segment highlight and the dividers at +2..+18 assume that
        // height.
        guiGraphics.fill(layout.panelX, layout.bindingActionY, layout.panelX + layout.panelWidth, layout.bindingActionY + 20, 0x66101010)
        drawThinBorder(guiGraphics, layout.panelX, layout.bindingActionY, layout.panelWidth, 20, 0xFF565656.toInt())
        val segments = if (viewMode == ViewMode.PACKAGE_LIST) {
            listOf(
                BindingAction.ENABLE to Component.translatable("screen.dbe_npc.binding_editor.button.enable_package"),
                BindingAction.DISABLE to Component.translatable("screen.dbe_npc.binding_editor.button.disable_package"),
            )
        } else {
            listOf(
                BindingAction.ENABLE to Component.translatable("screen.dbe_npc.binding_editor.button.enable_tree"),
                BindingAction.DISABLE to Component.translatable("screen.dbe_npc.binding_editor.button.disable_tree"),
                BindingAction.SET_DEFAULT to Component.translatable("screen.dbe_npc.binding_editor.button.set_default_tree"),
                BindingAction.CLEAR_DEFAULT to Component.translatable("screen.dbe_npc.binding_editor.button.clear_default_tree"),
            )
        }
        // Integer division can leave a few pixels over. Example: a panel 301 wide with four
        // segments gives 75 each, and the last segment stretches to 76.
        val segmentWidth = layout.panelWidth / segments.size
        segments.forEachIndexed { index, (segmentAction, text) ->
            val startX = layout.panelX + segmentWidth * index
            // The last segment absorbs the remainder of the integer division
            val endX = if (index == segments.lastIndex) layout.panelX + layout.panelWidth else startX + segmentWidth
            if (action == segmentAction) {
                guiGraphics.fill(startX, layout.bindingActionY, endX, layout.bindingActionY + 20, 0xFF2C2C2C.toInt())
            }
            // A one-pixel divider is drawn at the start of every segment but the first, so there
            // is no divider on the outer edge.
            if (index > 0) {
                guiGraphics.fill(startX, layout.bindingActionY + 2, startX + 1, layout.bindingActionY + 18, 0xFF565656.toInt())
            }
            val label = fitText(text.string, endX - startX - 4)
            // The label is centred inside its own segment rather than the panel, so the widened
            // last segment centres on its true width.
            guiGraphics.drawString(font, label, startX + (endX - startX) / 2 - font.width(label) / 2, layout.bindingActionY + 6, 0xFFE8EAED.toInt())
        }
    }

    private fun renderHint(guiGraphics: GuiGraphics) {
        val layout = layout()
        val key = if (viewMode == ViewMode.PACKAGE_LIST) "screen.dbe_npc.binding_editor.list_hint_packages" else "screen.dbe_npc.binding_editor.list_hint_trees"
        guiGraphics.drawString(font, fitText(Component.translatable(key).string, layout.panelWidth), layout.panelX, layout.hintY, 0xFFB9C2CC.toInt())
    }

    private fun renderRenameDialog(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        val dialog = renameDialog ?: return
        // Field and button positions are recomputed every frame from the current screen size, so a
        // resize moves the dialog without rebuilding it.
        syncRenameDialogFields(dialog)
        val x = (width - 284) / 2
        val y = (height - 132) / 2
        guiGraphics.pose().pushPose()
        // Lift the dialog above the rest of the screen
        guiGraphics.pose().translate(0.0, 0.0, 400.0)
        // The full-screen dim covers the lists under the dialog.
        guiGraphics.fill(0, 0, width, height, 0xE6000000.toInt())
        guiGraphics.fill(x, y, x + 284, y + 132, 0xEE101010.toInt())
        drawThinBorder(guiGraphics, x, y, 284, 132, 0xFF565656.toInt())
        guiGraphics.drawCenteredString(font, Component.translatable("screen.dbe_npc.binding_editor.dialog.rename_package.title"), width / 2, y + 10, 0xFFE8EAED.toInt())
        guiGraphics.drawString(font, Component.translatable("screen.dbe_npc.binding_editor.option.package_name"), x + 18, y + 27, 0xFFE8EAED.toInt())
        dialog.displayNameField.render(guiGraphics, mouseX, mouseY, partialTick)
        guiGraphics.drawString(font, Component.translatable("screen.dbe_npc.binding_editor.option.package_id"), x + 18, y + 59, 0xFFE8EAED.toInt())
        dialog.packageIdField.render(guiGraphics, mouseX, mouseY, partialTick)
        dialog.confirmButton.render(guiGraphics, mouseX, mouseY, partialTick)
        dialog.cancelButton.render(guiGraphics, mouseX, mouseY, partialTick)
        guiGraphics.pose().popPose()
    }

    private fun handleRenameDialogClick(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val dialog = renameDialog ?: return false
        // While the dialog is open, any non-left click is consumed so it cannot reach the lists
        // behind it.
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            return true
        }
        // Positions are synced before hit testing, so a click after a resize is tested against the
        // same rectangles that were drawn.
        syncRenameDialogFields(dialog)
        if (dialog.confirmButton.mouseClicked(mouseX, mouseY, button) || dialog.cancelButton.mouseClicked(mouseX, mouseY, button)) {
            return true
        }
        if (dialog.displayNameField.isMouseOver(mouseX, mouseY)) {
            focusRenameDialogField(dialog, dialog.displayNameField)
            dialog.displayNameField.mouseClicked(mouseX, mouseY, button)
        } else if (dialog.packageIdField.isMouseOver(mouseX, mouseY)) {
            focusRenameDialogField(dialog, dialog.packageIdField)
            dialog.packageIdField.mouseClicked(mouseX, mouseY, button)
        } else {
            // A click on empty dialog space clears focus from both fields but still consumes the
            // event.
            focusRenameDialogField(dialog, null)
        }
        return true
    }

    /**
     * Every key returns true, so while the dialog is open no key reaches the underlying screen.
     */
    private fun handleRenameDialogKey(dialog: RenamePackageDialog, keyCode: Int, scanCode: Int, modifiers: Int): Boolean = when (keyCode) {
        GLFW.GLFW_KEY_ESCAPE -> {
            closeRenamePackageDialog()
            true
        }
        GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
            renameSelectedPackage(dialog)
            true
        }
        GLFW.GLFW_KEY_TAB -> {
            // Tab switches between the two fields. From the name field it goes to the id field,
            // and from the id field or from no focus it goes to the name field.
            val focusDisplay = !dialog.displayNameField.isFocused
            focusRenameDialogField(dialog, if (focusDisplay) dialog.displayNameField else dialog.packageIdField)
            true
        }
        else -> {
            // Keys go only to the focused field. With neither field focused, they are dropped.
            focusedRenameDialogField(dialog)?.keyPressed(keyCode, scanCode, modifiers)
            true
        }
    }

    private fun syncRenameDialogFields(dialog: RenamePackageDialog) {
        // These numbers must match the 284x132 box drawn in renderRenameDialog. Otherwise the
        // widgets drift out of the frame.
        val x = (width - 284) / 2
        val y = (height - 132) / 2
        dialog.displayNameField.setX(x + 18)
        dialog.displayNameField.setY(y + 38)
        dialog.displayNameField.setWidth(248)
        dialog.packageIdField.setX(x + 18)
        dialog.packageIdField.setY(y + 70)
        dialog.packageIdField.setWidth(248)
        // The buttons sit 130 and 66 pixels from the right edge, which leaves 64 pixels for each
        // button plus the gap between them.
        dialog.confirmButton.x = x + 284 - 130
        dialog.confirmButton.y = y + 100
        dialog.cancelButton.x = x + 284 - 66
        dialog.cancelButton.y = y + 100
    }

    private fun focusRenameDialogField(dialog: RenamePackageDialog, field: EditBox?) {
        // The two flags are set together so that at most one field is focused at a time. Passing
        // null clears both.
        dialog.displayNameField.isFocused = field === dialog.displayNameField
        dialog.packageIdField.isFocused = field === dialog.packageIdField
        // The screen's own focus is kept in step with the field flags. Without this, the screen
        // could keep routing input to a field that is no longer flagged.
        setFocused(field)
    }

    private fun focusedRenameDialogField(dialog: RenamePackageDialog): EditBox? = when {
        dialog.displayNameField.isFocused -> dialog.displayNameField
        dialog.packageIdField.isFocused -> dialog.packageIdField
        else -> null
    }

    private fun closeRenamePackageDialog() {
        // Focus is cleared before the dialog is dropped, so the screen does not keep a focused
        // field that has left the layout.
        renameDialog?.let { focusRenameDialogField(it, null) }
        renameDialog = null
    }

    private fun renderStatus(guiGraphics: GuiGraphics) {
        val message = statusMessage ?: return
        val layout = layout()
        guiGraphics.drawString(font, fitText(message, layout.panelWidth), layout.panelX, layout.statusY, 0xFF9DD6A8.toInt())
    }

    private fun bindingText(key: String, vararg args: Any?): String = Component.translatable("screen.dbe_npc.binding_editor.$key", *args).string

    private fun showStatus(message: String) {
        statusMessage = message
        // The message lasts for 80 ticks. At the game's usual 20 ticks per second that is four
        // seconds.
        statusTicks = 80
    }

    /**
     * The namespace is dropped only when a ':' exists, and then the last path segment is taken.
     * Example: "mod:trees/guard" becomes "guard". If this leaves a blank string, as with a
     * trailing '/', the full id is shown instead.
     */
    private fun shortStateTreeId(id: String): String = id.substringAfter(':', id).substringAfterLast('/').ifBlank { id }

    private enum class BindingAction {
        ENABLE,
        DISABLE,
        SET_DEFAULT,
        CLEAR_DEFAULT,
    }

    private enum class ViewMode {
        PACKAGE_LIST,
        TREE_LIST,
    }
}
