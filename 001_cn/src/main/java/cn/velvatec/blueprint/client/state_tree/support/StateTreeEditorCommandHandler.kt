/*
 * Maps key presses and button ids to editor actions, all of which are supplied as callbacks, so
 * the handler keeps no state of its own. handleKey checks the undo and redo chords first, then
 * hands keys to a focused text field, and otherwise looks up the Ctrl shortcut table or the
 * plain-key table. handleButton dispatches on string ids, and the actions that need a node act on
 * the currently selected one.
 */
package cn.velvatec.blueprint.client.state_tree.support

import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeNodeKind
import net.minecraft.client.gui.components.EditBox
import org.lwjgl.glfw.GLFW

/**
 * 状态树编辑画面的键盘和按钮命令处理。
 */
internal class StateTreeEditorCommandHandler(
    private val hasControlDown: () -> Boolean,
    private val hasShiftDown: () -> Boolean,
    private val hasFocusedTextField: () -> Boolean,
    private val focusedTextField: () -> EditBox?,
    private val handleEventSuggestionKey: (Int) -> Boolean,
    private val clearFieldFocus: () -> Unit,
    private val closeEditor: () -> Unit,
    private val leaveToBinding: () -> Unit,
    private val save: () -> Unit,
    private val undo: () -> Unit,
    private val redo: () -> Unit,
    private val deleteSelected: () -> Unit,
    private val selectAllNodes: () -> Unit,
    private val copySelectedNodes: () -> Unit,
    private val pasteNodes: () -> Unit,
    private val addState: (StateTreeNodeKind) -> Unit,
    private val setSelectedAsInitial: () -> Unit,
    private val openSelectedBlueprint: () -> Unit,
    private val selectedNode: () -> StateTreeEditorNode?,
    private val makeComposite: (StateTreeEditorNode) -> Unit,
    private val toggleConduit: (StateTreeEditorNode) -> Unit,
    private val resetView: () -> Unit,
    private val autoLayout: () -> Unit,
) {

    /**
     * 处理编辑画面键盘事件。
     *
     * 返回 null 表示当前按键不属于编辑画面命令，调用方应继续交给父类处理。
     */
    fun handleKey(keyCode: Int, scanCode: Int, modifiers: Int): Boolean? {
        // Undo and redo are checked before text focus, so they work even while a field is being
        // edited. Holding Shift turns Ctrl+Z into redo.
        if (hasControlDown() && keyCode == GLFW.GLFW_KEY_Z) {
            if (hasShiftDown()) redo() else undo()
            return true
        }
        if (hasControlDown() && keyCode == GLFW.GLFW_KEY_Y) {
            redo()
            return true
        }
        // This path never returns null, so while a field has focus, plain letters such as A or S
        // go to the field instead of triggering shortcuts.
        if (hasFocusedTextField()) return handleFocusedFieldKey(keyCode, scanCode, modifiers)
        // Ctrl selects a separate table: Ctrl+A selects all nodes where A adds a state, and Ctrl+C
        // copies where C makes a composite.
        return if (hasControlDown()) handleEditorControlKey(keyCode) else handleEditorKey(keyCode)
    }

    /**
     * Unknown ids do nothing. toggle_conduit and toggle_parallel share one action, and node
     * actions are skipped when no node is selected.
     */
    fun handleButton(id: String) {
        when (id) {
            "back" -> closeEditor()
            "open_bp" -> openSelectedBlueprint()
            "state_tree_tab" -> leaveToBinding()
            "undo" -> undo()
            "redo" -> redo()
            "save" -> save()
            "delete" -> deleteSelected()
            "add_state" -> addState(StateTreeNodeKind.STATE)
            "add_conduit" -> addState(StateTreeNodeKind.CONDUIT)
            "add_final" -> addState(StateTreeNodeKind.FINAL)
            "initial" -> setSelectedAsInitial()
            "toggle_composite" -> selectedNode()?.let(makeComposite)
            "toggle_conduit", "toggle_parallel" -> selectedNode()?.let(toggleConduit)
            "reset_view" -> resetView()
            "auto_layout" -> autoLayout()
            else -> Unit
        }
    }

    private fun handleFocusedFieldKey(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // Ctrl+S is checked first, so it saves even while typing and the field never receives it.
        if (hasControlDown() && keyCode == GLFW.GLFW_KEY_S) {
            save()
            return true
        }
        // The suggestion handler goes before Escape and the field, so any key it claims stops
        // here.
        if (handleEventSuggestionKey(keyCode)) return true
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            clearFieldFocus()
            return true
        }
        // If focusedTextField yields null, the key is still reported as handled.
        return focusedTextField()?.keyPressed(keyCode, scanCode, modifiers) ?: true
    }

    private fun handleEditorKey(keyCode: Int): Boolean? = when (keyCode) {
        // Without a focused field, Escape closes the whole editor. With a field focused, it only
        // clears focus.
        GLFW.GLFW_KEY_ESCAPE -> {
            closeEditor()
            true
        }
        GLFW.GLFW_KEY_A -> {
            addState(StateTreeNodeKind.STATE)
            true
        }
        GLFW.GLFW_KEY_E -> {
            setSelectedAsInitial()
            true
        }
        GLFW.GLFW_KEY_F -> {
            addState(StateTreeNodeKind.FINAL)
            true
        }
        GLFW.GLFW_KEY_S -> {
            save()
            true
        }
        GLFW.GLFW_KEY_O -> {
            openSelectedBlueprint()
            true
        }
        // The key is consumed even when no node is selected and nothing happens.
        GLFW.GLFW_KEY_C -> {
            selectedNode()?.let(makeComposite)
            true
        }
        GLFW.GLFW_KEY_DELETE, GLFW.GLFW_KEY_BACKSPACE -> {
            deleteSelected()
            true
        }
        else -> null
    }

    private fun handleEditorControlKey(keyCode: Int): Boolean? = when (keyCode) {
        GLFW.GLFW_KEY_A -> {
            selectAllNodes()
            true
        }
        GLFW.GLFW_KEY_C -> {
            copySelectedNodes()
            true
        }
        GLFW.GLFW_KEY_S -> {
            save()
            true
        }
        GLFW.GLFW_KEY_V -> {
            pasteNodes()
            true
        }
        else -> null
    }
}
