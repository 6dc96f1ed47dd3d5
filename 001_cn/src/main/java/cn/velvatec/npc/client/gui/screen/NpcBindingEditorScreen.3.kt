package cn.velvatec.npc.client.gui.screen

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.client.gui.BasicEditorTargetKind
import cn.velvatec.npc.network.editor.binding.C2SUpdateNpcStateTreeBindingsPayload
import cn.velvatec.npc.network.editor.player.C2SUpdatePlayerStateTreeBindingsPayload
import cn.velvatec.npc.network.editor.state_tree.C2SCreateStateTreePackagePayload
import cn.velvatec.npc.network.editor.state_tree.C2SDeleteStateTreePackagePayload
import cn.velvatec.npc.network.editor.state_tree.C2SOpenStateTreeEditorPayload
import cn.velvatec.npc.network.editor.state_tree.C2SRenameStateTreePackagePayload
import cn.velvatec.state_tree.pack.StateTreePackageManifest
import dev.lambdaurora.spruceui.screen.SpruceScreen
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.network.chat.Component
import net.neoforged.neoforge.network.PacketDistributor

/**
 * 行为绑定编辑器
 *
 * 管理 NPC 或玩家与状态树的绑定关系，以及状态树包的新建、改名和删除。
 */
class NpcBindingEditorScreen : SpruceScreen {

    private val entityId: Int
    private val targetKind: BasicEditorTargetKind
    private val parent: NpcBasicEditorScreen
    private val currentStateTreeBindings: MutableList<String>
    private val availableStateTrees: MutableList<String>
    private val stateTreeDisplayNames = mutableMapOf<String, String>()
    private val stateTreePackageIds = mutableMapOf<String, String>()
    private val defaultStateTrees = mutableSetOf<String>()
    private val defaultStateTreePackages = mutableSetOf<String>()

    /** 当前界面模式 */
    private var viewMode = ViewMode.PACKAGE_LIST

    /** 当前选中的包ID */
    private var selectedPackageId: String? = null

    private var selectedTreeId: String? = null

    private var editorTreeId = ""

    private var packageNameDraft = ""

    private var packageNameField: EditBox? = null

    /** 包改名弹窗 */
    private var renameDialog: RenamePackageDialog? = null

    fun replaceAvailableStateTree(
        oldTreeId: String,
        newTreeId: String,
        displayName: String = "",
        packageId: String = "",
        packageDisplayName: String = "",
        packageEntryTree: String = "",
        syncBindings: Boolean = true
    ) {
        // Ids are trimmed before comparing, so an old id of " a " counts as the same as a new id
        // of "a". A blank new id is ignored.
        val oldScriptId = oldTreeId.trim()
        val newScriptId = newTreeId.trim()
        if (newScriptId.isBlank()) {
            return
        }
        // A blank old id or an unchanged id is a plain registration, so none of the rename
        // bookkeeping below runs and bindings are not saved.
        if (oldScriptId.isBlank() || oldScriptId == newScriptId) {
            registerAvailableStateTree(
                scriptId = newScriptId,
                displayName = displayName,
                packageId = packageId,
                packageDisplayName = packageDisplayName,
                packageEntryTree = packageEntryTree
            )
            return
        }

        val availableChanged = replaceStateTreeId(availableStateTrees, oldScriptId, newScriptId)
        val bindingChanged = replaceStateTreeId(currentStateTreeBindings, oldScriptId, newScriptId)
        // A rename whose old id was never listed still makes the new id available, and an id
        // already present is not added twice.
        if (!availableChanged && !availableStateTrees.contains(newScriptId)) {
            availableStateTrees += newScriptId
        }

        val oldPackageId = packageIdForTree(oldScriptId)
        // Read the default flag and package before the old entries are removed, because the
        // removal below erases what these lookups need.
        val oldWasDefault = oldScriptId in defaultStateTrees
        stateTreeDisplayNames.remove(oldScriptId)
        stateTreePackageIds.remove(oldScriptId)
        defaultStateTrees.remove(oldScriptId)
        registerStateTreePackage(newScriptId, packageId, packageDisplayName, packageEntryTree)
        if (oldWasDefault) {
            defaultStateTrees += newScriptId
            packageIdForTree(newScriptId).takeIf { it.isNotBlank() }?.let { defaultStateTreePackages += it }
        }
        // Both the old and the new package refresh their default markers, since a tree may have
        // moved between packages. The old package is cleaned up only after its markers are
        // updated.
        updatePackageDefaultMarkers(oldPackageId)
        updatePackageDefaultMarkers(packageIdForTree(newScriptId))
        cleanupPackageIfEmpty(oldPackageId)
        val localizedPath = displayName.trim()
        if (localizedPath.isBlank()) {
            stateTreeDisplayNames.remove(newScriptId)
        } else {
            stateTreeDisplayNames[newScriptId] = localizedPath
        }
        if (selectedTreeId == oldScriptId) {
            selectedTreeId = newScriptId
        }
        // The editor target follows the new id whenever the old id was the editor target or was
        // found in either list, so a renamed tree stays the one the editor opens.
        if (editorTreeId == oldScriptId || availableChanged || bindingChanged) {
            editorTreeId = newScriptId
        }
        selectedPackageId = packageIdForTree(newScriptId)
        // The parent gets the trimmed display name and the package values as resolved after
        // registration, not the raw arguments, so both screens hold the same data.
        parent.replaceAvailableStateTree(
            oldScriptId,
            newScriptId,
            localizedPath,
            false,
            packageIdForTree(newScriptId),
            packageDisplayName(packageIdForTree(newScriptId)),
            packageEntryTreeForPackage(packageIdForTree(newScriptId))
        )
        viewMode = ViewMode.TREE_LIST
        scrollSelectedTreeIntoView(newScriptId)
        // Bindings are sent to the server only when a bound id actually changed and the caller
        // allows it. Otherwise a rename would trigger a needless save.
        if (syncBindings && bindingChanged) {
            autoSaveBindings()
        }
    }

