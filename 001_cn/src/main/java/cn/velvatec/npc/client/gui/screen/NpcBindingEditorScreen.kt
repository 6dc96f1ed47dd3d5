/*
 * Lets the player bind state trees to one NPC or player entity and manage state tree packages.
 * Local mirrors of trees, bindings, package ids, names, entry trees and default markers start from
 * the parent editor's snapshots merged with constructor data. Binding edits apply at once and go
 * to the server and parent; create, copy, rename, delete and default edits only send requests, and
 * the mirrors change when handleStateTreeOperationResult gets the server's answer. The view
 * toggles between a package list and one package's tree list, each split into bound and unbound
 * lists around an action bar, and an open rename dialog captures all input.
 */
package cn.velvatec.npc.client.gui.screen

import cn.velvatec.npc.client.gui.BasicEditorTargetKind
import dev.lambdaurora.spruceui.Position
import dev.lambdaurora.spruceui.screen.SpruceScreen
import dev.lambdaurora.spruceui.widget.SpruceButtonWidget
import net.minecraft.client.gui.components.EditBox
import net.minecraft.network.chat.Component
import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.network.editor.state_tree.C2SSetDefaultStateTreePayload
import net.neoforged.neoforge.network.PacketDistributor
import cn.velvatec.npc.network.editor.binding.C2SUpdateNpcStateTreeBindingsPayload
import cn.velvatec.npc.network.editor.player.C2SUpdatePlayerStateTreeBindingsPayload
import cn.velvatec.npc.network.editor.state_tree.C2SCreateStateTreePackagePayload
import cn.velvatec.npc.network.editor.state_tree.C2SDeleteStateTreePackagePayload
import cn.velvatec.npc.network.editor.state_tree.C2SOpenStateTreeEditorPayload
import cn.velvatec.npc.network.editor.state_tree.C2SRenameStateTreePackagePayload
import cn.velvatec.state_tree.pack.StateTreePackageManifest
import net.minecraft.client.gui.components.Button
import cn.velvatec.npc.network.editor.state_tree.C2SCopyStateTreeDocumentPayload
import cn.velvatec.npc.network.editor.state_tree.C2SCopyStateTreePackagePayload
import cn.velvatec.npc.network.editor.state_tree.C2SCreateStateTreeDocumentPayload
import cn.velvatec.npc.network.editor.state_tree.C2SDeleteStateTreeDocumentPayload
import cn.velvatec.state_tree.pack.StateTreeIdRules
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.resources.ResourceLocation
import java.util.Locale
import org.lwjgl.glfw.GLFW

/**
 * 行为绑定编辑器
 *
 * 管理 NPC 或玩家与状态树的绑定关系，以及状态树包的新建、改名和删除。
 */
