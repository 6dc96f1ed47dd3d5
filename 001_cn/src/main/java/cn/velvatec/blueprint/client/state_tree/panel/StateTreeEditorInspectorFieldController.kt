/*
 * Binds the state tree editor's inspector text boxes to the authoring document and the current
 * selection. Edits flow one way through the change callbacks registered in createFields, or
 * through flushFocusedField for whichever box holds focus; both write into the document, the
 * selected node or the selected transition, and most paths then call markDirtyDelayed. Values flow
 * the other way in syncFields, which places and shows boxes for the current selection and copies
 * model values into them inside fields.sync. A selection key string such as "STATE:<id>" or
 * "TRANSITION:<id>" records what the boxes were last loaded from, so text is reloaded only when
 * the selection changes or no box has focus. Event-name suggestions are reset whenever the
 * transition event box is edited, accepted or unfocused.
 */
package cn.velvatec.blueprint.client.state_tree.panel

import cn.velvatec.blueprint.client.state_tree.canvas.StateTreeCanvasGeometry
import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeEditorTransition
import cn.velvatec.state_tree.authoring.StateTreeEditorVariable
import cn.velvatec.state_tree.authoring.StateTreeEventCatalog
import cn.velvatec.state_tree.authoring.StateTreeNodeKind

import net.minecraft.client.gui.components.EditBox

/**
 * Apart from fields, sidebarUi and canvasGeometry, every collaborator is passed as a function, so
 * each call reads the screen's current document and selection rather than a value captured at
 * construction.
 */
