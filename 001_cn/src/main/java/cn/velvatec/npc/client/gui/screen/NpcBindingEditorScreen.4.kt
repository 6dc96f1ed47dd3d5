package cn.velvatec.npc.client.gui.screen

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.network.editor.state_tree.C2SCopyStateTreeDocumentPayload
import cn.velvatec.npc.network.editor.state_tree.C2SCopyStateTreePackagePayload
import cn.velvatec.npc.network.editor.state_tree.C2SCreateStateTreeDocumentPayload
import cn.velvatec.npc.network.editor.state_tree.C2SDeleteStateTreeDocumentPayload
import dev.lambdaurora.spruceui.screen.SpruceScreen
import net.minecraft.network.chat.Component
import net.neoforged.neoforge.network.PacketDistributor

class NpcBindingEditorScreen(
    private val parent: NpcBasicEditorScreen,
    currentBindings: List<String>,
    stateTrees: List<String>,
    stateTreeDisplayNames: Map<String, String>,
    stateTreePackageIds: Map<String, String>,
    stateTreePackageDisplayNames: Map<String, String>,
    stateTreePackageEntryTrees: Map<String, String>,
    defaultStateTrees: Set<String>,
    defaultStateTreePackages: Set<String>
) : SpruceScreen(
    Component.translatable(DbeNpc.MODID + ".editor.npc.binding.title")
) {
    /**
     * The constructor lists are copied, so edits made here change only this screen's state until
     * they are pushed to parent or the server.
     */
    private val currentStateTreeBindings = currentBindings.toMutableList()
    private val availableStateTrees = stateTrees.toMutableList()
    private val stateTreeDisplayNames = stateTreeDisplayNames.toMutableMap()
    private val stateTreePackageIds = stateTreePackageIds.toMutableMap()
    private val stateTreePackageDisplayNames = stateTreePackageDisplayNames.toMutableMap()
    private val stateTreePackageEntryTrees = stateTreePackageEntryTrees.toMutableMap()
    private val defaultStateTrees = defaultStateTrees.toMutableSet()
    private val defaultStateTreePackages = defaultStateTreePackages.toMutableSet()
    private var viewMode = ViewMode.PACKAGE_LIST
    /**
     * Blank package ids are skipped, so the first real package is selected at start.
     */
    private var selectedPackageId: String? = this.stateTreePackageIds.values.firstOrNull { it.isNotBlank() }
    private var selectedTreeId: String? = this.availableStateTrees.firstOrNull { it.isNotBlank() }
    private var editorTreeId = selectedTreeId ?: ""
    private var packageNameDraft = selectedPackageId?.let { packageDisplayName(it) }.orEmpty()

    private enum class ViewMode {
        PACKAGE_LIST,
        TREE_LIST
    }

    private fun copySelectedPackage() {
        val sourcePackageId = selectedPackageId ?: return
        // A blank package id marks trees outside any package, which cannot be copied as a package.
        if (sourcePackageId.isBlank()) {
            showStatus(bindingText("error.copy_legacy_tree"))
            return
        }
        val targetPackageId = nextCopiedPackageId(sourcePackageId)
        DbeNpc.LOGGER.info(
            "state_tree.operation_trace client.send operation={} sourcePackage={} targetPackage={}",
            "copy_package",
            sourcePackageId,
            targetPackageId
        )
        // This only sends the request; the local maps change when the confirmed result arrives,
        // not here.
        PacketDistributor.sendToServer(C2SCopyStateTreePackagePayload(sourcePackageId, targetPackageId))
        showStatus(bindingText("status.copying_package", packageDisplayName(sourcePackageId)))
    }

    private fun createStateTreeInSelectedPackage() {
        val id = nextStateTreeId()
        DbeNpc.LOGGER.info(
            "state_tree.operation_trace client.send operation={} tree={}",
            "create",
            id
        )
        PacketDistributor.sendToServer(C2SCreateStateTreeDocumentPayload(id))
        showStatus(bindingText("status.creating_tree"))
    }

    private fun deleteSelectedStateTree() {
        // Only a tree still in the available list is deleted, so a stale selection after a removal
        // sends no request.
        val id = selectedTreeId?.takeIf { it in availableStateTrees } ?: return
        DbeNpc.LOGGER.info(
            "state_tree.operation_trace client.send operation={} tree={}",
            "delete",
            id
        )
        PacketDistributor.sendToServer(C2SDeleteStateTreeDocumentPayload(id))
        showStatus(bindingText("status.deleting_tree", stateTreeDisplayName(id)))
    }

    private fun copySelectedStateTree() {
        val sourceId = selectedTreeId?.takeIf { it in availableStateTrees } ?: return
        val targetId = nextCopiedStateTreeId(sourceId)
        DbeNpc.LOGGER.info(
            "state_tree.operation_trace client.send operation={} source={} target={}",
            "copy",
            sourceId,
            targetId
        )
        PacketDistributor.sendToServer(C2SCopyStateTreeDocumentPayload(sourceId, targetId))
        showStatus(bindingText("status.copying_tree", stateTreeDisplayName(sourceId)))
    }

    private fun registerPackageResult(
        packageId: String,
        packageDisplayName: String,
        entryTreeId: String,
        treeIds: List<String>,
        treeDisplayNames: Map<String, String>,
        enterTreeView: Boolean
    ) {
        val cleanPackageId = packageId.trim()
        // A blank package id is ignored, so no entry is created under an empty key.
        if (cleanPackageId.isBlank()) return
        val cleanDisplayName = packageDisplayName.trim().ifBlank { packageDisplayNameFallback(cleanPackageId) }
        val entryLocalId = localTreeId(entryTreeId)
        stateTreePackageDisplayNames[cleanPackageId] = cleanDisplayName
        stateTreePackageEntryTrees[cleanPackageId] = entryLocalId
        // Trees are trimmed and deduplicated, so a repeated id in the result is registered once.
        treeIds.asSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .forEach { treeId ->
                registerAvailableStateTree(
                    treeId = treeId,
                    displayName = treeDisplayNames[treeId].orEmpty(),
                    selectTree = false,
                    packageId = cleanPackageId,
                    packageDisplayName = cleanDisplayName,
                    packageEntryTree = entryLocalId
                )
            }
        selectedPackageId = cleanPackageId
        // An explicit entry tree wins; otherwise the package's known entry tree is selected.
        selectedTreeId = entryTreeId.takeIf { it.isNotBlank() } ?: this.packageEntryTreeId(cleanPackageId)
        editorTreeId = selectedTreeId ?: ""
        packageNameDraft = cleanDisplayName
        // The caller decides whether the result opens the tree list or stays on the package list,
        // and scrolling follows the chosen view.
        viewMode = if (enterTreeView) ViewMode.TREE_LIST else ViewMode.PACKAGE_LIST
        if (viewMode == ViewMode.PACKAGE_LIST) {
            scrollSelectedPackageIntoView(cleanPackageId)
        } else {
            selectedTreeId?.let(::scrollSelectedTreeIntoView)
        }
        buildWidgets()
    }

    private fun renameConfirmedPackage(
        oldPackageId: String,
        newPackageId: String,
        displayName: String,
        renamedTreeIds: List<String>,
        renamedTreeDisplayNames: Map<String, String>
    ) {
        val oldId = oldPackageId.trim()
        // A blank new id means a display-name-only rename, so the package keeps its old id and the
        // tree moves are skipped.
        val newId = newPackageId.trim().ifBlank { oldId }
        if (oldId.isBlank() || newId.isBlank()) return
        val cleanDisplayName = displayName.trim().ifBlank { packageDisplayNameFallback(newId) }
        val previousEntryTree = packageEntryTreeForPackage(oldId)
        var bindingChanged = false
        if (oldId != newId) {
            val oldTreesByLocalId = treesInPackage(oldId).associateBy { localTreeId(it) }
            renamedTreeIds.asSequence()
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
                .forEach { newTreeId ->
                    val localId = localTreeId(newTreeId)
                    // When the old package has no tree with this local id, the old id is rebuilt
                    // from the old package id, so a renamed tree still replaces its predecessor
                    // instead of being added beside it.
                    val oldTreeId = oldTreesByLocalId[localId] ?: packagedTreeId(oldId, localId)
                    val display = renamedTreeDisplayNames[newTreeId]?.trim()?.takeIf { it.isNotBlank() }
                        ?: stateTreeDisplayNames[oldTreeId].orEmpty()
                    // Bindings are not rewritten per tree here; one autoSaveBindings call after
                    // the loop covers every renamed tree.
                    replaceAvailableStateTree(
                        oldTreeId = oldTreeId,
                        newTreeId = newTreeId,
                        displayName = display,
                        packageId = newId,
                        packageDisplayName = cleanDisplayName,
                        packageEntryTree = previousEntryTree,
                        syncBindings = false
                    )
                    // A binding on either the old or the new id counts as changed, because the
                    // bound list must now point at the renamed id before it is saved.
                    if (oldTreeId in currentStateTreeBindings || newTreeId in currentStateTreeBindings) bindingChanged = true
                }
            // The old package is cleaned up only after all its trees have been moved, so its entry
            // tree and display name stay readable during the loop.
            cleanupPackageIfEmpty(oldId)
            parent.removeStateTreePackage(oldId)
        }
        stateTreePackageDisplayNames[newId] = cleanDisplayName
        stateTreePackageEntryTrees[newId] = previousEntryTree
        packageNameDraft = cleanDisplayName
        treesInPackage(newId).forEach { treeId ->
            parent.registerAvailableStateTree(
                treeId,
                stateTreeDisplayNames[treeId].orEmpty(),
                false,
                newId,
                cleanDisplayName,
                packageEntryTreeForPackage(newId)
            )
        }
        selectedPackageId = newId
        selectedTreeId = packageEntryTreeId(newId) ?: treesInPackage(newId).firstOrNull()
        editorTreeId = selectedTreeId ?: ""
        viewMode = ViewMode.PACKAGE_LIST
        scrollSelectedPackageIntoView(newId)
        if (bindingChanged) autoSaveBindings()
        buildWidgets()
    }

    private fun removeConfirmedStateTree(treeId: String) {
        val id = treeId.trim()
        if (id.isBlank()) return
        val packageId = packageIdForTree(id)
        // The id is removed from the bindings first, and autoSaveBindings below persists the
        // shorter list.
        currentStateTreeBindings.remove(id)
        availableStateTrees.remove(id)
        stateTreeDisplayNames.remove(id)
        stateTreePackageIds.remove(id)
        defaultStateTrees.remove(id)
        // Defaults are re-validated before the empty-package cleanup so that the deleted tree no
        // longer keeps the package marked as default.
        updatePackageDefaultMarkers(packageId)
        cleanupPackageIfEmpty(packageId)
        parent.removeAvailableStateTree(id)
        if (selectedTreeId == id) {
            // The package's entry tree is preferred as the new selection, then its first remaining
            // tree; both are null once the package is empty.
            selectedTreeId = packageEntryTreeId(packageId) ?: treesInPackage(packageId).firstOrNull()
        }
        // Once the package has no trees left, the view falls back to the package list and selects
        // the first package, so the tree list never shows an empty package.
        if (treesInPackage(packageId).isEmpty()) {
            viewMode = ViewMode.PACKAGE_LIST
            selectedPackageId = allPackageIds().firstOrNull()
            selectedTreeId = selectedPackageId?.let(::packageEntryTreeId)
            packageNameDraft = selectedPackageId?.let(::packageDisplayName).orEmpty()
        }
        editorTreeId = selectedTreeId ?: ""
        if (viewMode == ViewMode.PACKAGE_LIST) selectedPackageId?.let(::scrollSelectedPackageIntoView)
        autoSaveBindings()
        buildWidgets()
    }

    private fun updatePackageDefaultMarkers(
        packageId: String,
        packageDefaultTreeIds: List<String>? = null
    ) {
        val cleanPackageId = packageId.trim()
        if (cleanPackageId.isBlank()) return
        // Without an explicit list, the package's current defaults are re-validated
        val validDefaultTrees = (packageDefaultTreeIds ?: defaultStateTrees.filter { packageIdForTree(it) == cleanPackageId })
            .asSequence()
            .map { it.trim() }
            .filter { it in availableStateTrees && packageIdForTree(it) == cleanPackageId }
            .distinct()
            .toList()
        // Every default of this package is dropped before the validated list is added, so a tree
        // that is no longer a default loses its marker while other packages' defaults stay.
        defaultStateTrees.removeIf { packageIdForTree(it) == cleanPackageId }
        defaultStateTrees.addAll(validDefaultTrees)
        // The package counts as a default package only while at least one of its trees is a valid
        // default; an empty list clears the package marker.
        if (validDefaultTrees.isEmpty()) defaultStateTreePackages.remove(cleanPackageId) else defaultStateTreePackages.add(cleanPackageId)
        parent.updateDefaultStateTreePackage(cleanPackageId, validDefaultTrees)
    }
}
