package cn.velvatec.npc.client.gui.screen

import dev.lambdaurora.spruceui.screen.SpruceScreen
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.network.chat.Component

class NpcBindingEditorScreen(
    private val parent: NpcBasicEditorScreen
) : SpruceScreen(Component.literal("绑定状态树")) {
    /**
     * Display names keyed by full state tree id; a missing or blank entry falls back to the
     * generic label.
     */
    private val stateTreeDisplayNames = mutableMapOf<String, String>()

    private fun stateTreeDisplayName(id: String): String {
        val shortId = shortStateTreeId(id)
        val displayName = stateTreeRawDisplayName(id)
        // When the display name already equals the short id it is shown once; otherwise it is
        // shown as "name(shortId)".
        return if (displayName == shortId) shortId else "$displayName($shortId)"
    }

    // Falls back to a generic label when no non-blank display name is known.
    private fun stateTreeRawDisplayName(id: String): String = stateTreeDisplayNames[id]?.takeIf { it.isNotBlank() } ?: "状态树"

    private fun packageDisplayText(packageId: String): String {
        val displayName = packageDisplayName(packageId)
        // A blank package id shows only the display name, so no empty "()" is appended.
        return if (packageId.isBlank() || displayName == packageId) displayName else "$displayName($packageId)"
    }

    // Shortens the text character by character until it fits, appending an ellipsis.
    private fun fitText(text: String, maxWidth: Int): String {
        if (font.width(text) <= maxWidth) return text
        var value = text
        // At least one character is always kept, so for a very narrow maxWidth the result can
        // still be wider than maxWidth.
        while (value.length > 1 && font.width("$value...") > maxWidth) {
            value = value.dropLast(1)
        }
        return "$value..."
    }

    /**
     * Draws four 1-pixel edges inside the given rectangle; the corner pixels are filled twice.
     */
    private fun drawThinBorder(guiGraphics: GuiGraphics, x: Int, y: Int, width: Int, height: Int, color: Int) {
        guiGraphics.fill(x, y, x + width, y + 1, color)
        guiGraphics.fill(x, y + height - 1, x + width, y + height, color)
        guiGraphics.fill(x, y, x + 1, y + height, color)
        guiGraphics.fill(x + width - 1, y, x + width, y + height, color)
    }

    /**
     * Closing goes back to the parent editor screen instead of leaving the GUI.
     */
    override fun onClose() {
        minecraft?.setScreen(parent)
    }

    override fun isPauseScreen(): Boolean = true

    private companion object

    private data class RenamePackageDialog(
        val packageId: String,
        val displayNameField: EditBox,
        val packageIdField: EditBox,
        val confirmButton: Button,
        val cancelButton: Button,
    )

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

    /**
     * One list holds both package rows and tree rows, so each row says which kind it is.
     */
    private sealed class StateTreeListRow {
        data class Package(val packageId: String) : StateTreeListRow()
        data class Tree(val id: String) : StateTreeListRow()
    }

    private data class BindingLayout(
        val panelX: Int,
        val panelWidth: Int,
        val rowHeight: Int,
        val packageNameY: Int,
        val titleY: Int,
        val listY: Int,
        val enabledTitleY: Int,
        val enabledListY: Int,
        val enabledSlots: Int,
        val disabledTitleY: Int,
        val disabledListY: Int,
        val disabledSlots: Int,
        val bindingActionY: Int,
        val actionButtonY: Int,
        val hintY: Int,
        val statusY: Int,
    )
}
