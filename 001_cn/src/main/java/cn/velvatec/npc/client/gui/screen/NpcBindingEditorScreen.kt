package cn.velvatec.npc.client.gui.screen

import cn.velvatec.npc.client.gui.BasicEditorTargetKind
import dev.lambdaurora.spruceui.Position
import dev.lambdaurora.spruceui.screen.SpruceScreen
import dev.lambdaurora.spruceui.widget.SpruceButtonWidget
import net.minecraft.client.gui.components.EditBox
import net.minecraft.network.chat.Component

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
        private const val DOUBLE_CLICK_MS = 300L
        private const val RENAME_DIALOG_WIDTH = 284
        private const val RENAME_DIALOG_HEIGHT = 132
    }

    private enum class BindingAction {
        ENABLE,
        DISABLE,
        SET_DEFAULT,
        CLEAR_DEFAULT
    }

    private enum class ViewMode {
        PACKAGE_LIST,
        TREE_LIST
    }

    private val initialAvailableStateTreeIds = initialAvailableStateTrees.distinct()
    /**
     * Bindings are kept only for trees that are still available, with duplicates dropped, so every
     * later lookup can assume a bound tree is also in availableStateTrees.
     */
    private val currentStateTreeBindings = initialStateTrees
        .filter { initialAvailableStateTreeIds.contains(it) }
        .distinct()
        .toMutableList()
    private val availableStateTrees = initialAvailableStateTreeIds.toMutableList()
    /**
     * Parent snapshots come first so the values passed to this screen win on key clashes when the
     * maps are joined.
     */
    private val stateTreeDisplayNames = (parent.stateTreeDisplayNamesSnapshot() + initialStateTreeDisplayNames).toMutableMap()
    private val stateTreePackageIds = (parent.stateTreePackageIdsSnapshot() + initialStateTreePackageIds).toMutableMap()
    private val stateTreePackageDisplayNames = (parent.stateTreePackageDisplayNamesSnapshot() + initialStateTreePackageDisplayNames).toMutableMap()
    private val stateTreePackageEntryTrees = (parent.stateTreePackageEntryTreesSnapshot() + initialStateTreePackageEntryTrees).toMutableMap()
    /**
     * Defaults are the union of the parent's snapshot and the initial set, so this screen cannot
     * drop a default that the parent already holds.
     */
    private val defaultStateTrees = (parent.defaultStateTreesSnapshot() + initialDefaultStateTrees).toMutableSet()
    private val defaultStateTreePackages = (parent.defaultStateTreePackagesSnapshot() + initialDefaultStateTreePackages).toMutableSet()
    private var viewMode = ViewMode.PACKAGE_LIST
    private var selectedPackageId: String? = null
    private var selectedTreeId: String? = null
    private var enabledScroll = 0
    private var disabledScroll = 0
    /**
     * An empty string means no tree is bound yet.
     */
    private var editorTreeId = currentStateTreeBindings.firstOrNull() ?: ""
    private var packageNameDraft = ""
    private var packageNameField: EditBox? = null
    private var renameDialog: RenamePackageDialog? = null
    private var lastClickedRow: StateTreeListRow? = null
    private var lastClickMillis = 0L
    private var statusMessage: String? = null
    private var statusTicks = -1

    init {
        // Every available tree is registered with a package before any selection is made, so
        // packageIdForTree and allPackageIds can see all of them.
        for (treeId in availableStateTrees) {
            registerStateTreePackage(treeId)
        }
        // The package of the first bound tree is preferred. Otherwise the first known package is
        // used, and with no packages the selection stays null.
        selectedPackageId = currentStateTreeBindings.firstOrNull()?.let(::packageIdForTree)
            ?: allPackageIds().firstOrNull()
        // Falls back to the selected package's entry tree when nothing is bound, so that a tree
        // selection exists wherever a package does.
        selectedTreeId = currentStateTreeBindings.firstOrNull() ?: selectedPackageId?.let(::packageEntryTreeId)
        // The rename field starts with the selected package's display name, or empty when no
        // package is selected.
        packageNameDraft = selectedPackageId?.let(::packageDisplayName).orEmpty()
    }

    override fun init() {
        super.init()
        buildWidgets()
    }

    override fun tick() {
        super.tick()
        // Decrements only while positive, so -1 means no timed message is pending and the status
        // is cleared exactly once when the count reaches 0.
        if (statusTicks > 0 && --statusTicks == 0) {
            statusMessage = null
            statusTicks = -1
        }
    }

    private fun buildWidgets() {
        // Widgets are rebuilt from scratch on every view change. The old field reference is
        // dropped so that it never points at a removed widget.
        clearWidgets()
        packageNameField = null

        val layout = layout()
        val gap = 8
        // Four action buttons share the panel width with three gaps between them. At a 460 wide
        // panel each button is (460 - 24) / 4 = 109.
        val buttonWidth = (layout.panelWidth - gap * 3) / 4
        addRenderableWidget(SpruceButtonWidget(Position.of(width - 30, 10), 20, 20, Component.literal("×")) {
            minecraft?.setScreen(parent)
        })

        if (viewMode == ViewMode.PACKAGE_LIST) {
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
            // The draft is kept outside the widget so that typed text survives the rebuild that
            // recreates this field.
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
            addRenderableWidget(SpruceButtonWidget(
                Position.of(layout.panelX, 38),
                82,
                18,
                Component.translatable("screen.dbe_npc.binding_editor.button.back")
            ) { returnToPackageList() })
        }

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

    private fun layout(): BindingLayout {
        // The panel follows the screen width minus 40 px of margin, bounded to 260 through 460.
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
        // Rows left between the list top and the status line after reserving 50 px for titles and
        // the binding action strip, never fewer than 4. With height 240: statusY is 182, listY is
        // 78, so (182 - 78 - 50) / 20 gives 2, raised to 4.
        val treeRows = ((statusY - listY - fixedTreeHeight) / rowHeight).coerceAtLeast(4)
        // The enabled list takes half the rows and the disabled list the rest, each at least 2, so
        // the two lists can together exceed treeRows on very short screens.
        val enabledSlots = (treeRows / 2).coerceAtLeast(2)
        val disabledSlots = (treeRows - enabledSlots).coerceAtLeast(2)
        val bindingActionY = listY + enabledSlots * rowHeight + 6
        val disabledTitleY = bindingActionY + 26
        val disabledListY = disabledTitleY + 14
        // The enabled list reuses titleY and listY for its title and list positions, so it always
        // starts directly under the package name field area.
        return BindingLayout(panelX, panelWidth, rowHeight, packageNameY, titleY, listY, titleY, listY, enabledSlots, disabledTitleY, disabledListY, disabledSlots, bindingActionY, actionButtonY, hintY, statusY)
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // While the rename dialog is open it takes every click, so the lists and buttons
        // underneath cannot react.
        if (renameDialog != null) {
            return handleRenameDialogClick(mouseX, mouseY, button)
        }
        if (button == 0) {
            val row = rowAt(mouseX, mouseY)
            if (row != null) {
                // The double-click check runs before selectRow and rememberClick, because those
                // update the selection and last-click state the check compares against.
                val doubleClick = isDoubleClick(row)
                selectRow(row)
                rememberClick(row)
                if (doubleClick) {
                    // A double-click opens the editor on the row that was just selected.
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
                null -> {
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        val dialog = renameDialog
        if (dialog != null) {
            return handleRenameDialogKey(dialog, keyCode, scanCode, modifiers)
        }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    override fun charTyped(codePoint: Char, modifiers: Int): Boolean {
        renameDialog?.let { dialog ->
            return focusedRenameDialogField(dialog)?.charTyped(codePoint, modifiers) ?: true
        }
        return super.charTyped(codePoint, modifiers)
    }

    /**
     * Release and drag events are also swallowed while the dialog is open, keeping the widgets
     * underneath inert.
     */
    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (renameDialog != null) {
            return true
        }
        return super.mouseReleased(mouseX, mouseY, button)
    }

    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        if (renameDialog != null) {
            return true
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY)
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        if (renameDialog != null) {
            return true
        }
        if (scrollList(mouseX, mouseY, scrollY)) {
            return true
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)
    }

    private fun scrollList(mouseX: Double, mouseY: Double, scrollY: Double): Boolean {
        val layout = layout()
        // Scrolling counts only over the panel's horizontal extent.
        if (mouseX < layout.panelX || mouseX > layout.panelX + layout.panelWidth) {
            return false
        }
        // The package view and the tree view share the same two scroll offsets but measure them
        // against different row counts.
        if (viewMode == ViewMode.PACKAGE_LIST) {
            // The hit area spans the visible slots only, top edge included and bottom edge
            // excluded.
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
}
