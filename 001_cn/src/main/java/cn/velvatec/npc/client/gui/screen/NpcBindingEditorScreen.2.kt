package cn.velvatec.npc.client.gui.screen

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.network.editor.state_tree.C2SSetDefaultStateTreePayload
import dev.lambdaurora.spruceui.screen.SpruceScreen
import net.minecraft.client.gui.components.EditBox
import net.minecraft.network.chat.Component
import net.neoforged.neoforge.network.PacketDistributor

class NpcBindingEditorScreen(
    private val parent: NpcBasicEditorScreen,
    npcName: String,
    currentTreeIds: List<String>,
    availableTrees: List<String>,
    availableStateTreeNames: Map<String, String> = emptyMap(),
    defaultTreeId: String = "",
    initialTreeId: String = "",
) : SpruceScreen(Component.literal(npcName)) {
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

    private val currentStateTreeBindings: MutableList<String> = currentTreeIds.toMutableList()
    private val availableStateTrees: MutableList<String> = availableTrees.toMutableList()
    private val stateTreeDisplayNames: MutableMap<String, String> = availableStateTreeNames.toMutableMap()
    private var viewMode = ViewMode.PACKAGE_LIST
    private var selectedPackageId: String? = null
    private var selectedTreeId: String? = null
    private var enabledScroll = 0
    private var disabledScroll = 0
    private var editorTreeId: String = initialTreeId
    private var packageNameDraft: String = ""
    private var packageNameField: EditBox? = null
    private var lastClickedRow: StateTreeListRow? = null
    private var lastClickMillis = 0L

    private fun rowAt(mouseX: Double, mouseY: Double): StateTreeListRow? {
        val layout = layout()
        if (mouseX < layout.panelX || mouseX > layout.panelX + layout.panelWidth) return null
        if (viewMode == ViewMode.PACKAGE_LIST) {
            if (mouseY >= layout.enabledListY && mouseY < layout.enabledListY + layout.enabledSlots * layout.rowHeight) {
                // Row index is the whole number of row heights below the list top, so the upper
                // bound check above keeps it below the slot count; getOrNull still returns null
                // when fewer rows are visible than slots.
                val index = ((mouseY - layout.enabledListY) / layout.rowHeight).toInt()
                return visibleRows(enabledPackageRows(), layout.enabledSlots, enabledScroll).getOrNull(index)
            }
            if (mouseY >= layout.disabledListY && mouseY < layout.disabledListY + layout.disabledSlots * layout.rowHeight) {
                val index = ((mouseY - layout.disabledListY) / layout.rowHeight).toInt()
                return visibleRows(disabledPackageRows(), layout.disabledSlots, disabledScroll).getOrNull(index)
            }
            return null
        }
        if (mouseY >= layout.enabledListY && mouseY < layout.enabledListY + layout.enabledSlots * layout.rowHeight) {
            val index = ((mouseY - layout.enabledListY) / layout.rowHeight).toInt()
            return visibleRows(enabledStateTrees(), layout.enabledSlots, enabledScroll).getOrNull(index)?.let(StateTreeListRow::Tree)
        }
        if (mouseY >= layout.disabledListY && mouseY < layout.disabledListY + layout.disabledSlots * layout.rowHeight) {
            val index = ((mouseY - layout.disabledListY) / layout.rowHeight).toInt()
            return visibleRows(disabledStateTrees(), layout.disabledSlots, disabledScroll).getOrNull(index)?.let(StateTreeListRow::Tree)
        }
        return null
    }

    /**
     * A second click counts only on an equal row within 300 ms of the click recorded by
     * rememberClick.
     */
    private fun isDoubleClick(row: StateTreeListRow): Boolean =
        row == lastClickedRow && System.currentTimeMillis() - lastClickMillis <= 300L

    private fun rememberClick(row: StateTreeListRow) {
        lastClickedRow = row
        lastClickMillis = System.currentTimeMillis()
    }

    private fun bindingActionAt(mouseX: Double, mouseY: Double): BindingAction? {
        val layout = layout()
        if (mouseX < layout.panelX || mouseX > layout.panelX + layout.panelWidth) return null
        // The action bar is 20 pixels tall; the top edge counts as inside and the bottom edge does
        // not.
        if (mouseY < layout.bindingActionY || mouseY >= layout.bindingActionY + 20) return null
        if (viewMode == ViewMode.TREE_LIST) {
            // The tree view splits the action bar into four equal segments.
            val segment = layout.panelWidth / 4.0
            // Integer division of the offset by a quarter of the panel width picks the segment;
            // coerceIn keeps the right edge, where mouseX equals panelX + panelWidth and the
            // quotient is 4, on CLEAR_DEFAULT.
            return when (((mouseX - layout.panelX) / segment).toInt().coerceIn(0, 3)) {
                0 -> BindingAction.ENABLE
                1 -> BindingAction.DISABLE
                2 -> BindingAction.SET_DEFAULT
                else -> BindingAction.CLEAR_DEFAULT
            }
        }
        // The package view has only two actions, so the bar is split at its midpoint: the left
        // half enables and the right half disables.
        return if (mouseX < layout.panelX + layout.panelWidth / 2) BindingAction.ENABLE else BindingAction.DISABLE
    }

    private fun selectRow(row: StateTreeListRow) {
        when (row) {
            is StateTreeListRow.Package -> {
                selectedPackageId = row.packageId
                // Selecting a package also selects its entry tree and copies the package name into
                // the rename field so the field matches the selection.
                selectedTreeId = packageEntryTreeId(row.packageId)
                editorTreeId = selectedTreeId.orEmpty()
                packageNameDraft = packageDisplayName(row.packageId)
                packageNameField?.value = packageNameDraft
            }

            is StateTreeListRow.Tree -> {
                selectedTreeId = row.id
                // Selecting a tree also moves the package selection to the tree's package.
                selectedPackageId = packageIdForTree(row.id)
                editorTreeId = row.id
            }
        }
    }

    private fun createButtonText(): Component =
        if (viewMode == ViewMode.PACKAGE_LIST) {
            Component.translatable("screen.dbe_npc.binding_editor.button.new_package")
        } else {
            Component.translatable("screen.dbe_npc.binding_editor.button.new_tree")
        }

    private fun deleteButtonText(): Component =
        if (viewMode == ViewMode.PACKAGE_LIST) {
            Component.translatable("screen.dbe_npc.binding_editor.button.delete_package")
        } else {
            Component.translatable("screen.dbe_npc.binding_editor.button.delete_tree")
        }

    private fun createSelectedScope() {
        if (viewMode == ViewMode.PACKAGE_LIST) createStateTreePackage() else createStateTreeInSelectedPackage()
    }

    private fun deleteSelectedScope() {
        if (viewMode == ViewMode.PACKAGE_LIST) deleteSelectedPackage() else deleteSelectedStateTree()
    }

    private fun openSelectedScope() {
        if (viewMode == ViewMode.PACKAGE_LIST) openSelectedPackage() else openStateTreeEditor()
    }

    private fun copySelectedScope() {
        if (viewMode == ViewMode.PACKAGE_LIST) copySelectedPackage() else copySelectedStateTree()
    }

    private fun openSelectedPackage() {
        // With no selection the first package is opened; with no packages at all nothing changes.
        val packageId = selectedPackageId ?: allPackageIds().firstOrNull() ?: return
        selectedPackageId = packageId
        // The package entry tree is preferred, falling back to the first tree in the package; the
        // editor id becomes empty when the package has no trees.
        selectedTreeId = packageEntryTreeId(packageId) ?: treesInPackage(packageId).firstOrNull()
        editorTreeId = selectedTreeId.orEmpty()
        viewMode = ViewMode.TREE_LIST
        // Both scroll offsets reset because the lists now hold trees of a different package.
        enabledScroll = 0
        disabledScroll = 0
        buildWidgets()
    }

    private fun returnToPackageList() {
        viewMode = ViewMode.PACKAGE_LIST
        // The tree selection is cleared but the package stays selected and is scrolled into view.
        selectedTreeId = null
        packageNameDraft = selectedPackageId?.let(::packageDisplayName).orEmpty()
        selectedPackageId?.let(::scrollSelectedPackageIntoView)
        buildWidgets()
    }

    private fun enableSelectedBindingScope() {
        if (viewMode == ViewMode.PACKAGE_LIST) enableSelectedPackage() else enableSelectedStateTree()
    }

    private fun disableSelectedBindingScope() {
        if (viewMode == ViewMode.PACKAGE_LIST) disableSelectedPackage() else disableSelectedStateTree()
    }

    private fun enableSelectedPackage() {
        val packageId = selectedPackageId ?: return
        val trees = treesInPackage(packageId)
        if (trees.isEmpty()) return
        // Enabling a package binds at most one tree: an already bound tree in the package is kept,
        // otherwise the first tree is added. Nothing is saved when a tree was already bound.
        val targetTree = trees.firstOrNull { it in currentStateTreeBindings } ?: trees.first()
        selectedTreeId = targetTree
        editorTreeId = targetTree
        selectedPackageId = packageId
        if (targetTree !in currentStateTreeBindings) {
            currentStateTreeBindings += targetTree
            autoSaveBindings()
        }
        scrollSelectedPackageIntoView(packageId)
    }

    private fun disableSelectedPackage() {
        val packageId = selectedPackageId ?: return
        val packageTrees = treesInPackage(packageId)
        if (packageTrees.isEmpty()) return
        // Disabling removes every tree of the package from the bindings, and autosave runs only if
        // at least one was actually bound.
        val removed = currentStateTreeBindings.removeAll(packageTrees)
        selectedTreeId = packageTrees.firstOrNull()
        editorTreeId = selectedTreeId.orEmpty()
        selectedPackageId = packageId
        if (removed) autoSaveBindings()
        scrollSelectedPackageIntoView(packageId)
    }

    private fun enableSelectedStateTree() {
        // Only trees still listed as available can be enabled; a stale selection returns without
        // change.
        val treeId = selectedTreeId?.takeIf { it in availableStateTrees } ?: return
        if (treeId !in currentStateTreeBindings) {
            currentStateTreeBindings += treeId
        }
        selectedPackageId = packageIdForTree(treeId)
        editorTreeId = treeId
        // Scroll is recomputed after the binding changes so the tree stays visible in the list it
        // moved into.
        enabledScroll = scrollToTreeId(enabledStateTrees(), treeId, layout().enabledSlots)
        // Autosave runs even when the tree was already bound, unlike enableSelectedPackage.
        autoSaveBindings()
    }

    private fun disableSelectedStateTree() {
        // Only a currently bound tree can be disabled, so an unbound selection leaves bindings and
        // scroll untouched.
        val treeId = selectedTreeId?.takeIf { it in currentStateTreeBindings } ?: return
        currentStateTreeBindings.remove(treeId)
        selectedPackageId = packageIdForTree(treeId)
        editorTreeId = treeId
        disabledScroll = scrollToTreeId(disabledStateTrees(), treeId, layout().disabledSlots)
        autoSaveBindings()
    }

    private fun setSelectedStateTreeDefault(enabled: Boolean) {
        val treeId = selectedTreeId?.takeIf { it in availableStateTrees } ?: return
        DbeNpc.LOGGER.info(
            "state_tree.operation_trace client.send operation={} tree={} enabled={}",
            if (enabled) "set_default" else "clear_default",
            treeId,
            enabled,
        )
        // The default is changed on the server; local state is not updated here, and the status
        // only reports that the request was sent.
        PacketDistributor.sendToServer(C2SSetDefaultStateTreePayload(treeId, enabled))
        showStatus(
            if (enabled) {
                bindingText("status.setting_default", stateTreeDisplayName(treeId))
            } else {
                bindingText("status.clearing_default", stateTreeDisplayName(treeId))
            },
        )
    }

    fun registerAvailableStateTree(
        treeId: String,
        displayName: String = "",
        selectTree: Boolean = false,
        packageId: String = "",
        packageDisplayName: String = "",
        packageEntryTree: String = "",
    ) {
        // Ids are trimmed before use, so " a " and "a" register as the same tree; blank ids are
        // ignored.
        val cleanId = treeId.trim()
        if (cleanId.isBlank()) return
        if (cleanId !in availableStateTrees) {
            availableStateTrees += cleanId
        }
        // The package must be registered before packageIdForTree below so the parent receives the
        // resolved package id, name and entry tree.
        registerStateTreePackage(cleanId, packageId, packageDisplayName, packageEntryTree)
        val cleanDisplayName = displayName.trim()
        // A blank display name removes any earlier name rather than storing an empty one.
        if (cleanDisplayName.isBlank()) {
            stateTreeDisplayNames.remove(cleanId)
        } else {
            stateTreeDisplayNames[cleanId] = cleanDisplayName
        }
        val cleanPackageId = packageIdForTree(cleanId)
        parent.registerAvailableStateTree(
            cleanId,
            cleanDisplayName,
            selectTree,
            cleanPackageId,
            packageDisplayName(cleanPackageId),
            packageEntryTreeForPackage(cleanPackageId),
        )
        // A new tree is also selected when nothing is open in the editor yet, switching to the
        // tree view even if selectTree is false.
        if (selectTree || editorTreeId.isBlank()) {
            selectedPackageId = cleanPackageId
            selectedTreeId = cleanId
            editorTreeId = cleanId
            viewMode = ViewMode.TREE_LIST
            scrollSelectedTreeIntoView(cleanId)
            buildWidgets()
        }
    }

    fun animationGraphNavigationMetadata(): Map<String, String> = parent.animationGraphNavigationMetadata()
}