    /**
     * For package operations, sourceTreeId carries the package id and treeId the entry tree. For
     * example, "create_package" registers package sourceTreeId with the single tree treeId.
     */
    fun handleStateTreeOperationResult(
        operation: String,
        ok: Boolean,
        treeId: String,
        sourceTreeId: String,
        displayName: String,
        message: String,
        affectedTreeIds: List<String> = emptyList(),
        affectedTreeDisplayNames: Map<String, String> = emptyMap(),
        defaultTreeIds: List<String> = emptyList()
    ) {
        DbeNpc.LOGGER.info(
            "state_tree.operation_trace client.apply_result operation={} ok={} tree={} source={} displayName={} affectedTrees={} affectedTreeNames={} message={}",
            operation, ok, treeId, sourceTreeId, displayName, affectedTreeIds.size,
            affectedTreeDisplayNames.size, message
        )
        // On failure the message goes both to the status line and to the player's chat. The
        // translated fallback is used when the server sent no text.
        if (!ok) {
            val feedback = message.ifBlank {
                Component.translatable("screen.dbe_npc.state_tree.error.operation_failed").string
            }
            showStatus(feedback)
            minecraft?.player?.sendSystemMessage(
                message.takeIf { it.isNotBlank() }?.let { Component.literal(it) }
                    ?: Component.translatable("screen.dbe_npc.state_tree.error.operation_failed")
            )
            return
        }

        when (operation) {
            "create" -> {
                registerAvailableStateTree(treeId, displayName, true)
            }

            "copy" -> registerAvailableStateTree(treeId, displayName, true)

            "create_package" -> registerPackageResult(
                packageId = sourceTreeId,
                packageDisplayName = displayName,
                entryTreeId = treeId,
                treeIds = listOf(treeId),
                treeDisplayNames = emptyMap(),
                enterTreeView = false
            )

            "copy_package" -> {
                // When the server lists no copied files, the entry tree alone is registered as the
                // package's content.
                val files = affectedTreeIds.ifEmpty { listOf(treeId) }
                registerPackageResult(
                    packageId = sourceTreeId,
                    packageDisplayName = displayName,
                    entryTreeId = treeId,
                    treeIds = files,
                    treeDisplayNames = affectedTreeDisplayNames,
                    enterTreeView = false
                )
                updatePackageDefaultMarkers(sourceTreeId, defaultTreeIds)
            }

            "rename_package" -> {
                renameConfirmedPackage(
                    oldPackageId = sourceTreeId,
                    newPackageId = treeId.ifBlank { sourceTreeId },
                    displayName = displayName,
                    renamedTreeIds = affectedTreeIds,
                    renamedTreeDisplayNames = affectedTreeDisplayNames
                )
            }

            "delete_package" -> removeConfirmedStateTreePackage(sourceTreeId)
            "set_default", "clear_default" -> applyDefaultStateTreePackageSnapshot(
                packageId = sourceTreeId.ifBlank { packageIdForTree(treeId) },
                defaultTreeIds = affectedTreeIds,
                selectedTreeId = treeId
            )

            "delete" -> removeConfirmedStateTree(treeId)
        }
        // Successful operations show the server message first, or a message built locally when
        // that text is blank. Operation names that are not listed here only show that status.
        showStatus(message.ifBlank { successMessage(operation, treeId, sourceTreeId) })
    }

    /** 自动保存当前绑定到服务端 */
    private fun autoSaveBindings() {
        // The payload gets a copy of the list, so later edits on this screen do not change what
        // was sent.
        when (targetKind) {
            BasicEditorTargetKind.NPC -> {
                PacketDistributor.sendToServer(
                    C2SUpdateNpcStateTreeBindingsPayload(
                        entityId, currentStateTreeBindings.toList()
                    )
                )
            }

            BasicEditorTargetKind.PLAYER -> {
                PacketDistributor.sendToServer(
                    C2SUpdatePlayerStateTreeBindingsPayload(
                        entityId, currentStateTreeBindings.toList()
                    )
                )
            }
        }
        // 同步到父屏幕
        parent.updateBehaviorBindings(currentStateTreeBindings)
    }

    // =========================================================================
    // 功能逻辑 — 状态树编辑器
    // =========================================================================

