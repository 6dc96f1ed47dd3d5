package cn.velvatec.npc.client.gui.screen

import dev.lambdaurora.spruceui.screen.SpruceScreen
import net.minecraft.network.chat.Component

class NpcBindingEditorScreen(
    private val npcName: String,
    bindings: List<String>,
    stateTrees: List<String>,
    stateTreeDisplayNames: Map<String, String>,
    stateTreePackageIds: Map<String, String>,
    stateTreePackageDisplayNames: Map<String, String>,
    stateTreePackageEntryTrees: Map<String, String>,
    defaultStateTrees: List<String>,
    defaultStateTreePackages: List<String>,
    private val parent: NpcBasicEditorScreen
) : SpruceScreen(Component.literal("NPC 状态树绑定")) {

    private val currentStateTreeBindings = bindings.toMutableList()
    private val availableStateTrees = stateTrees.distinct().toMutableList()
    private val stateTreeDisplayNames = stateTreeDisplayNames.toMutableMap()
    private val stateTreePackageIds = stateTreePackageIds.toMutableMap()
    private val stateTreePackageDisplayNames = stateTreePackageDisplayNames.toMutableMap()
    private val stateTreePackageEntryTrees = stateTreePackageEntryTrees.toMutableMap()
    private val defaultStateTrees = defaultStateTrees.toMutableSet()
    private val defaultStateTreePackages = defaultStateTreePackages.toMutableSet()
    private var viewMode = ViewMode.PACKAGE_LIST
    private var selectedPackageId: String? = allPackageIds().firstOrNull()
    private var selectedTreeId: String? = null
    private var enabledScroll = 0
    private var disabledScroll = 0
    private var editorTreeId = ""
    private var packageNameDraft = ""

    private enum class ViewMode {
        PACKAGE_LIST,
        TREE_LIST
    }

    private fun applyDefaultStateTreePackageSnapshot(
        packageId: String,
        defaultTreeIds: List<String>,
        selectedTreeIdAfterApply: String
    ) {
        val cleanPackageId = packageId.trim()
        if (cleanPackageId.isBlank()) return
        // Every default flag in this package is cleared before the snapshot is applied, so trees
        // missing from defaultTreeIds stop being defaults rather than keeping stale flags.
        availableStateTrees
            .filter { packageIdForTree(it) == cleanPackageId }
            .forEach(defaultStateTrees::remove)
        // Ids that are not in availableStateTrees are dropped, so the package only counts as
        // default when at least one of its trees still exists.
        val validDefaultTrees = defaultTreeIds
            .map(String::trim)
            .filter(availableStateTrees::contains)
            .distinct()
        defaultStateTrees += validDefaultTrees
        if (validDefaultTrees.isEmpty()) {
            defaultStateTreePackages.remove(cleanPackageId)
        } else {
            defaultStateTreePackages += cleanPackageId
        }
        // A blank or unknown tree id falls back to selecting just the package, and editorTreeId
        // keeps its old value.
        val selectedTree = selectedTreeIdAfterApply
            .trim()
            .takeIf(availableStateTrees::contains)
        if (selectedTree != null) {
            selectedTreeId = selectedTree
            selectedPackageId = cleanPackageId
            editorTreeId = selectedTree
            scrollSelectedTreeIntoView(selectedTree)
        } else {
            selectedPackageId = cleanPackageId
            scrollSelectedPackageIntoView(cleanPackageId)
        }
        // The parent receives the filtered list, not the raw ids, so both screens agree on which
        // trees are defaults.
        parent.updateDefaultStateTreePackage(cleanPackageId, validDefaultTrees)
        buildWidgets()
    }

    private fun removeConfirmedStateTreePackage(packageId: String) {
        val cleanPackageId = packageId.trim()
        if (cleanPackageId.isBlank()) return
        // This set is taken before anything is removed, because packageIdForTree may rely on
        // stateTreePackageIds, which is cleared below.
        val removedTrees = availableStateTrees
            .filter { packageIdForTree(it) == cleanPackageId }
            .toSet()
        currentStateTreeBindings.removeAll(removedTrees)
        availableStateTrees.removeAll(removedTrees)
        defaultStateTrees.removeAll(removedTrees)
        removedTrees.forEach { treeId ->
            stateTreeDisplayNames.remove(treeId)
            stateTreePackageIds.remove(treeId)
        }
        stateTreePackageDisplayNames.remove(cleanPackageId)
        stateTreePackageEntryTrees.remove(cleanPackageId)
        defaultStateTreePackages.remove(cleanPackageId)
        parent.removeStateTreePackage(cleanPackageId)
        viewMode = ViewMode.PACKAGE_LIST
        // After deletion the selection moves to the first remaining package, or to nothing when
        // the last package is gone; the draft and editor id then become empty strings.
        selectedPackageId = allPackageIds().firstOrNull()
        selectedTreeId = selectedPackageId?.let(::packageEntryTreeId)
        packageNameDraft = selectedPackageId?.let(::packageDisplayName).orEmpty()
        editorTreeId = selectedTreeId.orEmpty()
        selectedPackageId?.let(::scrollSelectedPackageIntoView)
        // Bindings to the deleted trees were dropped above, so they are saved right away instead
        // of waiting for an explicit save.
        autoSaveBindings()
        buildWidgets()
    }

    private fun successMessage(operation: String, createdTreeId: String, sourceTreeId: String): String =
        when (operation) {
            "create_package" -> bindingText("success.created_package", packageDisplayName(sourceTreeId))
            "copy_package" -> bindingText("success.copied_package", packageDisplayName(sourceTreeId))
            "delete_package" -> bindingText("success.deleted_package", packageDisplayName(sourceTreeId))
            "rename_package" -> bindingText("success.renamed_package", packageDisplayName(sourceTreeId))
            "create" -> bindingText("success.created_tree", stateTreeDisplayName(createdTreeId))
            "copy" -> bindingText("success.copied_tree", stateTreeDisplayName(createdTreeId))
            "delete" -> bindingText("success.deleted_tree", stateTreeDisplayName(createdTreeId))
            "set_default" -> bindingText("success.set_default", stateTreeDisplayName(createdTreeId))
            "clear_default" -> bindingText("success.cleared_default", stateTreeDisplayName(createdTreeId))
            else -> sourceTreeId.ifBlank { createdTreeId }
        }

    private fun enabledPackageRows(): List<StateTreeListRow> = allPackageIds()
        .filter(::packageHasEnabledTree)
        .map(StateTreeListRow::Package)

    private fun disabledPackageRows(): List<StateTreeListRow> = allPackageIds()
        .filterNot(::packageHasEnabledTree)
        .map(StateTreeListRow::Package)

    /**
     * A package is listed as enabled as soon as any one of its trees is bound.
     */
    private fun packageHasEnabledTree(packageId: String) = treesInPackage(packageId).any { it in currentStateTreeBindings }

    private fun treeRows(): List<StateTreeListRow> = selectedPackageId
        ?.let(::treesInPackage)
        .orEmpty()
        .map(StateTreeListRow::Tree)

    private fun enabledStateTrees() = selectedPackageTrees().filter { it in currentStateTreeBindings }

    private fun disabledStateTrees() = selectedPackageTrees().filterNot { it in currentStateTreeBindings }

    private fun selectedPackageTrees() = selectedPackageId
        ?.let(::treesInPackage)
        .orEmpty()

    // The package's entry tree comes first, the rest follow by display name.
    private fun treesInPackage(packageId: String) = availableStateTrees
        .filter { packageIdForTree(it) == packageId }
        .distinct()
        .sortedWith(compareBy<String> { it != packageEntryTreeId(packageId) }.thenBy { stateTreeDisplayName(it) })

    private fun replaceStateTreeId(
        list: MutableList<String>,
        oldId: String,
        newId: String
    ): Boolean {
        val index = list.indexOf(oldId)
        if (index < 0) return false
        // Removing first and re-inserting at the same index keeps the slot; if newId was already
        // present the entry is simply dropped, so the list never holds a duplicate.
        list.removeAt(index)
        if (newId !in list) {
            // After a removal the index can equal the new size, for example the last of three
            // entries, so clamping turns the insert into an append.
            list.add(index.coerceAtMost(list.size), newId)
        }
        return true
    }

    private fun <T> visibleRows(rows: List<T>, slots: Int, scrollOffset: Int): List<T> {
        if (rows.size <= slots) return rows
        // For example, 10 rows in 4 slots give an offset range of 0 to 6, so a stale offset after
        // rows are removed still shows a full page.
        val maxOffset = (rows.size - slots).coerceAtLeast(0)
        return rows.drop(scrollOffset.coerceIn(0, maxOffset)).take(slots)
    }

    private fun scrolledOffset(rowCount: Int, slots: Int, currentOffset: Int, scrollY: Double): Int {
        if (rowCount <= slots) return 0
        // A negative scrollY, which is scrolling down, moves one row forward; any other value,
        // zero included, moves one row back.
        val delta = if (scrollY < 0.0) 1 else -1
        val maxOffset = rowCount - slots
        return (currentOffset + delta).coerceIn(0, maxOffset)
    }

    private fun scrollToPackage(rows: List<StateTreeListRow>, packageId: String, slots: Int): Int {
        val index = rows.indexOfFirst { it is StateTreeListRow.Package && it.packageId == packageId }
        if (index < 0) return 0
        // The target row becomes the top row unless it sits on the last page; with 10 rows, 4
        // slots and index 8 the offset is 6.
        return index.coerceIn(0, (rows.size - slots).coerceAtLeast(0))
    }

    /**
     * The scroll position is adjusted only for the list that holds the package, which depends on
     * whether it has a bound tree.
     */
    private fun scrollSelectedPackageIntoView(packageId: String) {
        val currentLayout = layout()
        if (packageHasEnabledTree(packageId)) {
            enabledScroll = scrollToPackage(enabledPackageRows(), packageId, currentLayout.enabledSlots)
        } else {
            disabledScroll = scrollToPackage(disabledPackageRows(), packageId, currentLayout.disabledSlots)
        }
    }
}