class NpcBindingEditorScreen(
    private val entityId: Int,
    initialStateTrees: List<String>,
    initialAvailableStateTrees: List<String>,
    initialStateTreeDisplayNames: Map<String, String>,
    initialStateTreePackageIds: Map<String, String>,
    initialStateTreePackageDisplayNames: Map<String, String>,
    initialStateTreePackageEntryTrees: Map<String, String>,
    initialDefaultStateTrees: Set<String>,
    initialDefaultStateTreePackages: Set<String>,
    private val targetKind: BasicEditorTargetKind = BasicEditorTargetKind.NPC,
    private val parent: NpcBasicEditorScreen
) : SpruceScreen(Component.translatable("screen.dbe_npc.binding_editor.title")) {
    private companion object {
        private const val OP_CREATE = "create"
        private const val OP_COPY = "copy"
        private const val OP_DELETE = "delete"
        private const val OP_CREATE_PACKAGE = "create_package"
        private const val OP_RENAME_PACKAGE = "rename_package"
        private const val OP_COPY_PACKAGE = "copy_package"
        private const val OP_DELETE_PACKAGE = "delete_package"
        private const val OP_SET_DEFAULT = "set_default"
        private const val OP_CLEAR_DEFAULT = "clear_default"
        /**
         * Maximum gap between two clicks on the same list row for the second one to count as a
         * double click and open the row.
         */
        private const val DOUBLE_CLICK_MS = 300L
        /**
         * Dialog size is used both when the dialog widgets are built and when
         * syncRenameDialogFields re-centres them each frame, so the two stay consistent.
         */
        private const val RENAME_DIALOG_WIDTH = 284
        private const val RENAME_DIALOG_HEIGHT = 132
    }

    /**
     * Segments of the clickable bar drawn between the two lists; the package view offers only
     * ENABLE and DISABLE, the tree view all four.
     */
    private enum class BindingAction {
        ENABLE,
        DISABLE,
        SET_DEFAULT,
        CLEAR_DEFAULT
    }

    /**
     * PACKAGE_LIST shows packages split by whether any of their trees is bound; TREE_LIST shows
     * the trees of selectedPackageId split by binding.
     */
    private enum class ViewMode {
        PACKAGE_LIST,
        TREE_LIST
    }

    /**
     * Available ids are de-duplicated with the constructor order kept; the binding list below is
     * filtered against this copy.
     */
    private val initialAvailableStateTreeIds = initialAvailableStateTrees.distinct()

    /**
     * Bindings start as the initial trees that are also available, without duplicates and in their
     * given order; this list is what autoSaveBindings sends, so its order is the order the server
     * receives.
     */
    private val currentStateTreeBindings = initialStateTrees
        .filter { initialAvailableStateTreeIds.contains(it) }
        .distinct()
        .toMutableList()

    /**
     * Working list of every tree this screen knows; package membership, entry trees and default
     * checks all scan it, so a tree missing here is treated as gone even if another map still
     * mentions it.
     */
    private val availableStateTrees = initialAvailableStateTreeIds.toMutableList()

    /**
     * Map addition keeps the right-hand value on duplicate keys, so names passed to the
     * constructor win over the parent's snapshot.
     */
    private val stateTreeDisplayNames = (parent.stateTreeDisplayNamesSnapshot() + initialStateTreeDisplayNames).toMutableMap()

    /**
     * Tree id to package id; a tree without an entry here falls back to the id inferred from its
     * resource location in packageIdForTree.
     */
    private val stateTreePackageIds = (parent.stateTreePackageIdsSnapshot() + initialStateTreePackageIds).toMutableMap()
    /**
     * Package id to display name and package id to the local id of its entry tree, merged from the
     * parent snapshot and constructor data the same way as the maps above.
     */
    private val stateTreePackageDisplayNames = (parent.stateTreePackageDisplayNamesSnapshot() + initialStateTreePackageDisplayNames).toMutableMap()
    private val stateTreePackageEntryTrees = (parent.stateTreePackageEntryTreesSnapshot() + initialStateTreePackageEntryTrees).toMutableMap()

    /**
     * Set union of the parent's default trees and the constructor's; only trees listed here get
     * the default marker in the tree list.
     */
    private val defaultStateTrees = (parent.defaultStateTreesSnapshot() + initialDefaultStateTrees).toMutableSet()

    /**
     * Packages holding at least one default tree, used for the marker on package rows and kept in
     * step by updatePackageDefaultMarkers and applyDefaultStateTreePackageSnapshot.
     */
    private val defaultStateTreePackages = (parent.defaultStateTreePackagesSnapshot() + initialDefaultStateTreePackages).toMutableSet()

    /** 当前界面模式 */
    private var viewMode = ViewMode.PACKAGE_LIST

    /** 当前选中的包ID */
    private var selectedPackageId: String? = null

    /**
     * Tree highlighted in the tree list and the target of tree-level actions; in package view it
     * follows the selected package's entry tree.
     */
    private var selectedTreeId: String? = null
    /**
     * First visible row of the upper (bound) list; the same two offsets serve both view modes,
     * which is why openSelectedPackage resets them when entering the tree view.
     */
    private var enabledScroll = 0
    /**
     * First visible row of the lower (unbound) list, clamped again by visibleRows when drawn.
     */
    private var disabledScroll = 0

    /**
     * Tree remembered as the one to edit; blank means none, which makes registerAvailableStateTree
     * jump to the next tree it registers.
     */
    private var editorTreeId = currentStateTreeBindings.firstOrNull() ?: ""

    /**
     * Text of the inline package name field, kept outside the widget so it survives buildWidgets
     * recreating the field and can prefill the rename dialog.
     */
    private var packageNameDraft = ""
    /**
     * Live inline field, or null in tree view and between a clear and a rebuild; selectRow only
     * writes into it when present.
     */
    private var packageNameField: EditBox? = null

    /** 包改名弹窗 */
    private var renameDialog: RenamePackageDialog? = null

    /**
     * Previous left click on a list row and its time, compared by isDoubleClick.
     */
    private var lastClickedRow: StateTreeListRow? = null
    private var lastClickMillis = 0L
    /**
     * Status line text and its remaining ticks; -1 marks an idle countdown so tick leaves the
     * message alone.
     */
    private var statusMessage: String? = null
    private var statusTicks = -1

    /**
     * Runs after every property initializer above, so all maps are already merged. Each available
     * tree's package entry is reset to the id inferred from the tree id (or dropped when none can
     * be inferred), and packages get a fallback name and a "main" entry tree when they lack them,
     * before anything is selected.
     */
    init {
        for (treeId in availableStateTrees) {
            registerStateTreePackage(treeId)
        }
        // Prefers the package of the first bound tree, else the first package in display-name
        // order; stays null only when no package is known at all.
        selectedPackageId = currentStateTreeBindings.firstOrNull()?.let(::packageIdForTree)
            ?: allPackageIds().firstOrNull()
        // The first bound tree wins; otherwise the selected package's entry tree, or null when
        // there is no package.
        selectedTreeId = currentStateTreeBindings.firstOrNull() ?: selectedPackageId?.let(::packageEntryTreeId)
        // Seeds the inline name field with the stored or fallback name of the selected package.
        packageNameDraft = selectedPackageId?.let(::packageDisplayName).orEmpty()
    }

    /**
     * Called by the screen framework on open and on every resize; widget positions depend on width
     * and height, so they are rebuilt here.
     */
    override fun init() {
        super.init()
        buildWidgets()
    }

    override fun tick() {
        super.tick()
        // Counts down only while positive; with the 80 ticks set by showStatus the message stays
        // about four seconds at the usual 20 ticks per second, then the counter returns to the
        // idle -1.
        if (statusTicks > 0 && --statusTicks == 0) {
            statusMessage = null
            statusTicks = -1
        }
    }

    /**
     * Removes every widget and recreates them for the current view mode and size; it must run
     * after any viewMode change because the top row and button labels differ per mode. The field
     * reference is cleared first so selectRow never writes into a widget that was just removed.
     */
    private fun buildWidgets() {
        clearWidgets()
        packageNameField = null

        val layout = layout()
        val gap = 8
        // Four equal buttons with three gaps: at panelWidth 460 each is (460 − 24) / 4 = 109
        // pixels wide.
        val buttonWidth = (layout.panelWidth - gap * 3) / 4
        // The × button goes back to the parent editor, the same target as onClose.
        addRenderableWidget(SpruceButtonWidget(Position.of(width - 30, 10), 20, 20, Component.literal("×")) {
            minecraft?.setScreen(parent)
        })

        if (viewMode == ViewMode.PACKAGE_LIST) {
            // The name field leaves room for the 62-pixel rename button and one gap: 460 − 62 − 8
            // = 390 pixels at full width.
            val renameButtonWidth = 62
            val field = EditBox(
                font,
                layout.panelX,
                layout.packageNameY,
                layout.panelWidth - renameButtonWidth - gap,
                18,
                Component.translatable("screen.dbe_npc.binding_editor.option.package_name")
            )
            field.setMaxLength(64)
            field.setValue(packageNameDraft)
            // The responder copies every edit into packageNameDraft so the typed text outlives
            // rebuilds until a package row click or return to the list reloads it.
            field.setResponder { packageNameDraft = it }
            packageNameField = field
            addRenderableWidget(field)
            addRenderableWidget(SpruceButtonWidget(
                Position.of(layout.panelX + layout.panelWidth - renameButtonWidth, layout.packageNameY - 1),
                renameButtonWidth,
                20,
                Component.translatable("screen.dbe_npc.binding_editor.button.rename_package")
            ) { openRenamePackageDialog() })
        } else {
            // In tree view the top row holds a back button instead; renderLabels draws the package
            // caption to its right at panelX + 90.
            addRenderableWidget(SpruceButtonWidget(
                Position.of(layout.panelX, 38),
                82,
                18,
                Component.translatable("screen.dbe_npc.binding_editor.button.back")
            ) { returnToPackageList() })
        }

        // Each of the four buttons calls a *SelectedScope method that picks the package or tree
        // variant from viewMode at click time.
        addRenderableWidget(SpruceButtonWidget(Position.of(layout.panelX, layout.actionButtonY), buttonWidth, 20, createButtonText()) {
            createSelectedScope()
        })
        addRenderableWidget(SpruceButtonWidget(Position.of(layout.panelX + buttonWidth + gap, layout.actionButtonY), buttonWidth, 20, Component.translatable("screen.dbe_npc.binding_editor.button.open_editor")) {
            openSelectedScope()
        })
        addRenderableWidget(SpruceButtonWidget(Position.of(layout.panelX + (buttonWidth + gap) * 2, layout.actionButtonY), buttonWidth, 20, deleteButtonText()) {
            deleteSelectedScope()
        })
        addRenderableWidget(SpruceButtonWidget(Position.of(layout.panelX + (buttonWidth + gap) * 3, layout.actionButtonY), buttonWidth, 20, Component.translatable("screen.dbe_npc.binding_editor.button.copy")) {
            copySelectedScope()
        })
    }

    /**
     * Recomputed on every call from the current width and height, so hit tests and drawing agree
     * with the size at that moment. For an 854×480 screen: panelWidth 460 (814 capped), panelX
     * 197, actionButtonY 446, hintY 434, statusY 422, lists start at 78, treeRows = (422 − 78 −
     * 50) / 20 = 14, giving 7 bound and 7 unbound slots; the action bar sits at 78 + 140 + 6 =
     * 224, the unbound title at 250 and the unbound list at 264.
     */
    private fun layout(): BindingLayout {
        val panelWidth = (width - 40).coerceAtMost(460).coerceAtLeast(260)
        val panelX = (width - panelWidth) / 2
        val rowHeight = 20
        val actionButtonY = height - 34
        val hintY = actionButtonY - 12
        val statusY = hintY - 12
        val packageNameY = 38
        val titleY = 62
        val listY = titleY + 16
        val fixedTreeHeight = 50
        // The 50 pixels are set aside for the action bar and unbound title between the lists; at
        // least four rows are kept however short the screen is.
        val treeRows = ((statusY - listY - fixedTreeHeight) / rowHeight).coerceAtLeast(4)
        // On odd counts the upper list gets the smaller half: 9 rows give 4 bound and 5 unbound
        // slots, and each list keeps at least 2.
        val enabledSlots = (treeRows / 2).coerceAtLeast(2)
        val disabledSlots = (treeRows - enabledSlots).coerceAtLeast(2)
        val bindingActionY = listY + enabledSlots * rowHeight + 6
        val disabledTitleY = bindingActionY + 26
        val disabledListY = disabledTitleY + 14
        return BindingLayout(panelX, panelWidth, rowHeight, packageNameY, titleY, listY, titleY, listY, enabledSlots, disabledTitleY, disabledListY, disabledSlots, bindingActionY, actionButtonY, hintY, statusY)
    }

    /**
     * An open rename dialog takes every click. Otherwise a left click is tested against the list
     * rows, then the action bar, and only then passed to the widgets. isDoubleClick must run
     * before rememberClick overwrites the previous click, and selectRow runs before
     * openSelectedScope so a double click opens the row just clicked.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (renameDialog != null) {
            return handleRenameDialogClick(mouseX, mouseY, button)
        }
        if (button == 0) {
            val row = rowAt(mouseX, mouseY)
            if (row != null) {
                val doubleClick = isDoubleClick(row)
                selectRow(row)
                rememberClick(row)
                if (doubleClick) {
                    openSelectedScope()
                }
                return true
            }
            when (bindingActionAt(mouseX, mouseY)) {
                BindingAction.ENABLE -> {
                    enableSelectedBindingScope()
                    return true
                }
                BindingAction.DISABLE -> {
                    disableSelectedBindingScope()
                    return true
                }
                BindingAction.SET_DEFAULT -> {
                    setSelectedStateTreeDefault(true)
                    return true
                }
                BindingAction.CLEAR_DEFAULT -> {
                    setSelectedStateTreeDefault(false)
                    return true
                }
                // A click that hit neither a row nor the bar falls through to the widgets.
                null -> {
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }

    /**
     * With the dialog open every key goes to it, so Escape closes only the dialog and never
     * reaches the base screen's close handling.
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        val dialog = renameDialog
        if (dialog != null) {
            return handleRenameDialogKey(dialog, keyCode, scanCode, modifiers)
        }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    /**
     * Typed characters reach only the focused dialog field; when neither field is focused the
     * character is swallowed by returning true.
     */
    override fun charTyped(codePoint: Char, modifiers: Int): Boolean {
        renameDialog?.let { dialog ->
            return focusedRenameDialogField(dialog)?.charTyped(codePoint, modifiers) ?: true
        }
        return super.charTyped(codePoint, modifiers)
    }

    /**
     * Releases are consumed while the dialog is open so widgets under it stay inert.
     */
    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (renameDialog != null) {
            return true
        }
        return super.mouseReleased(mouseX, mouseY, button)
    }

    /**
     * Drags are consumed for the same reason as releases.
     */
    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        if (renameDialog != null) {
            return true
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY)
    }

    /**
     * Wheel input over a list moves that list; anywhere else it goes to the widgets.
     */
    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        if (renameDialog != null) {
            return true
        }
        if (scrollList(mouseX, mouseY, scrollY)) {
            return true
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)
    }

    /**
     * Picks the list under the pointer using the same vertical bands as rowAt and steps its offset
     * by one row. Row counts come from package rows in package view and from the selected
     * package's trees in tree view, so the offset limit matches what is drawn.
     */
    private fun scrollList(mouseX: Double, mouseY: Double, scrollY: Double): Boolean {
        val layout = layout()
        if (mouseX < layout.panelX || mouseX > layout.panelX + layout.panelWidth) {
            return false
        }
        if (viewMode == ViewMode.PACKAGE_LIST) {
            if (mouseY >= layout.enabledListY && mouseY < layout.enabledListY + layout.enabledSlots * layout.rowHeight) {
                enabledScroll = scrolledOffset(enabledPackageRows().size, layout.enabledSlots, enabledScroll, scrollY)
                return true
            }
            if (mouseY >= layout.disabledListY && mouseY < layout.disabledListY + layout.disabledSlots * layout.rowHeight) {
                disabledScroll = scrolledOffset(disabledPackageRows().size, layout.disabledSlots, disabledScroll, scrollY)
                return true
            }
            return false
        }
        if (mouseY >= layout.enabledListY && mouseY < layout.enabledListY + layout.enabledSlots * layout.rowHeight) {
            enabledScroll = scrolledOffset(enabledStateTrees().size, layout.enabledSlots, enabledScroll, scrollY)
            return true
        }
        if (mouseY >= layout.disabledListY && mouseY < layout.disabledListY + layout.disabledSlots * layout.rowHeight) {
            disabledScroll = scrolledOffset(disabledStateTrees().size, layout.disabledSlots, disabledScroll, scrollY)
            return true
        }
        return false
    }

    /**
     * Turns a pointer position into the row drawn there: index = floor((mouseY − listY) /
     * rowHeight) into the visible window. With the list at 78, rows 20 high and a click at y 125,
     * index = 2, the third visible row. getOrNull gives null for empty slots below the last row,
     * and tree ids are wrapped in Tree rows so both views return one type.
     */
    private fun rowAt(mouseX: Double, mouseY: Double): StateTreeListRow? {
        val layout = layout()
        if (mouseX < layout.panelX || mouseX > layout.panelX + layout.panelWidth) return null
        if (viewMode == ViewMode.PACKAGE_LIST) {
            if (mouseY >= layout.enabledListY && mouseY < layout.enabledListY + layout.enabledSlots * layout.rowHeight) {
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
     * Rows are data classes, so two clicks on the same package or tree id match even though the
     * row objects differ; the 300 ms window is inclusive.
     */
    private fun isDoubleClick(row: StateTreeListRow): Boolean =
        row == lastClickedRow && System.currentTimeMillis() - lastClickMillis <= DOUBLE_CLICK_MS

    private fun rememberClick(row: StateTreeListRow) {
        lastClickedRow = row
        lastClickMillis = System.currentTimeMillis()
    }

    /**
     * The bar is 20 pixels tall at bindingActionY and spans the panel width; outside that band
     * nothing is returned.
     */
    private fun bindingActionAt(mouseX: Double, mouseY: Double): BindingAction? {
        val layout = layout()
        if (mouseX < layout.panelX || mouseX > layout.panelX + layout.panelWidth) return null
        if (mouseY < layout.bindingActionY || mouseY >= layout.bindingActionY + 20) return null
        if (viewMode == ViewMode.TREE_LIST) {
            // The tree view splits the action bar into four equal segments.
            val segment = layout.panelWidth / 4.0
            // At panelWidth 460 each segment is 115 pixels; a pointer 240 pixels right of panelX
            // gives 240 / 115 = 2.08, index 2, SET_DEFAULT. coerceIn keeps the exact right edge,
            // where the quotient reaches 4, on CLEAR_DEFAULT.
            return when (((mouseX - layout.panelX) / segment).toInt().coerceIn(0, 3)) {
                0 -> BindingAction.ENABLE
                1 -> BindingAction.DISABLE
                2 -> BindingAction.SET_DEFAULT
                else -> BindingAction.CLEAR_DEFAULT
            }
        }
        // The package view has two halves; at panelWidth 460 the left 230 pixels enable and the
        // rest disable.
        return if (mouseX < layout.panelX + layout.panelWidth / 2) BindingAction.ENABLE else BindingAction.DISABLE
    }

    /**
     * A package row selects the package and its entry tree and reloads the name draft and field
     * text from the stored name, discarding unsaved typing. A tree row derives its package from
     * the tree. Neither sends anything to the server.
     */
    private fun selectRow(row: StateTreeListRow) {
        when (row) {
            is StateTreeListRow.Package -> {
                selectedPackageId = row.packageId
                selectedTreeId = packageEntryTreeId(row.packageId)
                editorTreeId = selectedTreeId.orEmpty()
                packageNameDraft = packageDisplayName(row.packageId)
                packageNameField?.value = packageNameDraft
            }

            is StateTreeListRow.Tree -> {
                selectedTreeId = row.id
                selectedPackageId = packageIdForTree(row.id)
                editorTreeId = row.id
            }
        }
    }

    /**
     * Label follows viewMode, which is one reason mode switches rebuild the widgets.
     */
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

    /**
     * These four dispatchers read viewMode when called, so the same button acts on packages in
     * package view and on trees in tree view.
     */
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

    /**
     * Falls back to the first package when none is selected and does nothing when no package
     * exists. The entry tree is preferred, else the first tree in display order; offsets reset
     * because they belonged to the package lists, and widgets are rebuilt for the tree-view
     * labels.
     */
    private fun openSelectedPackage() {
        val packageId = selectedPackageId ?: allPackageIds().firstOrNull() ?: return
        selectedPackageId = packageId
        selectedTreeId = packageEntryTreeId(packageId) ?: treesInPackage(packageId).firstOrNull()
        editorTreeId = selectedTreeId.orEmpty()
        viewMode = ViewMode.TREE_LIST
        enabledScroll = 0
        disabledScroll = 0
        buildWidgets()
    }

    /**
     * Tree selection is cleared, the draft is reloaded from the stored package name, and the list
     * that now holds the selected package is scrolled to show it.
     */
    private fun returnToPackageList() {
        viewMode = ViewMode.PACKAGE_LIST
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

    /**
     * Enabling a package binds one tree only: a tree of the package that is already bound (then
     * nothing changes) or else the first in treesInPackage order, where the entry tree comes
     * first. A package with entry "main" and a second tree, neither bound, gets main bound. An
     * empty package is ignored, and bindings are saved only when the list grew.
     */
    private fun enableSelectedPackage() {
        val packageId = selectedPackageId ?: return
        val trees = treesInPackage(packageId)
        if (trees.isEmpty()) return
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

    /**
     * Unbinds every tree of the package at once; removeAll reports whether any was bound, so a
     * save goes out only when something changed. The package then sits in the unbound list and is
     * scrolled into view there.
     */
    private fun disableSelectedPackage() {
        val packageId = selectedPackageId ?: return
        val packageTrees = treesInPackage(packageId)
        if (packageTrees.isEmpty()) return
        val removed = currentStateTreeBindings.removeAll(packageTrees)
        selectedTreeId = packageTrees.firstOrNull()
        editorTreeId = selectedTreeId.orEmpty()
        selectedPackageId = packageId
        if (removed) autoSaveBindings()
        scrollSelectedPackageIntoView(packageId)
    }

    /**
     * The selected tree must still be available. Bindings are saved even when it was already
     * bound, and the bound list offset is moved so the tree shows at the top where possible.
     */
    private fun enableSelectedStateTree() {
        val treeId = selectedTreeId?.takeIf { it in availableStateTrees } ?: return
        if (treeId !in currentStateTreeBindings) {
            currentStateTreeBindings += treeId
        }
        selectedPackageId = packageIdForTree(treeId)
        editorTreeId = treeId
        enabledScroll = scrollToTreeId(enabledStateTrees(), treeId, layout().enabledSlots)
        autoSaveBindings()
    }

    /**
     * Acts only on a bound tree; after removal the unbound list offset is moved to where the tree
     * now appears.
     */
    private fun disableSelectedStateTree() {
        val treeId = selectedTreeId?.takeIf { it in currentStateTreeBindings } ?: return
        currentStateTreeBindings.remove(treeId)
        selectedPackageId = packageIdForTree(treeId)
        editorTreeId = treeId
        disabledScroll = scrollToTreeId(disabledStateTrees(), treeId, layout().disabledSlots)
        autoSaveBindings()
    }

    /**
     * Only sends the request; defaultStateTrees and the package markers change when the
     * set_default or clear_default result reaches applyDefaultStateTreePackageSnapshot.
     */
    private fun setSelectedStateTreeDefault(enabled: Boolean) {
        val treeId = selectedTreeId?.takeIf { it in availableStateTrees } ?: return
        DbeNpc.LOGGER.info(
            "state_tree.operation_trace client.send operation={} tree={} enabled={}",
            if (enabled) "set_default" else "clear_default",
            treeId,
            enabled,
        )
        PacketDistributor.sendToServer(C2SSetDefaultStateTreePayload(treeId, enabled))
        showStatus(
            if (enabled) {
                bindingText("status.setting_default", stateTreeDisplayName(treeId))
            } else {
                bindingText("status.clearing_default", stateTreeDisplayName(treeId))
            },
        )
    }

    /**
     * Public entry for a tree reported by the server. The id is trimmed and added once, its
     * package recorded (explicit arguments first, else inferred from the id) and its display name
     * set or cleared. The resolved package id, name and entry tree are forwarded to the parent so
     * both screens agree. With selectTree, or when no tree is chosen for editing yet, the screen
     * switches to that package's tree list with the tree selected and rebuilds.
     */
    fun registerAvailableStateTree(
        treeId: String,
        displayName: String = "",
        selectTree: Boolean = false,
        packageId: String = "",
        packageDisplayName: String = "",
        packageEntryTree: String = "",
    ) {
        val cleanId = treeId.trim()
        if (cleanId.isBlank()) return
        if (cleanId !in availableStateTrees) {
            availableStateTrees += cleanId
        }
        registerStateTreePackage(cleanId, packageId, packageDisplayName, packageEntryTree)
        val cleanDisplayName = displayName.trim()
        // A blank name removes any stored one, so the tree shows the fallback label with its short
        // id.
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
        if (selectTree || editorTreeId.isBlank()) {
            selectedPackageId = cleanPackageId
            selectedTreeId = cleanId
            editorTreeId = cleanId
            viewMode = ViewMode.TREE_LIST
            scrollSelectedTreeIntoView(cleanId)
            buildWidgets()
        }
    }

    /**
     * Passes straight through to the parent; this screen keeps no copy of that metadata.
     */
    fun animationGraphNavigationMetadata(): Map<String, String> = parent.animationGraphNavigationMetadata()


    /**
     * Moves every local record from the old tree id to the new one. A blank or unchanged old id
     * becomes a plain registration. Otherwise the id is replaced in place in the available and
     * bound lists, the tree is registered under its new package, its default flag carries over,
     * markers are recomputed for both packages and the old package is dropped when left empty.
     * syncBindings false lets a caller renaming several trees save bindings once.
     */
    fun replaceAvailableStateTree(
        oldTreeId: String,
        newTreeId: String,
        displayName: String = "",
        packageId: String = "",
        packageDisplayName: String = "",
        packageEntryTree: String = "",
        syncBindings: Boolean = true
    ) {
        val oldScriptId = oldTreeId.trim()
        val newScriptId = newTreeId.trim()
        if (newScriptId.isBlank()) {
            return
        }
        if (oldScriptId.isBlank() || oldScriptId == newScriptId) {
            registerAvailableStateTree(
                treeId = newScriptId,
                displayName = displayName,
                packageId = packageId,
                packageDisplayName = packageDisplayName,
                packageEntryTree = packageEntryTree
            )
            return
        }

        // replaceStateTreeId keeps the list position, so a renamed bound tree keeps its place in
        // the saved binding order.
        val availableChanged = replaceStateTreeId(availableStateTrees, oldScriptId, newScriptId)
        val bindingChanged = replaceStateTreeId(currentStateTreeBindings, oldScriptId, newScriptId)
        // When the old id was unknown locally, the new id is appended instead.
        if (!availableChanged && !availableStateTrees.contains(newScriptId)) {
            availableStateTrees += newScriptId
        }

        // Package and default flag are read before the old records are removed; afterwards
        // packageIdForTree could only infer from the old id.
        val oldPackageId = packageIdForTree(oldScriptId)
        val oldWasDefault = oldScriptId in defaultStateTrees
        stateTreeDisplayNames.remove(oldScriptId)
        stateTreePackageIds.remove(oldScriptId)
        defaultStateTrees.remove(oldScriptId)
        registerStateTreePackage(newScriptId, packageId, packageDisplayName, packageEntryTree)
        // A default tree stays default under its new id and marks its new package too.
        if (oldWasDefault) {
            defaultStateTrees += newScriptId
            packageIdForTree(newScriptId).takeIf { it.isNotBlank() }?.let { defaultStateTreePackages += it }
        }
        // Both packages are rechecked: the old one may have lost its last default and the new one
        // may have gained one.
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
        // The editor tree follows the rename whenever either list held the old id, not only when
        // it pointed at that id.
        if (editorTreeId == oldScriptId || availableChanged || bindingChanged) {
            editorTreeId = newScriptId
        }
        selectedPackageId = packageIdForTree(newScriptId)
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
        // Bindings are saved only when the bound list held the old id and the caller asked for a
        // save.
        if (syncBindings && bindingChanged) {
            autoSaveBindings()
        }
    }

    /**
     * Applies one server answer to a request this screen sent. A failure changes no state: the
     * server message, or a generic localized text when blank, goes to the status line and the
     * player's chat. On success the operation name selects the update; for package operations
     * sourceTreeId carries the package id and treeId the entry or new id. Operation names not
     * listed only show a status line.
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
                // Create and copy results select the new tree, which switches to the tree view and
                // rebuilds.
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
                // A create_package result registers just its entry tree; a copied package falls
                // back to its entry tree alone when the server listed no trees, and its default
                // markers then come from the server's defaultTreeIds list.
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
                // A blank new id falls back to the old one, so a name-only rename keeps the id.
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
                selectedTreeIdAfterApply = treeId
            )

            "delete" -> removeConfirmedStateTree(treeId)
        }
        // The success text is built after the state update, so it shows the new names; for a
        // deleted tree the stored name is already gone and only the fallback label with the short
        // id appears.
        showStatus(message.ifBlank { successMessage(operation, treeId, sourceTreeId) })
    }

    /** 自动保存当前绑定到服务端 */
    private fun autoSaveBindings() {
        // The whole bound list is sent each time as a copy, not a difference; targetKind picks the
        // NPC or player payload, and both carry entityId.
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
        // Target is the selected tree, else the selected package's entry tree, else the first
        // bound tree; with none of these nothing is sent.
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
        // The id is the first free "default_npc" style id and the name its underscore-to-space
        // form; nothing is added locally until the create_package result arrives.
        val packageId = nextPackageId()
        val displayName = packageDisplayNameFallback(packageId)
        DbeNpc.LOGGER.info(
            "state_tree.operation_trace client.send operation={} package={} displayName={}",
            "create_package", packageId, displayName
        )
        PacketDistributor.sendToServer(C2SCreateStateTreePackagePayload(packageId, displayName))
        showStatus(bindingText("status.creating_package", displayName))
    }

    /**
     * A blank package id is the unassigned group and cannot be renamed. The centred dialog
     * prefills the name from the inline draft when non-blank, else the stored name, and the id
     * field from the current id. Its widgets are never added to the screen's widget list, so
     * drawing, clicks, keys and focus are routed by hand while renameDialog is set.
     */
    private fun openRenamePackageDialog() {
        val packageId = selectedPackageId ?: return
        if (packageId.isBlank()) {
            showStatus(bindingText("error.rename_legacy_tree"))
            return
        }
        val dialogWidth = RENAME_DIALOG_WIDTH
        val dialogHeight = RENAME_DIALOG_HEIGHT
        val dialogX = (width - dialogWidth) / 2
        val dialogY = (height - dialogHeight) / 2
        val nameField = EditBox(
            font, dialogX + 18, dialogY + 38, 248, 18,
            Component.translatable("screen.dbe_npc.binding_editor.option.package_name")
        )
        nameField.setMaxLength(64)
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
            // The handler reads renameDialog when clicked, so it acts on whichever dialog is open
            // at that moment.
            renameDialog?.let(::renameSelectedPackage)
        }.bounds(dialogX + dialogWidth - 130, dialogY + dialogHeight - 32, 56, 20).build()
        val cancel = Button.builder(
            Component.translatable("screen.dbe_npc.binding_editor.button.cancel")
        ) {
            closeRenamePackageDialog()
        }.bounds(dialogX + dialogWidth - 66, dialogY + dialogHeight - 32, 48, 20).build()
        val dialog = RenamePackageDialog(packageId, nameField, idField, confirm, cancel)
        // Focus leaves the inline field so keys and characters reach only the dialog.
        packageNameField?.setFocused(false)
        renameDialog = dialog
        focusRenameDialogField(dialog, nameField)
    }

    /**
     * The typed id goes through StateTreePackageManifest.cleanPackageId and a blank name falls
     * back to the id-derived name. When both equal the current values the dialog closes with an
     * unchanged status and no request; otherwise the request is sent and local records wait for
     * the rename_package result.
     */
    private fun renameSelectedPackage(dialog: RenamePackageDialog) {
        val oldPackageId = dialog.packageId
        val packageId = StateTreePackageManifest.cleanPackageId(dialog.packageIdField.value)
        val displayName = dialog.displayNameField.value.trim()
            .ifBlank { packageDisplayNameFallback(packageId) }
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

    /**
     * Only the request is sent here; the package and its trees leave the local records in
     * removeConfirmedStateTreePackage once the result arrives.
     */
    private fun deleteSelectedPackage() {
        val packageId = selectedPackageId ?: return
        if (packageId.isBlank()) {
            showStatus(bindingText("error.delete_legacy_tree"))
            return
        }
        DbeNpc.LOGGER.info(
            "state_tree.operation_trace client.send operation={} package={}",
            "delete_package", packageId
        )
        PacketDistributor.sendToServer(C2SDeleteStateTreePackagePayload(packageId))
        showStatus(bindingText("status.deleting_package", packageDisplayName(packageId)))
    }

    /**
     * The target id is derived from the source: a package "pets" is copied to "pets_copy", or
     * "pets_copy_2" when that is taken.
     */
    private fun copySelectedPackage() {
        val sourcePackageId = selectedPackageId ?: return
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
        PacketDistributor.sendToServer(C2SCopyStateTreePackagePayload(sourcePackageId, targetPackageId))
        showStatus(bindingText("status.copying_package", packageDisplayName(sourcePackageId)))
    }

    /**
     * The new id comes from nextStateTreeId for the selected package; the tree appears only after
     * the create result registers it.
     */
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

    /**
     * The tree must still be available; local removal happens in removeConfirmedStateTree after
     * the result.
     */
    private fun deleteSelectedStateTree() {
        val id = selectedTreeId?.takeIf { it in availableStateTrees } ?: return
        DbeNpc.LOGGER.info(
            "state_tree.operation_trace client.send operation={} tree={}",
            "delete",
            id
        )
        PacketDistributor.sendToServer(C2SDeleteStateTreeDocumentPayload(id))
        showStatus(bindingText("status.deleting_tree", stateTreeDisplayName(id)))
    }

    /**
     * The copy's id comes from nextCopiedStateTreeId; the copy is registered and selected when the
     * copy result arrives.
     */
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

    /**
     * Writes the package name and entry tree first so every registerAvailableStateTree call
     * forwards final values to the parent, then registers each distinct non-blank tree without
     * selecting it. It then selects the package and entry tree and either stays in package view,
     * scrolling the package into view, or enters the tree view; widgets are rebuilt last because a
     * registration may already have switched the mode.
     */
    private fun registerPackageResult(
        packageId: String,
        packageDisplayName: String,
        entryTreeId: String,
        treeIds: List<String>,
        treeDisplayNames: Map<String, String>,
        enterTreeView: Boolean
    ) {
        val cleanPackageId = packageId.trim()
        if (cleanPackageId.isBlank()) return
        val cleanDisplayName = packageDisplayName.trim().ifBlank { packageDisplayNameFallback(cleanPackageId) }
        // The entry tree is stored as a local id so packageEntryTreeId can rebuild the full id for
        // this package.
        val entryLocalId = localTreeId(entryTreeId)
        stateTreePackageDisplayNames[cleanPackageId] = cleanDisplayName
        stateTreePackageEntryTrees[cleanPackageId] = entryLocalId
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
        // The entry id sent by the server wins; otherwise the package's resolved entry tree is
        // used.
        selectedTreeId = entryTreeId.takeIf { it.isNotBlank() } ?: this.packageEntryTreeId(cleanPackageId)
        editorTreeId = selectedTreeId ?: ""
        packageNameDraft = cleanDisplayName
        viewMode = if (enterTreeView) ViewMode.TREE_LIST else ViewMode.PACKAGE_LIST
        if (viewMode == ViewMode.PACKAGE_LIST) {
            scrollSelectedPackageIntoView(cleanPackageId)
        } else {
            selectedTreeId?.let(::scrollSelectedTreeIntoView)
        }
        buildWidgets()
    }

    /**
     * When the id changed, each renamed tree is paired with the old tree that has the same local
     * id, or with the id packagedTreeId builds from the old package, and moved by
     * replaceAvailableStateTree without saving. Binding changes are collected so one save follows.
     * The old package is dropped locally and in the parent, and every tree of the new package is
     * re-sent to the parent with the new name and entry tree.
     */
    private fun renameConfirmedPackage(
        oldPackageId: String,
        newPackageId: String,
        displayName: String,
        renamedTreeIds: List<String>,
        renamedTreeDisplayNames: Map<String, String>
    ) {
        val oldId = oldPackageId.trim()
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
                    // The fallback path follows packagedTreeId: old package "guards" and local id
                    // "patrol" give "dbe_npc:state_trees/guards/patrol".
                    val oldTreeId = oldTreesByLocalId[localId] ?: packagedTreeId(oldId, localId)
                    // A non-blank name from the server wins, else the name stored for the old tree
                    // carries over.
                    val display = renamedTreeDisplayNames[newTreeId]?.trim()?.takeIf { it.isNotBlank() }
                        ?: stateTreeDisplayNames[oldTreeId].orEmpty()
                    replaceAvailableStateTree(
                        oldTreeId = oldTreeId,
                        newTreeId = newTreeId,
                        displayName = display,
                        packageId = newId,
                        packageDisplayName = cleanDisplayName,
                        packageEntryTree = previousEntryTree,
                        syncBindings = false
                    )
                    if (oldTreeId in currentStateTreeBindings || newTreeId in currentStateTreeBindings) bindingChanged = true
                }
            cleanupPackageIfEmpty(oldId)
            parent.removeStateTreePackage(oldId)
        }
        // Name and entry tree are written for name-only renames as well, where the id is unchanged
        // and the loop above is skipped.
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
        // Always ends in package view with the renamed package selected and scrolled into view.
        viewMode = ViewMode.PACKAGE_LIST
        scrollSelectedPackageIntoView(newId)
        if (bindingChanged) autoSaveBindings()
        buildWidgets()
    }

    /**
     * Deletes a confirmed tree from every local record, recomputes its package's defaults and
     * drops the package when empty. A deleted selected tree is replaced by the package's entry or
     * first tree; when the package is now empty the view falls back to the package list and the
     * first package. Bindings are saved every time, even if the tree was not bound.
     */
    private fun removeConfirmedStateTree(treeId: String) {
        val id = treeId.trim()
        if (id.isBlank()) return
        val packageId = packageIdForTree(id)
        currentStateTreeBindings.remove(id)
        availableStateTrees.remove(id)
        stateTreeDisplayNames.remove(id)
        stateTreePackageIds.remove(id)
        defaultStateTrees.remove(id)
        // Runs after the tree left the default set, so the package marker disappears when it was
        // the package's last default.
        updatePackageDefaultMarkers(packageId)
        cleanupPackageIfEmpty(packageId)
        parent.removeAvailableStateTree(id)
        if (selectedTreeId == id) {
            selectedTreeId = packageEntryTreeId(packageId) ?: treesInPackage(packageId).firstOrNull()
        }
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

    /**
     * Replaces one package's default trees with a checked list: the given ids or, when null, the
     * package's current defaults. Only trimmed ids still available and belonging to that package
     * are kept; the package marker follows whether any remain, and the parent receives the same
     * list. Defaults [a, b] with b deleted leave only a; with none left the marker is removed.
     */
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
        // Every default tied to the package is cleared before adding, so trees absent from the
        // list lose their mark.
        defaultStateTrees.removeIf { packageIdForTree(it) == cleanPackageId }
        defaultStateTrees.addAll(validDefaultTrees)
        if (validDefaultTrees.isEmpty()) defaultStateTreePackages.remove(cleanPackageId) else defaultStateTreePackages.add(cleanPackageId)
        parent.updateDefaultStateTreePackage(cleanPackageId, validDefaultTrees)
    }

    /**
     * Takes the server's full default list for a package: defaults on the package's available
     * trees are cleared, then each listed tree still available is marked. The tree named by the
     * result is selected and scrolled to when still available; otherwise only the package is
     * selected and scrolled into view. Widgets are rebuilt at the end.
     */
    private fun applyDefaultStateTreePackageSnapshot(
        packageId: String,
        defaultTreeIds: List<String>,
        selectedTreeIdAfterApply: String
    ) {
        val cleanPackageId = packageId.trim()
        if (cleanPackageId.isBlank()) return
        availableStateTrees
            .filter { packageIdForTree(it) == cleanPackageId }
            .forEach(defaultStateTrees::remove)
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
        parent.updateDefaultStateTreePackage(cleanPackageId, validDefaultTrees)
        buildWidgets()
    }

    /**
     * Removes the package and all of its trees from every local record and from the bindings,
     * tells the parent, returns to the package list with the first remaining package selected and
     * saves bindings unconditionally.
     */
    private fun removeConfirmedStateTreePackage(packageId: String) {
        val cleanPackageId = packageId.trim()
        if (cleanPackageId.isBlank()) return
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
        selectedPackageId = allPackageIds().firstOrNull()
        selectedTreeId = selectedPackageId?.let(::packageEntryTreeId)
        packageNameDraft = selectedPackageId?.let(::packageDisplayName).orEmpty()
        editorTreeId = selectedTreeId.orEmpty()
        selectedPackageId?.let(::scrollSelectedPackageIntoView)
        autoSaveBindings()
        buildWidgets()
    }

    /**
     * Package operations read the package id from sourceTreeId, tree operations the tree id from
     * createdTreeId; unknown operations show the raw id.
     */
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

    /**
     * Each package lands in exactly one list: the bound list when any of its trees is bound, else
     * the unbound list. Trees with no package contribute a blank id, shown as the unassigned
     * entry.
     */
    private fun enabledPackageRows(): List<StateTreeListRow> = allPackageIds()
        .filter(::packageHasEnabledTree)
        .map(StateTreeListRow::Package)

    private fun disabledPackageRows(): List<StateTreeListRow> = allPackageIds()
        .filterNot(::packageHasEnabledTree)
        .map(StateTreeListRow::Package)

    /**
     * Scans all of the package's trees on each call; rows are rebuilt on every frame and click
     * rather than cached.
     */
    private fun packageHasEnabledTree(packageId: String) = treesInPackage(packageId).any { it in currentStateTreeBindings }

    private fun treeRows(): List<StateTreeListRow> = selectedPackageId
        ?.let(::treesInPackage)
        .orEmpty()
        .map(StateTreeListRow::Tree)

    /**
     * Bound and unbound trees of the selected package, in treesInPackage order; with no selected
     * package both are empty.
     */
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

    /**
     * Replaces in place and reports whether the old id was present. [a, b, c] with b → d gives [a,
     * d, c]; when d already exists, as in [a, b, d], b is only removed, giving [a, d], so no
     * duplicate appears.
     */
    private fun replaceStateTreeId(
        list: MutableList<String>,
        oldId: String,
        newId: String
    ): Boolean {
        val index = list.indexOf(oldId)
        if (index < 0) return false
        list.removeAt(index)
        if (newId !in list) {
            list.add(index.coerceAtMost(list.size), newId)
        }
        return true
    }

    /**
     * Returns the window of rows for the given offset, clamped so the window stays full: 10 rows,
     * 7 slots and offset 5 clamp to 3 and show rows 3 to 9.
     */
    private fun <T> visibleRows(rows: List<T>, slots: Int, scrollOffset: Int): List<T> {
        if (rows.size <= slots) return rows
        val maxOffset = (rows.size - slots).coerceAtLeast(0)
        return rows.drop(scrollOffset.coerceIn(0, maxOffset)).take(slots)
    }

    /**
     * Negative scrollY (wheel down) moves one row down, positive one row up, clamped to 0 …
     * rowCount − slots; a list that fits its slots always returns 0.
     */
    private fun scrolledOffset(rowCount: Int, slots: Int, currentOffset: Int, scrollY: Double): Int {
        if (rowCount <= slots) return 0
        val delta = if (scrollY < 0.0) 1 else -1
        val maxOffset = rowCount - slots
        return (currentOffset + delta).coerceIn(0, maxOffset)
    }

    /**
     * Puts the package row at the top where possible, clamped so the window stays full: index 8 of
     * 10 rows with 7 slots gives offset 3. An unknown package resets to 0.
     */
    private fun scrollToPackage(rows: List<StateTreeListRow>, packageId: String, slots: Int): Int {
        val index = rows.indexOfFirst { it is StateTreeListRow.Package && it.packageId == packageId }
        if (index < 0) return 0
        return index.coerceIn(0, (rows.size - slots).coerceAtLeast(0))
    }

    /**
     * Scrolls whichever list currently holds the package, decided by whether any of its trees is
     * bound.
     */
    private fun scrollSelectedPackageIntoView(packageId: String) {
        val currentLayout = layout()
        if (packageHasEnabledTree(packageId)) {
            enabledScroll = scrollToPackage(enabledPackageRows(), packageId, currentLayout.enabledSlots)
        } else {
            disabledScroll = scrollToPackage(disabledPackageRows(), packageId, currentLayout.disabledSlots)
        }
    }

    private fun scrollToTree(rows: List<StateTreeListRow>, id: String, slots: Int): Int {
        val selection = rows.indexOfFirst { it is StateTreeListRow.Tree && it.id == id }
        if (selection < 0) return 0
        return selection.coerceIn(0, (rows.size - slots).coerceAtLeast(0))
    }

    /**
     * Same clamping rule as scrollToPackage, applied to plain tree ids.
     */
    private fun scrollToTreeId(ids: List<String>, id: String, slots: Int): Int {
        val selection = ids.indexOf(id)
        if (selection < 0) return 0
        return selection.coerceIn(0, (ids.size - slots).coerceAtLeast(0))
    }

    /**
     * Moves the bound list when the tree is bound, else the unbound list.
     */
    private fun scrollSelectedTreeIntoView(id: String) {
        val bounds = layout()
        if (currentStateTreeBindings.contains(id)) {
            enabledScroll = scrollToTreeId(enabledStateTrees(), id, bounds.enabledSlots)
        } else {
            disabledScroll = scrollToTreeId(disabledStateTrees(), id, bounds.disabledSlots)
        }
    }

    /**
     * Target package is the selected one, else the first non-blank package, else "default_npc".
     * The local id "main" is tried first, then state_tree_2, state_tree_3 and so on; with main and
     * state_tree_2 taken the result ends in "/state_tree_3".
     */
    private fun nextStateTreeId(): String {
        val packageId = selectedPackageId?.takeIf(String::isNotBlank)
            ?: allPackageIds().firstOrNull(String::isNotBlank)
            ?: "default_npc"
        val existing = availableStateTrees.toSet()
        val base = packagedTreeId(packageId, "main")
        if (base !in existing) return base
        var index = 2
        while (packagedTreeId(packageId, "state_tree_$index") in existing) {
            index++
        }
        return packagedTreeId(packageId, "state_tree_$index")
    }

    /**
     * Returns "default_npc", then "default_npc_2", "default_npc_3" and so on until an unused id is
     * found; the blank unassigned id is ignored.
     */
    private fun nextPackageId(): String {
        val existing = allPackageIds().filter(String::isNotBlank).toSet()
        val base = "default_npc"
        if (base !in existing) return base
        var index = 2
        while ("${base}_$index" in existing) index++
        return "${base}_$index"
    }

    /**
     * Same counting as nextPackageId, starting from the source id plus "_copy".
     */
    private fun nextCopiedPackageId(sourcePackageId: String): String {
        val existing = allPackageIds().filter(String::isNotBlank).toSet()
        val base = "${sourcePackageId}_copy"
        if (base !in existing) return base
        var index = 2
        while ("${base}_$index" in existing) index++
        return "${base}_$index"
    }

    /**
     * Appends _2, _3 and so on to the base from copiedStateTreeBaseId until no available tree has
     * that id.
     */
    private fun nextCopiedStateTreeId(sourceId: String): String {
        val existing = availableStateTrees.toSet()
        val base = copiedStateTreeBaseId(sourceId)
        if (base !in existing) return base
        var index = 2
        while ("${base}_$index" in existing) index++
        return "${base}_$index"
    }

    /**
     * Null for a package without trees. The full entry id is rebuilt from the stored local entry
     * id; when no such tree exists the package's first tree in availableStateTrees order is used,
     * not the display order.
     */
    private fun packageEntryTreeId(packageId: String): String? {
        val packageTrees = availableStateTrees.filter { packageIdForTree(it) == packageId }
        if (packageTrees.isEmpty()) return null
        val entryTree = packageEntryTreeForPackage(packageId)
        val entryId = packagedTreeId(packageId, entryTree)
        return packageTrees.firstOrNull { it == entryId } ?: packageTrees.firstOrNull()
    }

    // A blank local id falls back to the package's "main" tree.
    private fun packagedTreeId(packageId: String, localTreeId: String): String {
        // The namespace is fixed: package "guards" with local id "patrol" gives
        // "dbe_npc:state_trees/guards/patrol".
        return "dbe_npc:state_trees/$packageId/${localTreeId.trim().ifBlank { "main" }}"
    }

    /**
     * An id that does not parse just gets "_copy" appended. Otherwise the namespace is kept and
     * the segments from StateTreeIdRules.treeSegments decide: with segments [guards, patrol] the
     * copy is "dbe_npc:state_trees/guards/patrol_copy" in the same package; with a single segment
     * [guards] it becomes the main tree of a new package, "dbe_npc:state_trees/guards_copy/main".
     */
    private fun copiedStateTreeBaseId(sourceId: String): String {
        val location = ResourceLocation.tryParse(sourceId.trim()) ?: return "${sourceId}_copy"
        val namespace = location.namespace.ifBlank { "dbe_npc" }
        val segments = StateTreeIdRules.treeSegments(location)
        return if (segments.size >= 2) {
            "$namespace:state_trees/${segments.dropLast(1).joinToString("/")}/${segments.last()}_copy"
        } else {
            val packageId = segments.firstOrNull()?.takeIf(String::isNotBlank) ?: "default_npc"
            "$namespace:state_trees/${packageId}_copy/main"
        }
    }

    /**
     * An explicit package id wins over the inferred one; with neither, the mapping is removed and
     * the tree shows under the unassigned entry. Name and entry tree are overwritten only by
     * non-blank arguments; otherwise missing values get the id-derived name and "main", and
     * existing ones are kept.
     */
    private fun registerStateTreePackage(
        treeId: String,
        packageId: String = "",
        packageDisplayName: String = "",
        packageEntryTree: String = "",
    ) {
        val cleanTreeId = treeId.trim()
        if (cleanTreeId.isBlank()) return
        val cleanPackageId = packageId.trim().ifBlank { inferPackageId(cleanTreeId) }
        if (cleanPackageId.isBlank()) {
            stateTreePackageIds.remove(cleanTreeId)
            return
        }
        stateTreePackageIds[cleanTreeId] = cleanPackageId
        val cleanDisplayName = packageDisplayName.trim()
        if (cleanDisplayName.isNotBlank()) {
            stateTreePackageDisplayNames[cleanPackageId] = cleanDisplayName
        } else if (stateTreePackageDisplayNames[cleanPackageId].isNullOrBlank()) {
            stateTreePackageDisplayNames[cleanPackageId] = packageDisplayNameFallback(cleanPackageId)
        }
        val entryTree = packageEntryTree.trim()
        if (entryTree.isNotBlank()) {
            stateTreePackageEntryTrees[cleanPackageId] = entryTree
        } else if (stateTreePackageEntryTrees[cleanPackageId].isNullOrBlank()) {
            stateTreePackageEntryTrees[cleanPackageId] = "main"
        }
    }

    /**
     * Once no available tree maps to the package, its name, entry tree and default marker are
     * dropped, which also removes it from allPackageIds.
     */
    private fun cleanupPackageIfEmpty(packageId: String) {
        if (packageId.isBlank()) return
        if (availableStateTrees.any { packageIdForTree(it) == packageId }) return
        stateTreePackageDisplayNames.remove(packageId)
        stateTreePackageEntryTrees.remove(packageId)
        defaultStateTreePackages.remove(packageId)
    }

    /**
     * A stored non-blank package id wins; otherwise the id is inferred, and "" comes back when
     * neither gives one.
     */
    private fun packageIdForTree(treeId: String): String {
        val id = treeId.trim()
        stateTreePackageIds[id]?.takeIf(String::isNotBlank)?.let { return it }
        return inferPackageId(id)
    }

    /**
     * Ids that are not valid resource locations belong to no package.
     */
    private fun inferPackageId(treeId: String): String {
        val location = ResourceLocation.tryParse(treeId.trim()) ?: return ""
        return StateTreeIdRules.packageId(location).orEmpty()
    }

    /**
     * Unparseable ids fall back to "main", the same default packagedTreeId uses for a blank local
     * id.
     */
    private fun localTreeId(treeId: String): String {
        val location = ResourceLocation.tryParse(treeId.trim()) ?: return "main"
        return StateTreeIdRules.treeLocalId(location)
    }

    /**
     * The union of all three sources lists a package known only by its name or entry tree as well.
     * Sorting is case-insensitive by display name using Locale.ROOT, so the order does not depend
     * on the system locale, with the id breaking ties.
     */
    private fun allPackageIds(): List<String> {
        return (stateTreePackageDisplayNames.keys + stateTreePackageEntryTrees.keys + availableStateTrees.map(::packageIdForTree))
            .distinct()
            .sortedWith(compareBy<String> { packageDisplayName(it).lowercase(Locale.ROOT) }.thenBy { it })
    }

    /**
     * The blank id is the group of trees without a package and gets the localized unassigned
     * label.
     */
    private fun packageDisplayName(packageId: String): String {
        if (packageId.isBlank()) return bindingText("list.unassigned")
        return stateTreePackageDisplayNames[packageId]?.takeIf(String::isNotBlank) ?: packageDisplayNameFallback(packageId)
    }

    private fun packageEntryTreeForPackage(packageId: String): String {
        // A package with no stored entry tree uses the local id "main".
        return stateTreePackageEntryTrees[packageId]?.takeIf(String::isNotBlank) ?: "main"
    }

    /**
     * Underscores become spaces: "default_npc_2" shows as "default npc 2"; an id that trims to
     * blank is returned unchanged.
     */
    private fun packageDisplayNameFallback(packageId: String): String {
        return packageId.replace('_', ' ').trim().ifBlank { packageId }
    }

    /**
     * Painter's order: background, widgets, title, labels, lists, status, hint, and the rename
     * dialog last so its overlay covers everything else.
     */
    override fun render(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        renderBackground(guiGraphics, mouseX, mouseY, partialTick)
        super.render(guiGraphics, mouseX, mouseY, partialTick)
        guiGraphics.drawCenteredString(font, title, width / 2, 16, 0xFFFFFF)
        renderLabels(guiGraphics)
        renderList(guiGraphics, mouseX, mouseY)
        renderStatus(guiGraphics)
        renderHint(guiGraphics)
        renderRenameDialog(guiGraphics, mouseX, mouseY, partialTick)
    }

    /**
     * An opaque full-screen fill replaces the default background.
     */
    override fun renderBackground(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        guiGraphics.fill(0, 0, width, height, 0xFF15171B.toInt())
    }

    /**
     * Titles sit above the bound and unbound lists; in tree view a caption naming the selected
     * package is added beside the back button.
     */
    private fun renderLabels(guiGraphics: GuiGraphics) {
        val layout = layout()
        if (viewMode == ViewMode.PACKAGE_LIST) {
            guiGraphics.drawString(font, Component.translatable("screen.dbe_npc.binding_editor.enabled_state_tree_packages"), layout.panelX, layout.enabledTitleY, 0xFFE8EAED.toInt())
            guiGraphics.drawString(font, Component.translatable("screen.dbe_npc.binding_editor.disabled_state_tree_packages"), layout.panelX, layout.disabledTitleY, 0xFFE8EAED.toInt())
            return
        }
        // The caption is cut to panelWidth − 96 so it fits to the right of the 82-pixel back
        // button.
        guiGraphics.drawString(font, fitText(bindingText("list.package", packageDisplayText(selectedPackageId.orEmpty())), layout.panelWidth - 96), layout.panelX + 90, 42, 0xFFE8EAED.toInt())
        guiGraphics.drawString(font, Component.translatable("screen.dbe_npc.binding_editor.enabled_state_trees"), layout.panelX, layout.enabledTitleY, 0xFFE8EAED.toInt())
        guiGraphics.drawString(font, Component.translatable("screen.dbe_npc.binding_editor.disabled_state_trees"), layout.panelX, layout.disabledTitleY, 0xFFE8EAED.toInt())
    }

    /**
     * The list pair drawn depends only on viewMode; both share the action bar drawn between them.
     */
    private fun renderList(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        if (viewMode == ViewMode.TREE_LIST) {
            renderTreeLists(guiGraphics, mouseX, mouseY)
            return
        }
        renderPackageLists(guiGraphics, mouseX, mouseY)
    }

    /**
     * The action bar is drawn between the two lists, in the band bindingActionAt tests.
     */
    private fun renderPackageLists(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val layout = layout()
        renderPackageListBox(guiGraphics, enabledPackageRows(), enabledScroll, layout.panelX, layout.enabledListY, layout.panelWidth, layout.enabledSlots, layout.rowHeight, mouseX, mouseY)
        renderBindingActions(guiGraphics, mouseX, mouseY)
        renderPackageListBox(guiGraphics, disabledPackageRows(), disabledScroll, layout.panelX, layout.disabledListY, layout.panelWidth, layout.disabledSlots, layout.rowHeight, mouseX, mouseY)
    }

    /**
     * The frame always covers every slot, even with few rows, so the clickable area matches rowAt.
     * An empty window shows a placeholder; otherwise each visible row is drawn with hover tested
     * on the row's own band.
     */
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
        if (visibleRows.isEmpty()) {
            guiGraphics.drawString(font, Component.translatable("screen.dbe_npc.binding_editor.empty_state_tree_list"), x + 6, y + 6, 0xFF9DA7B3.toInt())
            return
        }
        visibleRows.forEachIndexed { index, row ->
            val rowY = y + index * rowHeight
            val hovered = mouseX >= x && mouseX <= x + width && mouseY >= rowY && mouseY < rowY + rowHeight
            when (row) {
                is StateTreeListRow.Package -> renderPackageRow(guiGraphics, row.packageId, hovered, x, rowY, width, rowHeight)
                is StateTreeListRow.Tree -> renderTreeRow(guiGraphics, row.id, hovered, x, rowY, width, rowHeight)
            }
        }
        // Position counter shown only when the list overflows its slots
        if (rows.size > slots) {
            // With 10 rows, 7 slots and offset 5, first = min(5, 3) + 1 = 4 and last = 10, so the
            // counter reads "4-10/10".
            val first = scrollOffset.coerceIn(0, rows.size - slots) + 1
            val last = (first + visibleRows.size - 1).coerceAtMost(rows.size)
            val counter = "$first-$last/${rows.size}"
            guiGraphics.drawString(font, counter, x + width - font.width(counter) - 6, y + height - 11, 0xFF9DA7B3.toInt())
        }
    }

    /**
     * Same arrangement as the package view, fed with the selected package's bound and unbound
     * trees.
     */
    private fun renderTreeLists(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val layout = layout()
        renderTreeListBox(guiGraphics, enabledStateTrees(), enabledScroll, layout.panelX, layout.enabledListY, layout.panelWidth, layout.enabledSlots, layout.rowHeight, mouseX, mouseY)
        renderBindingActions(guiGraphics, mouseX, mouseY)
        renderTreeListBox(guiGraphics, disabledStateTrees(), disabledScroll, layout.panelX, layout.disabledListY, layout.panelWidth, layout.disabledSlots, layout.rowHeight, mouseX, mouseY)
    }

    /**
     * Mirrors renderPackageListBox on plain tree ids, with the same placeholder, hover band and
     * position counter.
     */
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

    /**
     * Selection beats hover for the row fill, and 0 means no fill. A filled square marks the
     * selected package, and the default marker is appended when the package holds a default tree.
     */
    private fun renderPackageRow(guiGraphics: GuiGraphics, packageId: String, hovered: Boolean, x: Int, rowY: Int, width: Int, rowHeight: Int) {
        val selected = selectedPackageId == packageId
        val fill = if (selected) 0xFF3A3A3A.toInt() else if (hovered) 0xFF282828.toInt() else 0
        if (fill != 0) {
            guiGraphics.fill(x + 1, rowY + 1, x + width - 1, rowY + rowHeight - 1, fill)
        }
        val defaultMarker = if (defaultStateTreePackages.contains(packageId)) bindingText("marker.default") else ""
        val text = (if (selected) "■" else "□") + " " + packageDisplayText(packageId) + defaultMarker
        guiGraphics.drawString(font, fitText(text, width - 12), x + 6, rowY + 6, 0xFFE8EAED.toInt())
    }

    /**
     * Same scheme as package rows, keyed on selectedTreeId and on defaultStateTrees for the
     * marker.
     */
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

    /**
     * Draws the bar in the same band bindingActionAt tests and highlights the segment it reports
     * for the frame's pointer. Package view shows two segments and tree view four, in the order
     * bindingActionAt maps them.
     */
    private fun renderBindingActions(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val layout = layout()
        val action = bindingActionAt(mouseX.toDouble(), mouseY.toDouble())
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
        // Integer width: at panelWidth 461 with four segments each is 115 pixels, and the last
        // runs from 345 to 461, 116 pixels.
        val segmentWidth = layout.panelWidth / segments.size
        segments.forEachIndexed { index, (segmentAction, text) ->
            val startX = layout.panelX + segmentWidth * index
            // The last segment absorbs the remainder of the integer division
            val endX = if (index == segments.lastIndex) layout.panelX + layout.panelWidth else startX + segmentWidth
            if (action == segmentAction) {
                guiGraphics.fill(startX, layout.bindingActionY, endX, layout.bindingActionY + 20, 0xFF2C2C2C.toInt())
            }
            // A one-pixel divider, 16 pixels tall, separates each segment from the previous one.
            if (index > 0) {
                guiGraphics.fill(startX, layout.bindingActionY + 2, startX + 1, layout.bindingActionY + 18, 0xFF565656.toInt())
            }
            // Labels are cut to the segment width minus 4 and centred horizontally within it.
            val label = fitText(text.string, endX - startX - 4)
            guiGraphics.drawString(font, label, startX + (endX - startX) / 2 - font.width(label) / 2, layout.bindingActionY + 6, 0xFFE8EAED.toInt())
        }
    }

    /**
     * The hint text changes with the view mode and is cut to the panel width.
     */
    private fun renderHint(guiGraphics: GuiGraphics) {
        val layout = layout()
        val key = if (viewMode == ViewMode.PACKAGE_LIST) "screen.dbe_npc.binding_editor.list_hint_packages" else "screen.dbe_npc.binding_editor.list_hint_trees"
        guiGraphics.drawString(font, fitText(Component.translatable(key).string, layout.panelWidth), layout.panelX, layout.hintY, 0xFFB9C2CC.toInt())
    }

    /**
     * Positions are synced every frame because the screen can be resized while the dialog is open
     * and buildWidgets does not recreate the dialog's widgets. The pose is pushed and popped so
     * the depth shift affects only the dialog.
     */
    private fun renderRenameDialog(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        val dialog = renameDialog ?: return
        syncRenameDialogFields(dialog)
        val x = (width - RENAME_DIALOG_WIDTH) / 2
        val y = (height - RENAME_DIALOG_HEIGHT) / 2
        guiGraphics.pose().pushPose()
        // Lift the dialog above the rest of the screen
        guiGraphics.pose().translate(0.0, 0.0, 400.0)
        // A dark overlay across the whole screen dims everything behind the dialog.
        guiGraphics.fill(0, 0, width, height, 0xE6000000.toInt())
        guiGraphics.fill(x, y, x + RENAME_DIALOG_WIDTH, y + RENAME_DIALOG_HEIGHT, 0xEE101010.toInt())
        drawThinBorder(guiGraphics, x, y, RENAME_DIALOG_WIDTH, RENAME_DIALOG_HEIGHT, 0xFF565656.toInt())
        guiGraphics.drawCenteredString(font, Component.translatable("screen.dbe_npc.binding_editor.dialog.rename_package.title"), width / 2, y + 10, 0xFFE8EAED.toInt())
        guiGraphics.drawString(font, Component.translatable("screen.dbe_npc.binding_editor.option.package_name"), x + 18, y + 27, 0xFFE8EAED.toInt())
        dialog.displayNameField.render(guiGraphics, mouseX, mouseY, partialTick)
        guiGraphics.drawString(font, Component.translatable("screen.dbe_npc.binding_editor.option.package_id"), x + 18, y + 59, 0xFFE8EAED.toInt())
        dialog.packageIdField.render(guiGraphics, mouseX, mouseY, partialTick)
        dialog.confirmButton.render(guiGraphics, mouseX, mouseY, partialTick)
        dialog.cancelButton.render(guiGraphics, mouseX, mouseY, partialTick)
        guiGraphics.pose().popPose()
    }

    /**
     * Non-left buttons are swallowed, and positions are synced before hit testing. The two buttons
     * are tried first; a click on a field moves focus to it and then forwards the click for cursor
     * placement, and a click elsewhere clears focus but keeps the dialog open. The click is always
     * reported as handled.
     */
    private fun handleRenameDialogClick(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val dialog = renameDialog ?: return false
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            return true
        }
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
            focusRenameDialogField(dialog, null)
        }
        return true
    }

    /**
     * Escape closes only the dialog, Enter on either keyboard submits, Tab toggles fields, and
     * every other key goes to the focused field; all keys count as handled.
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
            // From no focus, Tab goes to the name field; from the name field it goes to the id
            // field, and from there back to the name field.
            val focusDisplay = !dialog.displayNameField.isFocused
            focusRenameDialogField(dialog, if (focusDisplay) dialog.displayNameField else dialog.packageIdField)
            true
        }
        else -> {
            focusedRenameDialogField(dialog)?.keyPressed(keyCode, scanCode, modifiers)
            true
        }
    }

    /**
     * Same offsets as openRenamePackageDialog; the button row at y + 100 equals dialogY + 132 − 32
     * used when the buttons were built.
     */
    private fun syncRenameDialogFields(dialog: RenamePackageDialog) {
        val x = (width - RENAME_DIALOG_WIDTH) / 2
        val y = (height - RENAME_DIALOG_HEIGHT) / 2
        dialog.displayNameField.setX(x + 18)
        dialog.displayNameField.setY(y + 38)
        dialog.displayNameField.setWidth(248)
        dialog.packageIdField.setX(x + 18)
        dialog.packageIdField.setY(y + 70)
        dialog.packageIdField.setWidth(248)
        dialog.confirmButton.x = x + RENAME_DIALOG_WIDTH - 130
        dialog.confirmButton.y = y + 100
        dialog.cancelButton.x = x + RENAME_DIALOG_WIDTH - 66
        dialog.cancelButton.y = y + 100
    }

    /**
     * Exactly the given field gets focus and becomes the screen's focused element; passing null
     * clears both fields and the screen focus.
     */
    private fun focusRenameDialogField(dialog: RenamePackageDialog, field: EditBox?) {
        dialog.displayNameField.isFocused = field === dialog.displayNameField
        dialog.packageIdField.isFocused = field === dialog.packageIdField
        setFocused(field)
    }

    /**
     * The name field wins if both report focus; null when neither does.
     */
    private fun focusedRenameDialogField(dialog: RenamePackageDialog): EditBox? = when {
        dialog.displayNameField.isFocused -> dialog.displayNameField
        dialog.packageIdField.isFocused -> dialog.packageIdField
        else -> null
    }

    /**
     * Focus is cleared before the dialog is dropped so no detached field keeps the screen's focus.
     */
    private fun closeRenamePackageDialog() {
        renameDialog?.let { focusRenameDialogField(it, null) }
        renameDialog = null
    }

    /**
     * The status line is drawn only while a message is set and is cut to the panel width.
     */
    private fun renderStatus(guiGraphics: GuiGraphics) {
        val message = statusMessage ?: return
        val layout = layout()
        guiGraphics.drawString(font, fitText(message, layout.panelWidth), layout.panelX, layout.statusY, 0xFF9DD6A8.toInt())
    }

    /**
     * Keys are relative to the screen's translation prefix, and args fill the localized
     * placeholders.
     */
    private fun bindingText(key: String, vararg args: Any?): String = Component.translatable("screen.dbe_npc.binding_editor.$key", *args).string

    /**
     * A new message replaces the current one and restarts the 80-tick countdown.
     */
    private fun showStatus(message: String) {
        statusMessage = message
        statusTicks = 80
    }

    /**
     * "dbe_npc:state_trees/guards/patrol" gives "patrol"; an id without a colon is used whole, and
     * a result that ends up blank falls back to the full id.
     */
    private fun shortStateTreeId(id: String): String = id.substringAfter(':', id).substringAfterLast('/').ifBlank { id }

    /**
     * With a stored name "Patrol" and short id "patrol" the label is "Patrol(patrol)"; a name
     * equal to the short id shows once.
     */
    private fun stateTreeDisplayName(id: String): String {
        val shortId = shortStateTreeId(id)
        val displayName = stateTreeRawDisplayName(id)
        return if (displayName == shortId) shortId else "$displayName($shortId)"
    }

    // Falls back to a generic label when no non-blank display name is known.
    private fun stateTreeRawDisplayName(id: String): String = stateTreeDisplayNames[id]?.takeIf { it.isNotBlank() } ?: "状态树"

    /**
     * A package "town_guards" with no stored name shows "town guards(town_guards)"; the blank
     * unassigned id shows only its label.
     */
    private fun packageDisplayText(packageId: String): String {
        val displayName = packageDisplayName(packageId)
        return if (packageId.isBlank() || displayName == packageId) displayName else "$displayName($packageId)"
    }

    // Shortens the text character by character until it fits, appending an ellipsis.
    private fun fitText(text: String, maxWidth: Int): String {
        // Text that already fits is returned unchanged, without an ellipsis.
        if (font.width(text) <= maxWidth) return text
        var value = text
        // At least one character is kept, so very narrow widths still give one character plus the
        // ellipsis.
        while (value.length > 1 && font.width("$value...") > maxWidth) {
            value = value.dropLast(1)
        }
        return "$value..."
    }

    /**
     * Four one-pixel strips along the edges of the given box, leaving its inside untouched.
     */
    private fun drawThinBorder(guiGraphics: GuiGraphics, x: Int, y: Int, width: Int, height: Int, color: Int) {
        guiGraphics.fill(x, y, x + width, y + 1, color)
        guiGraphics.fill(x, y + height - 1, x + width, y + height, color)
        guiGraphics.fill(x, y, x + 1, y + height, color)
        guiGraphics.fill(x + width - 1, y, x + width, y + height, color)
    }

    /**
     * Closing, including Escape when no dialog is open, returns to the parent editor instead of
     * leaving the screen stack.
     */
    override fun onClose() {
        minecraft?.setScreen(parent)
    }

    /**
     * True pauses a single-player game while this screen is shown.
     */
    override fun isPauseScreen(): Boolean = true

    /**
     * packageId is the id captured when the dialog opened, sent as the old id in the rename
     * request even if the selection changes meanwhile.
     */
    private data class RenamePackageDialog(
        val packageId: String,
        val displayNameField: EditBox,
        val packageIdField: EditBox,
        val confirmButton: Button,
        val cancelButton: Button,
    )

    /**
     * Data classes give value equality, which isDoubleClick relies on to match repeated clicks on
     * the same package or tree.
     */
    private sealed class StateTreeListRow {
        data class Package(val packageId: String) : StateTreeListRow()
        data class Tree(val id: String) : StateTreeListRow()
    }

    /**
     * Snapshot of one layout() call; enabledTitleY and enabledListY carry the same values as
     * titleY and listY.
     */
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
