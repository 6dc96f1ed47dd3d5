/*
 * Builds and manages the ten text boxes of a state tree editor's inspector and routes user edits
 * to per-field callbacks. create must run before the boxes are used: it makes each one hidden and
 * inactive, registers it through addWidget, and wires a responder that calls the matching callback
 * unless the shared syncing flag is set. Writes from code go through setValue or sync so they are
 * not reported back as edits. configure, clearFocus and mouseClicked move focus between boxes,
 * call flushFocusedField before a focused box loses focus, and mirror the choice to the host
 * through setFocused.
 */
package cn.velvatec.blueprint.client.state_tree.panel

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.components.EditBox
import net.minecraft.network.chat.Component

class StateTreeEditorInspectorFields(
    private val font: () -> Font,
    private val addWidget: (EditBox) -> EditBox,
    private val setFocused: (EditBox?) -> Unit,
    private val flushFocusedField: () -> Unit
) {
    lateinit var treeNameField: EditBox
        private set
    lateinit var treeIdField: EditBox
        private set
    lateinit var treeDescriptionField: EditBox
        private set
    lateinit var treeVersionField: EditBox
        private set
    lateinit var enabledEventsField: EditBox
        private set
    lateinit var variablesField: EditBox
        private set
    lateinit var nodeIdField: EditBox
        private set
    lateinit var nodeTitleField: EditBox
        private set
    lateinit var transitionEventField: EditBox
        private set
    lateinit var transitionPriorityField: EditBox
        private set

    // While true, field responders do not forward changes to the callbacks.
    var syncing = false
        private set
    var selectionKey = ""

    /**
     * create assigns all ten fields in one pass, so checking the first one stands for the rest.
     */
    val initialized: Boolean
        get() = ::treeNameField.isInitialized

    fun create(callbacks: Callbacks) {
        treeNameField = addField(96, callbacks.treeName)
        treeIdField = addField(96, callbacks.treeId)
        treeDescriptionField = addField(160, callbacks.treeDescription)
        treeVersionField = addField(32, callbacks.treeVersion)
        enabledEventsField = addField(192, callbacks.enabledEvents)
        variablesField = addField(256, callbacks.variables)
        nodeIdField = addField(96, callbacks.nodeId)
        nodeTitleField = addField(96, callbacks.nodeTitle)
        transitionEventField = addField(128, callbacks.transitionEvent)
        transitionPriorityField = addField(8, callbacks.transitionPriority)
    }

    fun setValue(field: EditBox, value: String) {
        // Assigning field.value fires the responder immediately, so the flag must already be set;
        // finally clears it even if the assignment throws.
        syncing = true
        try {
            field.value = value
        } finally {
            syncing = false
        }
    }

    fun sync(block: () -> Unit) {
        syncing = true
        try {
            block()
        } finally {
            syncing = false
        }
    }

    fun configure(field: EditBox, x: Int, y: Int, width: Int, visible: Boolean) {
        // flushFocusedField runs only when a box that is shown and focused is about to be hidden.
        if (!visible && field.visible && field.isFocused) {
            flushFocusedField()
        }
        field.x = x
        field.y = y
        field.setWidth(width)
        field.visible = visible
        // Tying active to visible keeps hidden boxes out of focused() and mouseClicked, which both
        // require visible and active.
        field.active = visible
        if (!visible) field.isFocused = false
    }

    /**
     * If several boxes report focus, the first in textFields order is returned.
     */
    fun focused(): EditBox? = textFields().firstOrNull { it.visible && it.active && it.isFocused }

    fun hasFocused(): Boolean = focused() != null

    fun clearFocus(flushField: Boolean = true) {
        if (flushField) flushFocusedField()
        textFields().forEach { it.isFocused = false }
        setFocused(null)
    }

    fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // The first shown box under the cursor wins; returning false lets the caller handle clicks
        // outside every box.
        val field = textFields().firstOrNull { it.visible && it.active && it.isMouseOver(mouseX, mouseY) } ?: return false
        // Clicking the box that already has focus skips the flush.
        if (field !== focused()) flushFocusedField()
        textFields().forEach { other -> if (other !== field) other.isFocused = false }
        setFocused(field)
        field.mouseClicked(mouseX, mouseY, button)
        // Focus is set after the box handles the click, so the box ends up focused whatever that
        // handling did.
        field.isFocused = true
        return true
    }

    fun textFields(): List<EditBox> = if (initialized) listOf(
        treeNameField,
        treeIdField,
        treeDescriptionField,
        treeVersionField,
        enabledEventsField,
        variablesField,
        nodeIdField,
        nodeTitleField,
        transitionEventField,
        transitionPriorityField
    ) else emptyList()

    private fun addField(maxLength: Int, onChange: (String) -> Unit): EditBox {
        // The position and width given here are replaced by configure; configure never changes the
        // height of 18.
        val field = EditBox(font(), 0, 0, 100, 18, Component.empty()).apply {
            setMaxLength(maxLength)
            setResponder { value -> if (!syncing) onChange(value) }
            this.visible = false
            this.active = false
        }
        return addWidget(field)
    }

    data class Callbacks(
        val treeName: (String) -> Unit,
        val treeId: (String) -> Unit,
        val treeDescription: (String) -> Unit,
        val treeVersion: (String) -> Unit,
        val enabledEvents: (String) -> Unit,
        val variables: (String) -> Unit,
        val nodeId: (String) -> Unit,
        val nodeTitle: (String) -> Unit,
        val transitionEvent: (String) -> Unit,
        val transitionPriority: (String) -> Unit
    )
}