internal class StateTreeEditorInspectorFieldController(
    private val fields: StateTreeEditorInspectorFields,
    private val sidebarUi: StateTreeEditorSidebarUi,
    private val canvasGeometry: StateTreeCanvasGeometry,
    private val document: () -> StateTreeAuthoringDocument,
    private val selectedKind: () -> StateTreeEditorElementKind?,
    private val selectedId: () -> String?,
    private val treeIdInput: () -> String,
    private val setTreeIdInput: (String) -> Unit,
    private val selectedNode: () -> StateTreeEditorNode?,
    private val selectedTransition: () -> StateTreeEditorTransition?,
    private val renameSelectedNode: (StateTreeEditorNode, String) -> String,
    private val updateSelectedNodeTitle: (StateTreeEditorNode, String) -> Unit,
    private val transitionEventFieldVisible: (StateTreeEditorTransition) -> Boolean,
    private val transitionTriggerValue: (StateTreeEditorTransition) -> String,
    private val setTransitionTriggerValue: (StateTreeEditorTransition, String) -> Unit,
    private val nodeTitleInputValue: (StateTreeEditorNode) -> String,
    private val formatVariables: () -> String,
    private val sanitizeTreeIdInput: (String) -> String,
    private val splitEditorList: (String) -> List<String>,
    private val parseVariables: (String) -> List<StateTreeEditorVariable>,
    private val fieldLayout: () -> StateTreeEditorInspectorFieldLayout,
    private val resetEventSuggestions: () -> Unit,
    private val setFocused: (EditBox?) -> Unit,
    private val markDirtyDelayed: () -> Unit
) {
    // Each callback receives the box's new text and reads document() or the selection again at
    // call time, so edits land on whatever is current when the text changes.
    fun createFields() {
        fields.create(
            StateTreeEditorInspectorFields.Callbacks(
                treeName = { value ->
                    document().displayName = value
                    markDirtyDelayed()
                },
                treeId = { value ->
                    setTreeIdInput(value)
                    markDirtyDelayed()
                },
                treeDescription = { value ->
                    document().description = value
                    markDirtyDelayed()
                },
                treeVersion = { value ->
                    document().version = value.ifBlank { "1.0.0" }
                    markDirtyDelayed()
                },
                enabledEvents = { value ->
                    document().enabledEvents.clear()
                    document().enabledEvents += splitEditorList(value)
                    markDirtyDelayed()
                },
                variables = { value ->
                    document().variables.clear()
                    document().variables += parseVariables(value)
                    markDirtyDelayed()
                },
                nodeId = { value ->
                    val cleanValue = StateTreeAuthoringDocument.sanitizeIdOrNull(value)
                    if (cleanValue != null) {
                        // When sanitizeIdOrNull rejects the text nothing is renamed; when it only
                        // cleaned it, the box is rewritten with the cleaned id so it shows what
                        // will be applied.
                        if (cleanValue != value) {
                            setFieldValue(fields.nodeIdField, cleanValue)
                        }
                        selectedNode()?.let { node ->
                            val actualValue = renameSelectedNode(node, cleanValue)
                            // renameSelectedNode returns the id it actually applied, which can
                            // differ from the requested one; the box is then updated to match the
                            // node.
                            if (actualValue != cleanValue) {
                                setFieldValue(fields.nodeIdField, actualValue)
                            }
                        }
                    }
                },
                nodeTitle = { value ->
                    selectedNode()?.let { node ->
                        updateSelectedNodeTitle(node, value)
                    }
                },
                transitionEvent = { value ->
                    resetEventSuggestions()
                    selectedTransition()?.let { transition ->
                        setTransitionTriggerValue(transition, value.trim())
                        // The event text is trimmed before it is stored on the transition.
                        markDirtyDelayed()
                    }
                },
                transitionPriority = { value ->
                    selectedTransition()?.let { transition ->
                        transition.priority = value.trim().toIntOrNull() ?: 0
                        // The priority above is trimmed and parsed, so " 7 " stores 7, while blank
                        // or non-integer text such as "abc" or "2.5" stores 0.
                        markDirtyDelayed()
                    }
                }
            )
        )
    }

    // Loads the transition's event and priority into their boxes, records the selection key and
    // places the event box, then leaves the box unfocused and clears the screen's focus. Does
    // nothing before the boxes are initialized or when the event box does not apply to this
    // transition.
    fun focusTransitionEventField(transition: StateTreeEditorTransition) {
        if (!fields.initialized) {
            return
        }
        if (!transitionEventFieldVisible(transition)) {
            return
        }
        val layout = fieldLayout()
        fields.sync {
            fields.transitionEventField.value = transitionTriggerValue(transition)
            fields.transitionPriorityField.value = transition.priority.toString()
            // Same key format as the transition branch of syncFields, so a following sync sees no
            // selection change and does not reload the boxes.
            fields.selectionKey = "TRANSITION:${transition.id}"
            resetEventSuggestions()
        }
        // Unlike syncFields, visibility here does not check sidebarUi.fieldVisible for the row.
        configureField(fields.transitionEventField, PANEL_PAD, layout.transitionEventFieldY, sidebarUi.contentWidth(), transitionEventFieldVisible(transition))
        fields.transitionEventField.isFocused = false
        setFocused(null)
    }

    fun setFieldValue(field: EditBox, value: String) {
        fields.setValue(field, value)
    }

    fun resetSelectionKey() {
        fields.selectionKey = ""
    }

    // While the node id box is focused the key follows the renamed node, so the next sync does not
    // overwrite the text being typed; otherwise the key is cleared, which forces a reload.
    fun remapNodeSelectionKey(nextId: String) {
        fields.selectionKey = if (fields.initialized && fields.nodeIdField.isFocused) "STATE:$nextId" else ""
    }

    // Three layouts: a selected transition shows only its two boxes; a zero-width sidebar shows
    // only the node id box drawn on the canvas; otherwise the sidebar shows tree or node boxes
    // according to the selection.
    fun syncFields() {
        if (!fields.initialized) {
            return
        }
        val layout = fieldLayout()
        selectedTransition()?.let { transition ->
            hideTreeAndNodeFields()
            configureField(
                fields.transitionEventField,
                PANEL_PAD,
                layout.transitionEventFieldY,
                sidebarUi.contentWidth(),
                transitionEventFieldVisible(transition) && sidebarUi.fieldVisible(layout.transitionEventFieldY)
            )
            configureField(
                fields.transitionPriorityField,
                PANEL_PAD,
                layout.transitionPriorityFieldY,
                sidebarUi.contentWidth(),
                sidebarUi.fieldVisible(layout.transitionPriorityFieldY)
            )
            val selectionKey = "TRANSITION:${transition.id}"
            // Values are reloaded only when the selection changed and no box has focus, so text
            // being typed is never replaced mid-edit.
            if (fields.selectionKey != selectionKey && !hasFocusedTextField()) {
                fields.sync {
                    fields.transitionEventField.value = transitionTriggerValue(transition)
                    fields.transitionPriorityField.value = transition.priority.toString()
                    fields.selectionKey = selectionKey
                }
            }
            return
        }
        // Without a sidebar the node id is edited inline on the canvas.
        if (sidebarUi.width <= 0) {
            hideAllFields()
            // Conduit nodes have no id box; clearing the key makes the next selection reload its
            // values.
            val node = selectedNode()?.takeIf { it.kind != StateTreeNodeKind.CONDUIT } ?: run {
                // Hidden boxes are parked at the origin with width 10, the same as in
                // hideTreeAndNodeFields.
                configureField(fields.nodeIdField, 0, 0, 10, false)
                fields.selectionKey = ""
                return
            }
            val rect = canvasGeometry.nodeIdFieldRect(node)
            // The box is at least 48 wide, so a rect 30 wide still yields a 48-wide box.
            configureField(fields.nodeIdField, rect.x.toInt(), rect.y.toInt(), rect.w.toInt().coerceAtLeast(48), true)
            val selectionKey = "STATE:${node.id}"
            if (fields.selectionKey != selectionKey && !fields.nodeIdField.isFocused) {
                fields.sync {
                    fields.nodeIdField.value = node.id
                    fields.selectionKey = selectionKey
                }
            }
            return
        }
        val focused = hasFocusedTextField()
        // The key is "<kind name>:<id>", e.g. "STATE:idle"; with nothing selected both parts are
        // empty and the key is ":".
        val selectionKey = "${selectedKind()?.name.orEmpty()}:${selectedId().orEmpty()}"
        // Values are kept only when the selection is unchanged and a box has focus; any selection
        // change or loss of focus reloads them.
        val shouldRefreshValues = fields.selectionKey != selectionKey || !focused
        val fieldX = PANEL_PAD
        val fieldWidth = sidebarUi.contentWidth()
        val showTreeFields = selectedKind() == null
        val currentNode = selectedNode()
        // Only the tree name and id boxes can appear, and only when nothing is selected; the other
        // tree boxes below are always hidden, though their values are still reloaded.
        configureField(fields.treeNameField, fieldX, layout.treeNameY, fieldWidth, showTreeFields && sidebarUi.fieldVisible(layout.treeNameY))
        configureField(fields.treeIdField, fieldX, layout.treeIdY, fieldWidth, showTreeFields && sidebarUi.fieldVisible(layout.treeIdY))
        configureField(fields.treeDescriptionField, fieldX, layout.treeDescriptionY, fieldWidth, false)
        configureField(fields.treeVersionField, fieldX, layout.treeVersionY, fieldWidth, false)
        configureField(fields.enabledEventsField, fieldX, layout.treeEventsY, fieldWidth, false)
        configureField(fields.variablesField, fieldX, layout.treeVariablesY, fieldWidth, false)
        val idNode = currentNode?.takeIf { it.kind != StateTreeNodeKind.CONDUIT }
        // Any selected node gets a title box, but conduit nodes get no id box.
        configureField(fields.nodeIdField, fieldX, layout.nodeIdY, fieldWidth, idNode != null && sidebarUi.fieldVisible(layout.nodeIdY))
        configureField(fields.nodeTitleField, fieldX, layout.nodeTitleY, fieldWidth, currentNode != null && sidebarUi.fieldVisible(layout.nodeTitleY))
        // Transitions were handled by the earlier branch, so both transition boxes stay hidden in
        // this layout.
        configureField(fields.transitionEventField, fieldX, layout.transitionEventY, fieldWidth, false)
        configureField(fields.transitionPriorityField, fieldX, layout.transitionPriorityY, fieldWidth, false)
        // Positions and visibility above are applied even when values are not reloaded.
        if (!shouldRefreshValues) {
            return
        }
        // flushFocusedField does nothing while fields.syncing is set, so these writes are not
        // pushed back into the model.
        fields.sync {
            fields.treeNameField.value = document().displayName
            fields.treeIdField.value = treeIdInput()
            fields.treeDescriptionField.value = document().description
            fields.treeVersionField.value = document().version
            fields.enabledEventsField.value = document().enabledEvents.joinToString(", ")
            fields.variablesField.value = formatVariables()
            fields.nodeIdField.value = selectedNode()?.id.orEmpty()
            fields.nodeTitleField.value = selectedNode()?.let(nodeTitleInputValue).orEmpty()
            fields.transitionEventField.value = selectedTransition()?.let(transitionTriggerValue).orEmpty()
            fields.transitionPriorityField.value = selectedTransition()?.priority?.toString().orEmpty()
            fields.selectionKey = selectionKey
        }
    }

    fun focusedTextField(): EditBox? {
        return fields.focused()
    }

    fun hasFocusedTextField(): Boolean {
        return fields.hasFocused()
    }

    // Flushes the focused box into the model by default before dropping focus; suggestions are
    // reset either way.
    fun clearFocus(flushField: Boolean = true) {
        fields.clearFocus(flushField)
        resetEventSuggestions()
    }

    fun mouseClickedTextField(mouseX: Double, mouseY: Double, button: Int): Boolean {
        return fields.mouseClicked(mouseX, mouseY, button)
    }

    // Writes the focused box's current text into the model, matching the callbacks in
    // createFields. The tree id is cleaned by sanitizeTreeIdInput and written back to the box if
    // it changed, while the node id text is passed to renameSelectedNode as typed.
    fun flushFocusedField() {
        if (fields.syncing) {
            return
        }
        when (focusedTextField()) {
            fields.treeNameField -> {
                document().displayName = fields.treeNameField.value
                markDirtyDelayed()
            }
            fields.treeIdField -> {
                val cleanValue = sanitizeTreeIdInput(fields.treeIdField.value)
                setTreeIdInput(cleanValue)
                if (fields.treeIdField.value != cleanValue) {
                    setFieldValue(fields.treeIdField, cleanValue)
                }
                markDirtyDelayed()
            }
            fields.treeDescriptionField -> {
                document().description = fields.treeDescriptionField.value
                markDirtyDelayed()
            }
            fields.treeVersionField -> {
                // A blank version falls back to "1.0.0", as in the treeVersion callback.
                document().version = fields.treeVersionField.value.ifBlank { "1.0.0" }
                markDirtyDelayed()
            }
            fields.enabledEventsField -> {
                // The list is cleared and refilled from the parsed text, so entries removed from
                // the box also leave the document.
                document().enabledEvents.clear()
                document().enabledEvents += splitEditorList(fields.enabledEventsField.value)
                markDirtyDelayed()
            }
            fields.variablesField -> {
                document().variables.clear()
                document().variables += parseVariables(fields.variablesField.value)
                markDirtyDelayed()
            }
            fields.nodeIdField -> {
                selectedNode()?.let { node ->
                    renameSelectedNode(node, fields.nodeIdField.value)
                }
            }
            fields.nodeTitleField -> {
                selectedNode()?.let { node ->
                    updateSelectedNodeTitle(node, fields.nodeTitleField.value)
                }
            }
            fields.transitionEventField -> {
                selectedTransition()?.let { transition ->
                    setTransitionTriggerValue(transition, fields.transitionEventField.value.trim())
                    markDirtyDelayed()
                }
            }
            fields.transitionPriorityField -> {
                selectedTransition()?.let { transition ->
                    transition.priority = fields.transitionPriorityField.value.trim().toIntOrNull() ?: 0
                    markDirtyDelayed()
                }
            }
        }
    }

    // The event box counts as the suggestion target only when it is visible, active and focused
    // and a transition is selected; in every other case, including before initialization, this is
    // null.
    fun activeEventSuggestionField(): EditBox? {
        if (!fields.initialized) {
            return null
        }
        return when {
            fields.transitionEventField.visible && fields.transitionEventField.active && fields.transitionEventField.isFocused -> {
                selectedTransition()?.let { fields.transitionEventField } ?: run {
                    null
                }
            }
            else -> null
        }
    }

    fun isTransitionEventField(field: EditBox?): Boolean {
        // Identity comparison, so only this exact box matches, and null never does.
        return field === fields.transitionEventField
    }

    fun transitionEventText(): String {
        return fields.transitionEventField.value
    }

    // Writes the hint's name to both the box and the transition, then drops focus so suggestions
    // close. Does nothing when no transition is selected.
    fun acceptEventSuggestion(hint: StateTreeEventCatalog.EventHint) {
        val transition = selectedTransition() ?: return
        fields.setValue(fields.transitionEventField, hint.name)
        setTransitionTriggerValue(transition, hint.name)
        markDirtyDelayed()
        resetEventSuggestions()
        fields.transitionEventField.isFocused = false
        setFocused(null)
    }

    fun textFields(): List<EditBox> {
        return fields.textFields()
    }

    // Hidden boxes are parked at the origin with width 10.
    private fun hideTreeAndNodeFields() {
        configureField(fields.treeNameField, 0, 0, 10, false)
        configureField(fields.treeIdField, 0, 0, 10, false)
        configureField(fields.treeDescriptionField, 0, 0, 10, false)
        configureField(fields.treeVersionField, 0, 0, 10, false)
        configureField(fields.enabledEventsField, 0, 0, 10, false)
        configureField(fields.variablesField, 0, 0, 10, false)
        configureField(fields.nodeIdField, 0, 0, 10, false)
        configureField(fields.nodeTitleField, 0, 0, 10, false)
    }

    private fun hideAllFields() {
        hideTreeAndNodeFields()
        configureField(fields.transitionEventField, 0, 0, 10, false)
        configureField(fields.transitionPriorityField, 0, 0, 10, false)
    }

    private fun configureField(field: EditBox, x: Int, y: Int, width: Int, visible: Boolean) {
        fields.configure(field, x, y, width, visible)
    }

    companion object {
        /**
         * Left x offset used for every sidebar box, paired with sidebarUi.contentWidth() as their
         * width.
         */
        private const val PANEL_PAD = 8
    }
}