    private fun openStateTreeEditor() {
        // The editor opens the selected tree, otherwise the selected package's entry tree,
        // otherwise the first bound tree. When none of these exist, nothing is sent.
        val targetTree = selectedTreeId
            ?: selectedPackageId?.let { packageEntryTreeId(it) }
            ?: currentStateTreeBindings.firstOrNull()
            ?: return
        PacketDistributor.sendToServer(C2SOpenStateTreeEditorPayload(targetTree))
    }

    // =========================================================================
    // 功能逻辑 — 包管理器
    // =========================================================================

    private fun createStateTreePackage() {
        // Creation is only requested here. The package appears locally once the "create_package"
        // result arrives.
        val packageId = nextPackageId()
        val displayName = packageDisplayNameFallback(packageId)
        DbeNpc.LOGGER.info(
            "state_tree.operation_trace client.send operation={} package={} displayName={}",
            "create_package", packageId, displayName
        )
        PacketDistributor.sendToServer(C2SCreateStateTreePackagePayload(packageId, displayName))
        showStatus(bindingText("status.creating_package", displayName))
    }

    private fun openRenamePackageDialog() {
        val packageId = selectedPackageId ?: return
        // A blank package id stands for trees outside any package, which cannot be renamed as a
        // package.
        if (packageId.isBlank()) {
            showStatus(bindingText("error.rename_legacy_tree"))
            return
        }
        val dialogWidth = 284
        val dialogHeight = 132
        // Centred on the screen. For a width of 400: (400 - 284) / 2 = 58.
        val dialogX = (width - dialogWidth) / 2
        val dialogY = (height - dialogHeight) / 2
        val nameField = EditBox(
            font, dialogX + 18, dialogY + 38, 248, 18,
            Component.translatable("screen.dbe_npc.binding_editor.option.package_name")
        )
        nameField.setMaxLength(64)
        // An unsaved draft name takes precedence over the stored display name.
        nameField.value = packageNameDraft.trim().ifBlank { packageDisplayName(packageId) }
        val idField = EditBox(
            font, dialogX + 18, dialogY + 70, 248, 18,
            Component.translatable("screen.dbe_npc.binding_editor.option.package_id")
        )
        idField.setMaxLength(64)
        idField.value = packageId
        val confirm = Button.builder(
            Component.translatable("screen.dbe_npc.binding_editor.button.confirm")
        ) {
            // The dialog is read when the button is pressed, so a dialog that was already closed
            // does nothing.
            renameDialog?.let(::renameSelectedPackage)
        }.bounds(dialogX + dialogWidth - 130, dialogY + dialogHeight - 32, 56, 20).build()
        val cancel = Button.builder(
            Component.translatable("screen.dbe_npc.binding_editor.button.cancel")
        ) {
            closeRenamePackageDialog()
        }.bounds(dialogX + dialogWidth - 66, dialogY + dialogHeight - 32, 48, 20).build()
        val dialog = RenamePackageDialog(packageId, nameField, idField, confirm, cancel)
        // Focus moves from the inline name field to the dialog, so typing does not go to both.
        packageNameField?.setFocused(false)
        renameDialog = dialog
        focusRenameDialogField(dialog, nameField)
    }

    private fun renameSelectedPackage(dialog: RenamePackageDialog) {
        val oldPackageId = dialog.packageId
        // The typed id is cleaned before it is compared and sent, so only its cleaned form counts
        // as a change.
        val packageId = StateTreePackageManifest.cleanPackageId(dialog.packageIdField.value)
        val displayName = dialog.displayNameField.value.trim()
            .ifBlank { packageDisplayNameFallback(packageId) }
        // Nothing is sent when the cleaned id and the resolved display name both equal the current
        // ones.
        if (packageId == oldPackageId && displayName == packageDisplayName(oldPackageId)) {
            showStatus(bindingText("status.package_unchanged"))
            closeRenamePackageDialog()
            return
        }
        DbeNpc.LOGGER.info(
            "state_tree.operation_trace client.send operation={} package={} targetPackage={} displayName={}",
            "rename_package", oldPackageId, packageId, displayName
        )
        PacketDistributor.sendToServer(
            C2SRenameStateTreePackagePayload(oldPackageId, packageId, displayName)
        )
        closeRenamePackageDialog()
        showStatus(bindingText("status.renaming_package", displayName))
    }

    private fun deleteSelectedPackage() {
        val packageId = selectedPackageId ?: return
        // Trees with no package share a blank id, so there is no package to delete.
        if (packageId.isBlank()) {
            showStatus(bindingText("error.delete_legacy_tree"))
            return
        }
        DbeNpc.LOGGER.info(
            "state_tree.operation_trace client.send operation={} package={}",
            "delete_package", packageId
        )
        // Local removal waits for the "delete_package" result. Only a status is shown now.
        PacketDistributor.sendToServer(C2SDeleteStateTreePackagePayload(packageId))
        showStatus(bindingText("status.deleting_package", packageDisplayName(packageId)))
    }

    private enum class ViewMode {
        PACKAGE_LIST,
        TREE_LIST,
    }
}
