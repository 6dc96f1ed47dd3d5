/*
 * Renders and handles input for a sidebar in the blueprint editor that works in one of two modes.
 * In one mode it is a subgraph details panel with editable ID and name fields and an apply button.
 * In the other, used when the blueprint belongs to a state-tree state, it is a collapsible,
 * resizable table of tree-wide and state-local variables. Draft objects keyed by the normalized
 * blueprint name keep typed text, focus, caret, scroll and selection between frames; render
 * reloads them from session metadata and records button rectangles that mouseClicked later
 * hit-tests. Edits leave only through the ApplyHandler or VariableApplyHandler callbacks, and the
 * panel width and drag flag are shared by every blueprint.
 */
package cn.velvatec.blueprint.client.state_tree.bridge

import cn.velvatec.blueprint.client.MgmcBlueprintEditorSession
import cn.velvatec.blueprint.client.SingleLineFieldViewport
import cn.velvatec.blueprint.client.TextFieldEdit
import cn.velvatec.blueprint.client.state_tree.support.StateTreeEditorLabels
import cn.velvatec.blueprint.subgraph.navigation.BlueprintSubGraphNavigationKeys
import cn.velvatec.npc.client.gui.screen.StateTreeEditorScreen
import cn.velvatec.state_tree.authoring.StateTreeEditorVariable
import cn.velvatec.state_tree.runtime.StateTreeVariableDefaults
import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW

object StateTreeSubGraphBlueprintSidebar {
    /**
     * Saves a subgraph ID and display name. Returning true makes applyDraft write the cleaned
     * values back into the draft; returning false leaves the typed text untouched.
     */
    fun interface ApplyHandler {
        fun apply(subGraphId: String, displayName: String): Boolean
    }

    /**
     * Saves the tree-wide (stable) and state-local variable lists for stateId. True lets
     * applyVariables copy the normalized lists back into the draft and the directory; false makes
     * it send an error message to the player.
     */
    fun interface VariableApplyHandler {
        fun apply(
            stateId: String,
            stableVariables: List<StateTreeEditorVariable>,
            stateVariables: List<StateTreeEditorVariable>,
        ): Boolean
    }

    /**
     * Height of the top bar. Both panels start at this y and run down to the bottom of the screen.
     */
    private const val TOP_BAR = 26
    private const val DEFAULT_WIDTH = 100
    private const val VARIABLE_DEFAULT_WIDTH = 150
    private const val VARIABLE_MIN_WIDTH = 100
    private const val VARIABLE_MAX_WIDTH = 270
    /**
     * Space kept free to the right of the variable panel when computing its maximum width; on a
     * 300-wide screen the limit is 260 rather than 270.
     */
    private const val VARIABLE_SCREEN_MARGIN = 40
    /**
     * Width of the draggable strip on the right edge of the expanded variable panel;
     * resizeHandleRect and drawResizeHandle both use it.
     */
    private const val RESIZE_HANDLE_WIDTH = 8
    /**
     * Minimum width of the collapsed header tab, which is otherwise a third of the panel width.
     */
    private const val MIN_VARIABLE_HEADER_WIDTH = 48
    /**
     * Smallest field width accepted by the two full-label row layouts; 48 pixels are needed for
     * the pair.
     */
    private const val MIN_VARIABLE_FIELD_WIDTH = 24
    /**
     * Smallest field width used by the short-label and label-free row layouts.
     */
    private const val MIN_VARIABLE_TINY_FIELD_WIDTH = 14
    private const val PANEL_PAD = 8
    private const val DETAILS_HEADER_HEIGHT = 22
    private const val LABEL_HEIGHT = 12
    private const val FIELD_HEIGHT = 18
    private const val BUTTON_HEIGHT = 20
    /**
     * Vertical size of one labelled field: 12 label + 18 box + 2 spacing = 32 pixels. Variable
     * rows advance by FIELD_BLOCK - 8 = 24.
     */
    private const val FIELD_BLOCK = LABEL_HEIGHT + FIELD_HEIGHT + 2
    /**
     * Editing state per normalized blueprint name. Entries are created lazily by draftFor,
     * variableDraftFor or mouseClickedVariables, and removed only by forget.
     */
    private val drafts = mutableMapOf<String, Draft>()
    /**
     * Add and remove button rectangles from the last expanded draw of the variable panel, keyed
     * like drafts. A collapsed draw returns before replacing them, so the previous list remains
     * until the next expanded frame.
     */
    private val variableActions = mutableMapOf<String, List<Pair<Rect, VariableAction>>>()
    /**
     * Preferred variable panel width, changed by dragging. variablePanelRect clamps it each time
     * it is read, so a narrow screen shrinks the panel without overwriting the stored choice.
     */
    private var variableWidth = VARIABLE_DEFAULT_WIDTH
    /**
     * Set by a left press on the resize handle and cleared by release, refresh or forget. While
     * set, mouseDragged changes the width and the handle stays highlighted.
     */
    private var resizingVariables = false

    /**
     * Looked up on every access rather than cached in the object.
     */
    private val mc: Minecraft
        get() = Minecraft.getInstance()

    @JvmStatic
    fun render(
        graphics: GuiGraphics,
        screen: Screen,
        state: BlueprintState,
        blueprintName: String,
        stateTreeEditor: StateTreeEditorScreen?,
        mouseX: Int,
        mouseY: Int,
    ) {
        // Variable mode takes priority: when a STATE-owned session exists and an editor screen was
        // passed, only the variable table is drawn. takeIf guarantees the editor is non-null, so
        // the !! below cannot fail.
        variableSession(blueprintName)
            ?.takeIf { stateTreeEditor != null }
            ?.let { session ->
                renderVariableSidebar(graphics, screen, state, blueprintName, stateTreeEditor!!, session, mouseX, mouseY)
                // Non-local return out of render, so none of the subgraph drawing below runs in
                // variable mode.
                return
            }

        // Without a variable session or a subgraph session, nothing is drawn.
        val session = subGraphSession(blueprintName) ?: return
        // Syncs the draft with the current metadata before drawing, so the fields show the latest
        // ID and name unless the user is mid-edit.
        val draft = draftFor(blueprintName, session.metadata)
        val panel = panelRect(screen)
        val font = mc.font

        // Background plus a two-pixel dark separator that straddles the panel's right edge by one
        // pixel on each side.
        graphics.fill(panel.x, panel.y, panel.x + panel.width, panel.y + panel.height, 0xFF1A1A1A.toInt())
        graphics.fill(panel.x + panel.width - 1, panel.y, panel.x + panel.width + 1, panel.y + panel.height, 0xFF000000.toInt())

        graphics.fill(panel.x, panel.y, panel.x + panel.width, panel.y + panel.height, 0xFF202020.toInt())
        graphics.fill(panel.x, panel.y, panel.x + panel.width, panel.y + 1, 0xFF000000.toInt())
        renderHeader(graphics, panel.x, panel.y, panel.width, StateTreeEditorLabels.text("subgraph.details"))

        // Content is inset by PANEL_PAD on the left and by PANEL_PAD + 4 on the right. With
        // DEFAULT_WIDTH 100, fields are 100 - 16 - 4 = 80 pixels wide.
        val contentX = panel.x + PANEL_PAD
        val contentWidth = panel.width - PANEL_PAD * 2 - 4
        // The first label sits below the header plus one field height: with TOP_BAR 26 that is y =
        // 26 + 22 + 18 = 66. mouseClicked recomputes these offsets by hand, so a change here must
        // be mirrored there.
        var y = panel.y + DETAILS_HEADER_HEIGHT + FIELD_HEIGHT
        drawField(graphics, contentX, y, contentWidth, "ID", draft, "id")
        y += FIELD_BLOCK
        drawField(graphics, contentX, y, contentWidth, StateTreeEditorLabels.text("subgraph.name"), draft, "name")
        // Two extra pixels before the button; mouseClicked places the button at first +
        // FIELD_BLOCK * 2 + 2 to match.
        y += FIELD_BLOCK + 2
        drawButton(graphics, Rect(contentX, y, contentWidth, BUTTON_HEIGHT), StateTreeEditorLabels.text("subgraph.apply"), mouseX, mouseY)

        // The unsaved hint is pinned 18 pixels above the panel bottom and appears whenever the
        // blueprint state is dirty.
        if (state.isDirty) {
            graphics.drawString(
                font,
                StateTreeEditorLabels.text("subgraph.unsaved"),
                contentX,
                panel.y + panel.height - 18,
                0xFF9CA3AF.toInt(),
                false,
            )
        }
    }

    /**
     * Returns true when the sidebar consumes the click, so the caller can stop passing it to the
     * canvas.
     */
    @JvmStatic
    fun mouseClicked(
        screen: Screen,
        blueprintName: String,
        mouseX: Double,
        mouseY: Double,
        button: Int,
        applyHandler: ApplyHandler,
        variableApplyHandler: VariableApplyHandler,
    ): Boolean {
        // In variable mode the click is handled entirely by mouseClickedVariables, and its result
        // is returned directly.
        variableSession(blueprintName)
            ?.let { session ->
                return mouseClickedVariables(screen, blueprintName, mouseX, mouseY, button, session, variableApplyHandler)
            }
        val session = subGraphSession(blueprintName) ?: return false
        val panel = panelRect(screen)
        // Clicks outside the subgraph panel are not consumed and leave the current focus in place.
        if (!panel.contains(mouseX, mouseY)) {
            return false
        }
        // Non-left buttons inside the panel are swallowed without changing focus.
        if (button != 0) {
            return true
        }

        val draft = draftFor(blueprintName, session.metadata)
        val contentX = panel.x + PANEL_PAD
        val contentWidth = panel.width - PANEL_PAD * 2 - 4
        // Same geometry as render. Each field box sits LABEL_HEIGHT below its label, so with
        // panel.y 26 the ID box spans y 78 to 96 and the name box y 110 to 128.
        val first = panel.y + DETAILS_HEADER_HEIGHT + FIELD_HEIGHT
        val idField = Rect(contentX, first + LABEL_HEIGHT, contentWidth, FIELD_HEIGHT)
        val nameField = Rect(contentX, first + FIELD_BLOCK + LABEL_HEIGHT, contentWidth, FIELD_HEIGHT)
        val applyButton = Rect(contentX, first + FIELD_BLOCK * 2 + 2, contentWidth, BUTTON_HEIGHT)

        // A click on a field focuses it and puts the caret under the mouse; any other point inside
        // the panel clears focus.
        draft.focusedField = when {
            idField.contains(mouseX, mouseY) -> {
                setFieldCursorFromMouse(draft, "id", idField, mouseX)
                "id"
            }
            nameField.contains(mouseX, mouseY) -> {
                setFieldCursorFromMouse(draft, "name", nameField, mouseX)
                "name"
            }
            applyButton.contains(mouseX, mouseY) -> {
                applyDraft(draft, applyHandler)
                // Applying keeps the current focus.
                draft.focusedField
            }
            else -> null
        }
        return true
    }

    /**
     * Returns false, leaving the key to the editor, when this blueprint has no draft or no focused
     * field.
     */
    @JvmStatic
    fun keyPressed(
        blueprintName: String,
        keyCode: Int,
        modifiers: Int,
        applyHandler: ApplyHandler,
        variableApplyHandler: VariableApplyHandler,
    ): Boolean {
        // Uses the same normalized key as render, so the draft found here is the one render
        // filled.
        val draft = drafts[MgmcBlueprintEditorSession.normalizeBlueprintName(blueprintName)] ?: return false
        val field = draft.focusedField ?: return false
        // Decides which handler Enter commits through.
        val variableMode = variableSession(blueprintName) != null
        // Control shortcuts are checked first. A Control combination not listed falls through to
        // the plain key handling, so Ctrl+Left still moves the caret.
        if ((modifiers and GLFW.GLFW_MOD_CONTROL) != 0) {
            when (keyCode) {
                GLFW.GLFW_KEY_A -> {
                    selectAllFieldText(draft, field)
                    return true
                }
                GLFW.GLFW_KEY_C -> {
                    copyFieldSelection(draft, field)
                    return true
                }
                GLFW.GLFW_KEY_X -> {
                    cutFieldSelection(draft, field)
                    return true
                }
                GLFW.GLFW_KEY_V -> {
                    // Paste goes through insertFieldText, which ignores an empty clipboard.
                    insertFieldText(draft, field, Minecraft.getInstance().keyboardHandler.clipboard)
                    return true
                }
            }
        }
        // Navigation keys go through setFieldCursor, which also clears the selection.
        when (keyCode) {
            GLFW.GLFW_KEY_BACKSPACE -> {
                deleteFieldTextBeforeCursor(draft, field)
                return true
            }
            GLFW.GLFW_KEY_DELETE -> {
                deleteFieldTextAfterCursor(draft, field)
                return true
            }
            GLFW.GLFW_KEY_LEFT -> {
                // setFieldCursor clamps the result, so the caret stops at 0 and at the text
                // length.
                moveFieldCursor(draft, field, -1)
                return true
            }
            GLFW.GLFW_KEY_RIGHT -> {
                moveFieldCursor(draft, field, 1)
                return true
            }
            GLFW.GLFW_KEY_HOME -> {
                setFieldCursor(draft, field, 0)
                return true
            }
            GLFW.GLFW_KEY_END -> {
                setFieldCursor(draft, field, getFieldValue(draft, field).length)
                return true
            }
            // Enter commits through the current mode's handler and then drops focus, which lets
            // the next draftFor or variableDraftFor reload from their sources.
            GLFW.GLFW_KEY_ENTER,
            GLFW.GLFW_KEY_KP_ENTER,
            -> {
                if (variableMode) {
                    applyVariables(blueprintName, draft, variableApplyHandler)
                } else {
                    applyDraft(draft, applyHandler)
                }
                draft.focusedField = null
                return true
            }
            // Escape only drops focus; typed text stays in the draft and is not restored from the
            // committed copies.
            GLFW.GLFW_KEY_ESCAPE -> {
                draft.focusedField = null
                return true
            }
            GLFW.GLFW_KEY_V -> if ((modifiers and GLFW.GLFW_MOD_CONTROL) != 0) {
                insertFieldText(draft, field, Minecraft.getInstance().keyboardHandler.clipboard)
                return true
            }
        }
        // Keys not handled above are returned unconsumed.
        return false
    }

    /**
     * Inserts printable characters into the focused field. Characters below space and DEL are not
     * inserted, yet the call still returns true while a field has focus.
     */
    @JvmStatic
    fun charTyped(blueprintName: String, codePoint: Char): Boolean {
        val draft = drafts[MgmcBlueprintEditorSession.normalizeBlueprintName(blueprintName)] ?: return false
        val field = draft.focusedField ?: return false
        if (codePoint >= ' ' && codePoint != '\u007F') {
            insertFieldText(draft, field, codePoint.toString())
        }
        return true
    }

    /**
     * Commits pending variable edits on request of the host screen. It acts only when variable
     * mode is active and a field is focused, and returns false otherwise.
     */
    @JvmStatic
    fun commitVariables(blueprintName: String, variableApplyHandler: VariableApplyHandler): Boolean {
        variableSession(blueprintName) ?: return false
        val draft = drafts[MgmcBlueprintEditorSession.normalizeBlueprintName(blueprintName)] ?: return false
        // Returns false when nothing is focused, so this commit only happens while a field is
        // being edited.
        if (draft.focusedField == null) return false
        applyVariables(blueprintName, draft, variableApplyHandler)
        draft.focusedField = null
        return true
    }

    /**
     * Blanks a draft's identity and data without removing the entry, so on the next render the
     * keys no longer match and draftFor or variableDraftFor reload. It also cancels any resize
     * drag.
     */
    @JvmStatic
    fun refresh(blueprintName: String) {
        drafts[MgmcBlueprintEditorSession.normalizeBlueprintName(blueprintName)]?.apply {
            identityKey = ""
            sessionKey = ""
            subGraphId = ""
            displayName = ""
            variablesExpanded = false
            stateId = ""
            stableVariables.clear()
            stateVariables.clear()
            committedStableVariables.clear()
            committedStateVariables.clear()
            focusedField = null
            fieldCursors.clear()
            fieldHorizontalScrolls.clear()
            fieldSelections.clear()
            deferredSessionKey = ""
        }
        resizingVariables = false
    }

    /**
     * Drops the draft and the cached button rectangles for a blueprint and cancels any resize
     * drag.
     */
    @JvmStatic
    fun forget(blueprintName: String) {
        val key = MgmcBlueprintEditorSession.normalizeBlueprintName(blueprintName)
        drafts.remove(key)
        variableActions.remove(key)
        resizingVariables = false
    }

    /**
     * Trims the ID and derives the display name from the typed name and the cleaned ID through
     * BlueprintSubGraphNavigationKeys.displayName. The draft is rewritten with the cleaned values
     * only when the handler accepts them.
     */
    private fun applyDraft(draft: Draft, applyHandler: ApplyHandler) {
        val cleanId = draft.subGraphId.trim()
        val cleanName = BlueprintSubGraphNavigationKeys.displayName(draft.displayName, cleanId)
        // A blank ID never reaches the handler, and nothing in the draft changes.
        if (cleanId.isBlank()) {
            return
        }
        if (applyHandler.apply(cleanId, cleanName)) {
            draft.subGraphId = cleanId
            draft.displayName = cleanName
        }
    }

    /**
     * Draws a labelled single-line field; the label takes LABEL_HEIGHT pixels above the box.
     */
    private fun drawField(graphics: GuiGraphics, x: Int, y: Int, width: Int, label: String, draft: Draft, field: String) {
        val font = mc.font
        val value = getFieldValue(draft, field)
        val focused = draft.focusedField == field
        graphics.drawString(font, label, x, y, 0xFFBFC7D5.toInt(), false)
        val fieldY = y + LABEL_HEIGHT
        graphics.fill(x, fieldY, x + width, fieldY + FIELD_HEIGHT, 0xFF1A1A1A.toInt())
        graphics.renderOutline(x, fieldY, width, FIELD_HEIGHT, if (focused) 0xFF5F7EA6.toInt() else 0xFF333333.toInt())
        // Four pixels of padding on each side. The width is coerced to at least 1 so a tiny field
        // never hands a zero or negative width to the viewport.
        val textWidth = (width - 8).coerceAtLeast(1)
        // Only the focused field scrolls to keep the caret visible; unfocused fields reset to
        // scroll 0 and show the start of the text.
        val scroll = if (focused) {
            SingleLineFieldViewport.ensureCursorVisible(
                font,
                value,
                fieldCursor(draft, field),
                draft.fieldHorizontalScrolls[field] ?: 0,
                textWidth,
            )
        } else {
            0
        }
        // The stored scroll is what setFieldCursorFromMouse uses to turn a click into a character
        // index, so it has to match what was last drawn.
        draft.fieldHorizontalScrolls[field] = scroll
        val selection = fieldSelectionRange(draft, field)
        SingleLineFieldViewport.drawText(
            graphics,
            font,
            value,
            x,
            fieldY,
            width,
            FIELD_HEIGHT,
            0xFFE6EDF3.toInt(),
            scroll,
            selection?.first,
            selection?.second,
        )
        // The caret blinks in 500 ms phases and is shown while currentTimeMillis / 500 is even.
        if (focused && (System.currentTimeMillis() / 500L) % 2L == 0L) {
            val cursor = fieldCursor(draft, field).coerceIn(0, value.length)
            val cursorX = SingleLineFieldViewport.cursorX(font, value, cursor, scroll, x, width)
            graphics.fill(cursorX, fieldY + 3, cursorX + 1, fieldY + FIELD_HEIGHT - 3, 0xFFFFFFFF.toInt())
        }
    }

    /**
     * Draws the variable panel. Collapsed, it shows only a header tab; expanded, it shows the
     * full-height panel with the resize handle and both variable sections, and it records their
     * button rectangles for the next click.
     */
    private fun renderVariableSidebar(
        graphics: GuiGraphics,
        screen: Screen,
        state: BlueprintState,
        blueprintName: String,
        stateTreeEditor: StateTreeEditorScreen,
        session: StateVariableSession,
        mouseX: Int,
        mouseY: Int,
    ) {
        val draft = variableDraftFor(blueprintName, stateTreeEditor, session)
        val panel = variablePanelRect(screen)
        // The collapsed tab is a third of the panel width, at least 48; a 150-wide panel gives a
        // 50-wide tab.
        val headerWidth = if (draft.variablesExpanded) panel.width else variableHeaderWidth(panel)
        val header = Rect(panel.x, panel.y, headerWidth, DETAILS_HEADER_HEIGHT)
        val height = if (draft.variablesExpanded) panel.height else DETAILS_HEADER_HEIGHT
        val visiblePanel = if (draft.variablesExpanded) panel else header
        graphics.fill(visiblePanel.x, visiblePanel.y, visiblePanel.x + visiblePanel.width, visiblePanel.y + height, 0xFF1A1A1A.toInt())
        graphics.fill(visiblePanel.x + visiblePanel.width - 1, visiblePanel.y, visiblePanel.x + visiblePanel.width + 1, visiblePanel.y + height, 0xFF000000.toInt())
        if (draft.variablesExpanded) {
            // The handle is highlighted on hover, and also during a drag through
            // resizingVariables.
            drawResizeHandle(graphics, panel, height, resizeHandleRect(panel, height).contains(mouseX.toDouble(), mouseY.toDouble()))
        }
        renderHeader(
            graphics,
            panel.x,
            panel.y,
            headerWidth,
            if (draft.variablesExpanded) StateTreeEditorLabels.text("subgraph.variables_expanded")
            else StateTreeEditorLabels.text("subgraph.variables_collapsed"),
        )
        if (!draft.variablesExpanded) {
            return
        }

        val actions = mutableListOf<Pair<Rect, VariableAction>>()
        val contentX = panel.x + PANEL_PAD
        val contentWidth = panel.width - PANEL_PAD * 2 - 4
        var y = panel.y + DETAILS_HEADER_HEIGHT + PANEL_PAD + 2
        // The scissor clips rows that run past the panel bottom. The finally block disables it
        // even if drawing throws, so the clip never leaks into later rendering.
        graphics.enableScissor(panel.x, panel.y, panel.x + panel.width, panel.y + height)
        try {
            // The tree-wide (stable) section comes first, and the y it returns positions the
            // state-local section PANEL_PAD below it.
            y = drawVariableSection(graphics, contentX, y, contentWidth, draft, stable = true, actions)
            y += PANEL_PAD
            drawVariableSection(graphics, contentX, y, contentWidth, draft, stable = false, actions)
            if (state.isDirty) {
                graphics.drawString(
                    mc.font,
                    StateTreeEditorLabels.text("subgraph.unsaved"),
                    contentX,
                    panel.y + panel.height - 18,
                    0xFF9CA3AF.toInt(),
                    false,
                )
            }
        } finally {
            graphics.disableScissor()
        }
        // Replaced only on an expanded draw. mouseClickedVariables hit-tests against these
        // rectangles, so clicks land on what was last shown.
        variableActions[MgmcBlueprintEditorSession.normalizeBlueprintName(blueprintName)] = actions
    }

    /**
     * Draws one section: its title, its header + button, and one row per variable. Each button
     * rectangle is appended to actions with its action, and the y just below the section is
     * returned.
     */
    private fun drawVariableSection(
        graphics: GuiGraphics,
        x: Int,
        startY: Int,
        width: Int,
        draft: Draft,
        stable: Boolean,
        actions: MutableList<Pair<Rect, VariableAction>>,
    ): Int {
        val title = if (stable) StateTreeEditorLabels.text("subgraph.tree_variables")
        else StateTreeEditorLabels.text("subgraph.local_variables")
        val list = if (stable) draft.stableVariables else draft.stateVariables
        var y = startY
        graphics.drawString(mc.font, title, x, y, 0xFFE6EDF3.toInt(), false)
        // The + sits 6 pixels after the title but is pulled left so its 16-pixel box stays inside
        // the content width.
        val addX = (x + mc.font.width(title) + 6).coerceAtMost(x + width - 16)
        // Shifted up 3 pixels to line up with the title baseline.
        val addRect = Rect(addX, y - 3, 16, 16)
        drawSmallButton(graphics, addRect, "+")
        actions.add(addRect to VariableAction(stable, VariableActionKind.ADD))
        // The title row takes 12 + 6 = 18 pixels before the first variable row.
        y += LABEL_HEIGHT + 6

        // An empty section shows only its title and + button.
        if (list.isEmpty()) {
            return y
        }

        // The layout depends only on width, so variableFieldAt recomputes the same columns for
        // hit-testing.
        val layout = variableRowLayout(width)
        for (i in list.indices) {
            var fieldX = x
            val nameLabel = if (layout.shortLabels) StateTreeEditorLabels.text("subgraph.variable_short")
            else StateTreeEditorLabels.text("subgraph.variable_name")
            val valueLabel = if (layout.shortLabels) StateTreeEditorLabels.text("subgraph.initial_short")
            else StateTreeEditorLabels.text("subgraph.initial_value")
            if (layout.nameLabelWidth > 0) {
                graphics.drawString(mc.font, nameLabel, fieldX, y + 5, 0xFFBFC7D5.toInt(), false)
                fieldX += layout.nameLabelWidth
            }
            drawCompactField(graphics, fieldX, y, layout.fieldWidth, draft, variableFieldKey(stable, i, name = true))
            fieldX += layout.fieldWidth + layout.gap

            if (layout.valueLabelWidth > 0) {
                graphics.drawString(mc.font, valueLabel, fieldX, y + 5, 0xFFBFC7D5.toInt(), false)
                fieldX += layout.valueLabelWidth
            }
            drawCompactField(graphics, fieldX, y, layout.fieldWidth, draft, variableFieldKey(stable, i, name = false))
            fieldX += layout.fieldWidth + layout.gap

            if (layout.typeWidth > 0) {
                drawTypeLabel(graphics, fieldX, y, layout.typeWidth, draft, stable, i)
                fieldX += layout.typeWidth + layout.gap
            }

            // Row buttons are 14 pixels square and 2 pixels apart, filling the 30-pixel action
            // column that variableRowLayout reserves.
            val rowAdd = Rect(fieldX, y + 1, 14, 14)
            val rowRemove = Rect(fieldX + 16, y + 1, 14, 14)
            drawSmallButton(graphics, rowAdd, "+")
            drawSmallButton(graphics, rowRemove, "-")
            // A row's + appends to the end of the list, like the section +; only - carries the row
            // index.
            actions.add(rowAdd to VariableAction(stable, VariableActionKind.ADD))
            actions.add(rowRemove to VariableAction(stable, VariableActionKind.REMOVE, i))
            // Rows advance by 24 pixels, matching the 24 * i stride in variableFieldAt and the
            // 24-per-row offset in mouseClickedVariables.
            y += FIELD_BLOCK - 8
        }
        return y
    }

    /**
     * Picks the richest row layout that fits, trying in order: full labels with a type column,
     * full labels without it, short labels, and finally no labels. Each step subtracts labels,
     * type, the 30-pixel action area and four 4-pixel gaps, then checks that two fields of the
     * minimum width still fit.
     */
    private fun variableRowLayout(width: Int): VariableRowLayout {
        val gap = 4
        val actionWidth = 30

        // Pixels left for the two text fields. With the default 150-wide panel the content is 130
        // wide, so remaining(0, 0, 0) is 130 - 30 - 16 = 84.
        fun remaining(nameLabelWidth: Int, valueLabelWidth: Int, typeWidth: Int): Int =
            width - nameLabelWidth - valueLabelWidth - typeWidth - actionWidth - gap * 4

        val fullNameLabelWidth = mc.font.width(StateTreeEditorLabels.text("subgraph.variable_name")) + 4
        val fullValueLabelWidth = mc.font.width(StateTreeEditorLabels.text("subgraph.initial_value")) + 4
        val shortNameLabelWidth = mc.font.width(StateTreeEditorLabels.text("subgraph.variable_short")) + 4
        val shortValueLabelWidth = mc.font.width(StateTreeEditorLabels.text("subgraph.initial_short")) + 4

        // Fixed room for the parenthesized type label.
        val fullTypeWidth = 34
        val full = remaining(fullNameLabelWidth, fullValueLabelWidth, fullTypeWidth)
        // Needs 48 pixels for two 24-wide fields; the remainder is split evenly between them.
        if (full >= MIN_VARIABLE_FIELD_WIDTH * 2) {
            return VariableRowLayout(
                nameLabelWidth = fullNameLabelWidth,
                valueLabelWidth = fullValueLabelWidth,
                fieldWidth = (full / 2).coerceAtLeast(MIN_VARIABLE_FIELD_WIDTH),
                typeWidth = fullTypeWidth,
                actionWidth = actionWidth,
                gap = gap,
                shortLabels = false,
            )
        }

        val noType = remaining(fullNameLabelWidth, fullValueLabelWidth, 0)
        if (noType >= MIN_VARIABLE_FIELD_WIDTH * 2) {
            return VariableRowLayout(
                nameLabelWidth = fullNameLabelWidth,
                valueLabelWidth = fullValueLabelWidth,
                fieldWidth = (noType / 2).coerceAtLeast(MIN_VARIABLE_FIELD_WIDTH),
                typeWidth = 0,
                actionWidth = actionWidth,
                gap = gap,
                shortLabels = false,
            )
        }

        val shortNoType = remaining(shortNameLabelWidth, shortValueLabelWidth, 0)
        // Short labels accept 14-pixel fields, and the field width is capped at 24 even when more
        // room is left.
        if (shortNoType >= MIN_VARIABLE_TINY_FIELD_WIDTH * 2) {
            return VariableRowLayout(
                nameLabelWidth = shortNameLabelWidth,
                valueLabelWidth = shortValueLabelWidth,
                fieldWidth = (shortNoType / 2).coerceAtMost(24).coerceAtLeast(MIN_VARIABLE_TINY_FIELD_WIDTH),
                typeWidth = 0,
                actionWidth = actionWidth,
                gap = gap,
                shortLabels = true,
            )
        }

        // Last resort with no labels. The smallest 100-wide panel gives content 80, so remaining
        // is 34 and each field gets 17 pixels.
        val minimal = remaining(0, 0, 0)
        return VariableRowLayout(
            nameLabelWidth = 0,
            valueLabelWidth = 0,
            fieldWidth = (minimal / 2).coerceAtMost(24).coerceAtLeast(MIN_VARIABLE_TINY_FIELD_WIDTH),
            typeWidth = 0,
            actionWidth = actionWidth,
            gap = gap,
            shortLabels = true,
        )
    }

    /**
     * Shows the type inferred by parsing the row's initial value with StateTreeVariableDefaults.
     * Any type name other than boolean, decimal or integer is shown as string.
     */
    private fun drawTypeLabel(
        graphics: GuiGraphics,
        x: Int,
        y: Int,
        width: Int,
        draft: Draft,
        stable: Boolean,
        index: Int,
    ) {
        val value = getVariableFieldValue(draft, variableFieldKey(stable, index, name = false))
        val label = when (StateTreeVariableDefaults.typeName(StateTreeVariableDefaults.parse(value))) {
            "boolean" -> StateTreeEditorLabels.text("subgraph.type.boolean")
            "decimal" -> StateTreeEditorLabels.text("subgraph.type.decimal")
            "integer" -> StateTreeEditorLabels.text("subgraph.type.integer")
            else -> StateTreeEditorLabels.text("subgraph.type.string")
        }
        // Drawn 5 pixels down so the text sits inside the 18-pixel row.
        graphics.drawString(mc.font, "($label)", x, y + 5, 0xFF9CA3AF.toInt(), false)
    }

    private fun drawSmallButton(graphics: GuiGraphics, rect: Rect, label: String) {
        graphics.fill(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, 0xFF2A3038.toInt())
        graphics.renderOutline(rect.x, rect.y, rect.width, rect.height, 0xFF53606F.toInt())
        graphics.drawCenteredString(mc.font, label, rect.x + rect.width / 2, rect.y + 4, 0xFFFFFFFF.toInt())
    }

    /**
     * A translucent strip across the handle width plus a 3-pixel solid bar at the very right edge,
     * both brighter while hovered or dragging.
     */
    private fun drawResizeHandle(graphics: GuiGraphics, panel: Rect, height: Int, highlighted: Boolean) {
        val handleX = panel.x + panel.width - RESIZE_HANDLE_WIDTH
        val active = highlighted || resizingVariables
        val fill = if (active) 0x664C6F9F.toInt() else 0x332D3748.toInt()
        val border = if (active) 0xFF8FB3E8.toInt() else 0xFF4B5563.toInt()
        graphics.fill(handleX, panel.y, panel.x + panel.width, panel.y + height, fill)
        graphics.fill(panel.x + panel.width - 3, panel.y, panel.x + panel.width, panel.y + height, border)
    }

    /**
     * Same editing visuals as drawField but without a label. The box is drawn at y itself, so each
     * variable row is 18 pixels tall.
     */
    private fun drawCompactField(graphics: GuiGraphics, x: Int, y: Int, width: Int, draft: Draft, field: String) {
        val font = mc.font
        val value = getFieldValue(draft, field)
        val focused = draft.focusedField == field
        graphics.fill(x, y, x + width, y + FIELD_HEIGHT, 0xFF151515.toInt())
        graphics.renderOutline(x, y, width, FIELD_HEIGHT, if (focused) 0xFF5F7EA6.toInt() else 0xFF333333.toInt())
        val textWidth = (width - 8).coerceAtLeast(1)
        val scroll = if (focused) {
            SingleLineFieldViewport.ensureCursorVisible(
                font,
                value,
                fieldCursor(draft, field),
                draft.fieldHorizontalScrolls[field] ?: 0,
                textWidth,
            )
        } else {
            0
        }
        draft.fieldHorizontalScrolls[field] = scroll
        val selection = fieldSelectionRange(draft, field)
        SingleLineFieldViewport.drawText(graphics, font, value, x, y, width, FIELD_HEIGHT, 0xFFE6EDF3.toInt(), scroll, selection?.first, selection?.second)
        if (focused && (System.currentTimeMillis() / 500L) % 2L == 0L) {
            val cursor = fieldCursor(draft, field).coerceIn(0, value.length)
            val cursorX = SingleLineFieldViewport.cursorX(font, value, cursor, scroll, x, width)
            graphics.fill(cursorX, y + 3, cursorX + 1, y + FIELD_HEIGHT - 3, 0xFFFFFFFF.toInt())
        }
    }

    /**
     * Handles clicks in variable mode. Most paths commit pending edits through applyVariables and
     * drop focus first, so toggling, resizing, pressing a row button or leaving a field saves what
     * was typed. Re-clicking the focused field and right-clicking inside the panel do not commit.
     */
    private fun mouseClickedVariables(
        screen: Screen,
        blueprintName: String,
        mouseX: Double,
        mouseY: Double,
        button: Int,
        session: StateVariableSession,
        variableApplyHandler: VariableApplyHandler,
    ): Boolean {
        val panel = variablePanelRect(screen)
        // A click can arrive before any render has created the draft, so one is created here,
        // expanded like in variableDraftFor.
        val draft = drafts.getOrPut(MgmcBlueprintEditorSession.normalizeBlueprintName(blueprintName)) { Draft(variablesExpanded = true) }
        // The hit area follows what is drawn: the whole panel when expanded, only the header tab
        // when collapsed.
        val currentPanel = if (draft.variablesExpanded) panel else Rect(panel.x, panel.y, variableHeaderWidth(panel), DETAILS_HEADER_HEIGHT)
        // A click outside commits and unfocuses but returns false, so the blueprint canvas still
        // receives it.
        if (!currentPanel.contains(mouseX, mouseY)) {
            applyVariables(blueprintName, draft, variableApplyHandler)
            draft.focusedField = null
            return false
        }
        if (button != 0) {
            return true
        }
        // Checked before the header and the rows, so a left press on the right-edge strip starts a
        // drag for mouseDragged instead of focusing a field.
        if (draft.variablesExpanded && resizeHandleRect(panel, currentPanel.height).contains(mouseX, mouseY)) {
            applyVariables(blueprintName, draft, variableApplyHandler)
            draft.focusedField = null
            resizingVariables = true
            return true
        }
        // The toggle area is the tab width even when the panel is expanded, not the full header
        // width.
        val header = Rect(panel.x, panel.y, variableHeaderWidth(panel), DETAILS_HEADER_HEIGHT)
        if (header.contains(mouseX, mouseY)) {
            applyVariables(blueprintName, draft, variableApplyHandler)
            draft.focusedField = null
            draft.variablesExpanded = !draft.variablesExpanded
            return true
        }
        if (!draft.variablesExpanded) {
            applyVariables(blueprintName, draft, variableApplyHandler)
            draft.focusedField = null
            return true
        }
        val contentX = panel.x + PANEL_PAD
        val contentWidth = panel.width - PANEL_PAD * 2 - 4
        // Button rectangles come from the last expanded render.
        val actions = variableActions[MgmcBlueprintEditorSession.normalizeBlueprintName(blueprintName)] ?: emptyList()
        val action = actions.firstOrNull { it.first.contains(mouseX, mouseY) }?.second
        if (action != null) {
            applyVariables(blueprintName, draft, variableApplyHandler)
            draft.focusedField = null
            // A button first commits the current edit. ADD then focuses the new row's name field
            // with the caret at its end.
            val nextField = handleVariableAction(draft, action)
            if (nextField != null) {
                draft.focusedField = nextField
                setFieldCursor(draft, nextField, getFieldValue(draft, nextField).length)
            }
            // REMOVE commits again so the deletion is saved at once. ADD leaves the new blank row
            // uncommitted until a later commit, which gives it a fallback name.
            if (action.kind == VariableActionKind.REMOVE) {
                applyVariables(blueprintName, draft, variableApplyHandler)
            }
            return true
        }

        // First stable row: section top padding plus the title row.
        val stableStartY = panel.y + DETAILS_HEADER_HEIGHT + 28
        // Tests stable rows first, then state rows, which start 26 below stableStartY when there
        // are no stable rows and 24 per stable row plus 26 otherwise. Two stable rows put the
        // first state row at stableStartY + 74, matching render's title, padding and row offsets.
        val clickedField = variableFieldAt(contentX, stableStartY, contentWidth, mouseX, mouseY, draft.stableVariables.size, stable = true)
            ?: variableFieldAt(
                contentX,
                stableStartY + if (draft.stableVariables.isEmpty()) 26 else 24 * draft.stableVariables.size + 26,
                contentWidth,
                mouseX,
                mouseY,
                draft.stateVariables.size,
                stable = false,
            )
        // Moving to a different field commits the old one first; re-clicking the focused field
        // only moves the caret.
        if (clickedField != null) {
            if (draft.focusedField != clickedField.first) {
                applyVariables(blueprintName, draft, variableApplyHandler)
            }
            draft.focusedField = clickedField.first
            setFieldCursorFromMouse(draft, clickedField.first, clickedField.second, mouseX)
        } else {
            // A click on empty panel space commits and unfocuses but is still consumed.
            applyVariables(blueprintName, draft, variableApplyHandler)
            draft.focusedField = null
        }
        return true
    }

    /**
     * Repeats drawVariableSection's column math to find the name or expr box under the mouse. It
     * returns the field key and the box, which is used for caret placement; the type label and
     * buttons lie to the right of the value box and are not matched.
     */
    private fun variableFieldAt(x: Int, startY: Int, width: Int, mouseX: Double, mouseY: Double, count: Int, stable: Boolean): Pair<String, Rect>? {
        val layout = variableRowLayout(width)
        for (i in 0 until count) {
            val y = startY + 24 * i
            val nameX = x + layout.nameLabelWidth
            val nameRect = Rect(nameX, y, layout.fieldWidth, FIELD_HEIGHT)
            if (nameRect.contains(mouseX, mouseY)) {
                return variableFieldKey(stable, i, name = true) to nameRect
            }
            // The value box starts after the name field, one gap and the value label. With no
            // labels, that is x + fieldWidth + 4.
            val valueX = nameX + layout.fieldWidth + layout.gap + layout.valueLabelWidth
            val valueRect = Rect(valueX, y, layout.fieldWidth, FIELD_HEIGHT)
            if (valueRect.contains(mouseX, mouseY)) {
                return variableFieldKey(stable, i, name = false) to valueRect
            }
        }
        return null
    }

    /**
     * Returns the key of the field to focus after the action: the new row's name for ADD, null for
     * REMOVE. A REMOVE index outside the list is ignored.
     */
    private fun handleVariableAction(draft: Draft, action: VariableAction): String? {
        val list = if (action.stable) draft.stableVariables else draft.stateVariables
        when (action.kind) {
            VariableActionKind.ADD -> {
                // New rows start with an empty name; normalizedVariables gives them a fallback
                // name when they are committed.
                list.add(StateTreeEditorVariable(""))
                return variableFieldKey(action.stable, list.lastIndex, name = true)
            }
            VariableActionKind.REMOVE -> {
                if (action.index in list.indices) {
                    list.removeAt(action.index)
                }
            }
        }
        return null
    }

    /**
     * Commits both lists for the draft's state. It refuses when variable mode is inactive or when
     * the draft was loaded for a different tree or state than the current session, so edits are
     * only written under the state they were loaded for.
     */
    private fun applyVariables(blueprintName: String, draft: Draft, handler: VariableApplyHandler): Boolean {
        val session = variableSession(blueprintName) ?: return false
        // identityKey has the form treeId:stateId:variables, as built by variableDraftFor.
        if (draft.stateId.isBlank() || draft.identityKey != "${session.treeId}:${draft.stateId}:variables") return false
        val stable = normalizedVariables(draft.stableVariables)
        val state = normalizedVariables(draft.stateVariables)
        // On success the draft, its committed copies and StateTreeVariableDirectory all receive
        // the normalized lists, so fallback or suffixed names show up in the fields.
        if (handler.apply(draft.stateId, stable, state)) {
            replaceVariables(draft.stableVariables, stable)
            replaceVariables(draft.stateVariables, state)
            replaceVariables(draft.committedStableVariables, stable)
            replaceVariables(draft.committedStateVariables, state)
            StateTreeVariableDirectory.update(session.treeId, draft.stateId, stable, state)
            return true
        }
        // On handler failure the typed values stay in the draft, and the local player, if present,
        // receives a translated error message.
        Minecraft.getInstance().player?.sendSystemMessage(Component.translatable("screen.dbe_npc.state_tree.error.variable_table_write"))
        return false
    }

    /**
     * Trims names and expressions, gives a blank name a fallback built from the one-based row
     * index, and makes names unique in list order. Each list is normalized separately, so the same
     * name may appear in both the stable and the state list.
     */
    private fun normalizedVariables(variables: List<StateTreeEditorVariable>): List<StateTreeEditorVariable> {
        val used = linkedSetOf<String>()
        return variables.mapIndexed { index, variable ->
            val rawName = variable.name.trim().ifBlank { "变量${index + 1}" }
            StateTreeEditorVariable(uniqueVariableName(rawName, used), variable.expr.trim())
        }
    }

    /**
     * Returns the base name if it is unused; otherwise it returns the first of base2, base3 and so
     * on that is still free, recording the chosen name in used. Rows named x, x, x2 become x, x2,
     * x22.
     */
    private fun uniqueVariableName(baseName: String, used: MutableSet<String>): String {
        if (used.add(baseName)) {
            return baseName
        }
        var suffix = 2
        while (true) {
            val candidate = "$baseName$suffix"
            if (used.add(candidate)) {
                return candidate
            }
            suffix++
        }
    }

    /**
     * Fills target with newly built StateTreeEditorVariable objects, so later in-place edits to
     * target entries do not reach source entries.
     */
    private fun replaceVariables(target: MutableList<StateTreeEditorVariable>, source: List<StateTreeEditorVariable>) {
        target.clear()
        source.forEach { target.add(StateTreeEditorVariable(it.name, it.expr)) }
    }

    /**
     * The button lightens while hovered; the label sits 6 pixels down in the 20-pixel button.
     */
    private fun drawButton(graphics: GuiGraphics, rect: Rect, label: String, mouseX: Int, mouseY: Int) {
        val hovered = rect.contains(mouseX.toDouble(), mouseY.toDouble())
        graphics.fill(
            rect.x,
            rect.y,
            rect.x + rect.width,
            rect.y + rect.height,
            if (hovered) 0xFF3A4350.toInt() else 0xFF2A3038.toInt(),
        )
        graphics.renderOutline(rect.x, rect.y, rect.width, rect.height, 0xFF53606F.toInt())
        graphics.drawCenteredString(mc.font, label, rect.x + rect.width / 2, rect.y + 6, 0xFFFFFFFF.toInt())
    }

    /**
     * A header strip with a one-pixel separator along its bottom edge and the label inset by
     * PANEL_PAD.
     */
    private fun renderHeader(graphics: GuiGraphics, x: Int, y: Int, width: Int, label: String) {
        graphics.fill(x, y, x + width, y + DETAILS_HEADER_HEIGHT, 0xFF202020.toInt())
        graphics.fill(x, y + DETAILS_HEADER_HEIGHT - 1, x + width, y + DETAILS_HEADER_HEIGHT, 0xFF333333.toInt())
        graphics.drawString(mc.font, label, x + PANEL_PAD, y + 8, 0xFF9CA3AF.toInt(), false)
    }

    /**
     * Keeps the subgraph draft in sync with the metadata. identityKey tracks which subgraph is
     * shown, and sessionKey also covers the display name. A new session key is loaded at once when
     * the identity changed or no field is focused; otherwise the draft keeps its old sessionKey,
     * and the next render after focus is released reloads it.
     */
    private fun draftFor(blueprintName: String, metadata: Map<String, String>): Draft {
        val key = MgmcBlueprintEditorSession.normalizeBlueprintName(blueprintName)
        val draft = drafts.getOrPut(key) { Draft() }
        val ref = metadata["state_tree_ref"].orEmpty()
        val id = metadata["state_tree_subgraph_id"].orEmpty().trim()
        val name = BlueprintSubGraphNavigationKeys.displayName(metadata["display_name"].orEmpty(), id)
        val identityKey = BlueprintSubGraphNavigationKeys.identityKey(ref, id)
        val sessionKey = BlueprintSubGraphNavigationKeys.sessionKey(ref, id, name)
        val identityChanged = draft.identityKey != identityKey
        // An identity change wins even mid-edit, and focus is dropped so typing never carries over
        // into a different subgraph.
        if (draft.sessionKey != sessionKey && (identityChanged || draft.focusedField == null)) {
            draft.identityKey = identityKey
            draft.sessionKey = sessionKey
            draft.subGraphId = id
            draft.displayName = name
            if (identityChanged) {
                draft.focusedField = null
            }
            draft.deferredSessionKey = ""
        } else if (draft.sessionKey != sessionKey && draft.deferredSessionKey != sessionKey) {
            draft.deferredSessionKey = sessionKey
        }
        return draft
    }

    /**
     * Loads the variable lists from the state-tree editor when the tree or state changes, but only
     * while no field is focused, so a focused edit survives until it is committed or focus drops.
     * Loading also publishes the lists to StateTreeVariableDirectory, snapshots them as committed
     * copies, expands the panel and resets the caret, scroll and selection maps.
     */
    private fun variableDraftFor(
        blueprintName: String,
        stateTreeEditor: StateTreeEditorScreen,
        session: StateVariableSession,
    ): Draft {
        val key = MgmcBlueprintEditorSession.normalizeBlueprintName(blueprintName)
        val draft = drafts.getOrPut(key) { Draft(variablesExpanded = true) }
        val identityKey = "${session.treeId}:${session.stateId}:variables"
        if (draft.identityKey != identityKey && draft.focusedField == null) {
            draft.identityKey = identityKey
            draft.sessionKey = identityKey
            draft.stateId = session.stateId
            draft.stableVariables.clear()
            draft.stableVariables.addAll(stateTreeEditor.stableVariableDrafts())
            draft.stateVariables.clear()
            draft.stateVariables.addAll(stateTreeEditor.stateVariableDrafts(session.stateId))
            StateTreeVariableDirectory.update(session.treeId, session.stateId, draft.stableVariables, draft.stateVariables)
            replaceVariables(draft.committedStableVariables, draft.stableVariables)
            replaceVariables(draft.committedStateVariables, draft.stateVariables)
            draft.variablesExpanded = true
            draft.fieldCursors.clear()
            draft.fieldHorizontalScrolls.clear()
            draft.fieldSelections.clear()
        }
        return draft
    }

    private fun subGraphSession(blueprintName: String): StateTreeSubGraphSessionInfo? =
        StateTreeSubGraphEditorSession.subGraphSession(blueprintName)

    /**
     * Variable mode needs all of the following: a state-tree session that is not a subgraph
     * session, an owner kind of STATE (case-insensitive, with missing or blank counting as STATE),
     * and non-blank tree_id and current_state_id metadata.
     */
    private fun variableSession(blueprintName: String): StateVariableSession? {
        val session = StateTreeSubGraphEditorSession.stateTreeSession(blueprintName) ?: return null
        if (StateTreeSubGraphEditorSession.isSubGraphSession(blueprintName)) {
            return null
        }
        val ownerKind = session.metadata["state_tree_owner_kind"]
            ?.takeIf { it.isNotBlank() }
            ?: "STATE"
        if (!ownerKind.equals("STATE", ignoreCase = true)) {
            return null
        }
        val treeId = session.metadata["tree_id"].orEmpty().trim()
        val stateId = session.metadata["current_state_id"].orEmpty().trim()
        return if (treeId.isBlank() || stateId.isBlank()) null else StateVariableSession(treeId = treeId, stateId = stateId)
    }

    /**
     * A fixed 100-wide panel under the top bar, at least 120 tall even on very short screens.
     */
    private fun panelRect(screen: Screen): Rect =
        Rect(0, TOP_BAR, DEFAULT_WIDTH, (screen.height - TOP_BAR).coerceAtLeast(120))

    /**
     * The stored width is clamped to the range from VARIABLE_MIN_WIDTH to variableMaxWidth for
     * this screen.
     */
    private fun variablePanelRect(screen: Screen): Rect =
        Rect(0, TOP_BAR, variableWidth.coerceIn(VARIABLE_MIN_WIDTH, variableMaxWidth(screen)), (screen.height - TOP_BAR).coerceAtLeast(120))

    /**
     * A 270-wide panel gives a 90-wide tab; a 100-wide panel gives 33, which is raised to 48.
     */
    private fun variableHeaderWidth(panel: Rect): Int =
        (panel.width / 3).coerceAtLeast(MIN_VARIABLE_HEADER_WIDTH).coerceAtMost(panel.width)

    private fun resizeHandleRect(panel: Rect, height: Int): Rect =
        Rect(panel.x + panel.width - RESIZE_HANDLE_WIDTH, panel.y, RESIZE_HANDLE_WIDTH, height)

    /**
     * Only the horizontal position matters, because the panel starts at x 0. Dragging to x 500 on
     * a 400-wide screen gives the maximum, min(360, 270) = 270.
     */
    @JvmStatic
    fun mouseDragged(screen: Screen, blueprintName: String, mouseX: Double, button: Int): Boolean {
        if (!resizingVariables || button != 0 || variableSession(blueprintName) == null) {
            return false
        }
        variableWidth = mouseX.toInt().coerceIn(VARIABLE_MIN_WIDTH, variableMaxWidth(screen))
        return true
    }

    /**
     * Ends a resize started in mouseClickedVariables; returns false for other buttons or when no
     * drag is active.
     */
    @JvmStatic
    fun mouseReleased(blueprintName: String, button: Int): Boolean {
        if (!resizingVariables || button != 0 || variableSession(blueprintName) == null) {
            return false
        }
        resizingVariables = false
        return true
    }

    /**
     * screen.width - 40, capped at 270 and floored at 100, so the range passed to coerceIn never
     * has a maximum below its minimum. A 120-wide screen gives 80, which is raised to 100.
     */
    private fun variableMaxWidth(screen: Screen): Int =
        (screen.width - VARIABLE_SCREEN_MARGIN)
            .coerceAtMost(VARIABLE_MAX_WIDTH)
            .coerceAtLeast(VARIABLE_MIN_WIDTH)
    /**
     * The keys id and name address the subgraph fields; any other key is parsed as a variable key
     * of the form section:index:name or section:index:expr.
     */
    private fun getFieldValue(draft: Draft, key: String): String =
        when (key) {
            "id" -> draft.subGraphId
            "name" -> draft.displayName
            else -> getVariableFieldValue(draft, key)
        }

    private fun setFieldValue(draft: Draft, key: String, value: String) {
        when (key) {
            "id" -> draft.subGraphId = value
            "name" -> draft.displayName = value
            else -> setVariableFieldValue(draft, key, value)
        }
    }

    /**
     * A malformed key or an index past the end reads as empty, so focus left on a removed row
     * renders blank instead of throwing.
     */
    private fun getVariableFieldValue(draft: Draft, key: String): String {
        val parts = key.split(':')
        if (parts.size != 3) return ""
        // Any prefix other than stable addresses the state list.
        val stable = parts[0] == "stable"
        val index = parts[1].toIntOrNull() ?: return ""
        val variable = (if (stable) draft.stableVariables else draft.stateVariables).getOrNull(index) ?: return ""
        return if (parts[2] == "name") variable.name else variable.expr
    }

    /**
     * Writing past the end pads the list with empty variables up to the index, so an edit aimed at
     * a row that no longer exists creates it again.
     */
    private fun setVariableFieldValue(draft: Draft, key: String, value: String) {
        val parts = key.split(':')
        if (parts.size != 3) return
        val stable = parts[0] == "stable"
        val index = parts[1].toIntOrNull() ?: return
        val list = if (stable) draft.stableVariables else draft.stateVariables
        while (list.size <= index) {
            list.add(StateTreeEditorVariable(""))
        }
        val variable = list[index]
        if (parts[2] == "name") {
            variable.name = value
        } else {
            variable.expr = value
        }
    }

    /**
     * Builds keys such as stable:0:name or state:2:expr, which the get and set helpers parse back.
     */
    private fun variableFieldKey(stable: Boolean, index: Int, name: Boolean): String =
        "${if (stable) "stable" else "state"}:$index:${if (name) "name" else "expr"}"

    /**
     * A missing cursor defaults to the end of the text. Stored cursors are clamped because the
     * text can shrink underneath them, for example after a reload.
     */
    private fun fieldCursor(draft: Draft, key: String): Int =
        draft.fieldCursors[key]?.coerceIn(0, getFieldValue(draft, key).length) ?: getFieldValue(draft, key).length

    /**
     * A selection is shown only for the focused field.
     */
    private fun fieldSelectionRange(draft: Draft, key: String): Pair<Int, Int>? =
        if (draft.focusedField == key) {
            TextFieldEdit.range(draft.fieldSelections[key], getFieldValue(draft, key).length)
        } else {
            null
        }

    private fun clearFieldSelection(draft: Draft, key: String) {
        draft.fieldSelections.remove(key)
    }

    /**
     * Select-all puts the caret at the end: text of length 5 gives selection 0 to 5 and cursor 5.
     */
    private fun selectAllFieldText(draft: Draft, key: String) {
        val length = getFieldValue(draft, key).length
        draft.fieldSelections[key] = 0 to length
        draft.fieldCursors[key] = length
    }

    /**
     * An empty selection leaves the clipboard unchanged.
     */
    private fun copyFieldSelection(draft: Draft, key: String) {
        val selected = TextFieldEdit.selectedText(getFieldValue(draft, key), draft.fieldSelections[key])
        if (selected.isNotEmpty()) {
            Minecraft.getInstance().keyboardHandler.clipboard = selected
        }
    }

    /**
     * Cut copies first, then inserts empty text over the selection. If the value comes out
     * unchanged, the cursor and selection are left as they were.
     */
    private fun cutFieldSelection(draft: Draft, key: String) {
        copyFieldSelection(draft, key)
        val edit = TextFieldEdit.insert(getFieldValue(draft, key), fieldCursor(draft, key), draft.fieldSelections[key], "")
        if (edit.value == getFieldValue(draft, key)) {
            return
        }
        setFieldValue(draft, key, edit.value)
        draft.fieldCursors[key] = edit.cursor
        clearFieldSelection(draft, key)
    }

    private fun setFieldCursor(draft: Draft, key: String, index: Int) {
        draft.fieldCursors[key] = index.coerceIn(0, getFieldValue(draft, key).length)
        clearFieldSelection(draft, key)
    }

    /**
     * Turns the click x into a character index: the 4-pixel inner padding is subtracted, and the
     * stored horizontal scroll is passed to the viewport.
     */
    private fun setFieldCursorFromMouse(draft: Draft, key: String, rect: Rect, mouseX: Double) {
        clearFieldSelection(draft, key)
        draft.fieldCursors[key] = SingleLineFieldViewport.cursorFromMouse(
            mc.font,
            getFieldValue(draft, key),
            draft.fieldHorizontalScrolls[key] ?: 0,
            mouseX.toInt() - rect.x - 4,
        )
    }

    private fun moveFieldCursor(draft: Draft, key: String, delta: Int) {
        setFieldCursor(draft, key, fieldCursor(draft, key) + delta)
    }

    /**
     * TextFieldEdit.insert receives the current selection together with the cursor, and afterwards
     * the selection is cleared.
     */
    private fun insertFieldText(draft: Draft, key: String, text: String) {
        if (text.isEmpty()) {
            return
        }
        val edit = TextFieldEdit.insert(getFieldValue(draft, key), fieldCursor(draft, key), draft.fieldSelections[key], text)
        setFieldValue(draft, key, edit.value)
        draft.fieldCursors[key] = edit.cursor
        clearFieldSelection(draft, key)
    }

    /**
     * When TextFieldEdit reports that neither value nor cursor changed, the field and its
     * selection are left as they were.
     */
    private fun deleteFieldTextBeforeCursor(draft: Draft, key: String) {
        val edit = TextFieldEdit.deleteBefore(getFieldValue(draft, key), fieldCursor(draft, key), draft.fieldSelections[key])
        if (edit.value == getFieldValue(draft, key) && edit.cursor == fieldCursor(draft, key)) {
            return
        }
        setFieldValue(draft, key, edit.value)
        draft.fieldCursors[key] = edit.cursor
        clearFieldSelection(draft, key)
    }

    /**
     * Forward-delete counterpart of deleteFieldTextBeforeCursor, with the same early return when
     * nothing changes.
     */
    private fun deleteFieldTextAfterCursor(draft: Draft, key: String) {
        val edit = TextFieldEdit.deleteAfter(getFieldValue(draft, key), fieldCursor(draft, key), draft.fieldSelections[key])
        if (edit.value == getFieldValue(draft, key) && edit.cursor == fieldCursor(draft, key)) {
            return
        }
        setFieldValue(draft, key, edit.value)
        draft.fieldCursors[key] = edit.cursor
        clearFieldSelection(draft, key)
    }

    private fun fitText(raw: String, maxWidth: Int): String {
        val font = mc.font
        if (font.width(raw) <= maxWidth) {
            return raw
        }
        var value = raw
        while (value.length > 1 && font.width("$value...") > maxWidth) {
            value = value.dropLast(1)
        }
        return "$value..."
    }

    /**
     * Per-blueprint editing state shared by both modes: the subgraph fields, the variable lists
     * with their last committed copies, and caret, scroll and selection maps keyed by field key.
     * identityKey and sessionKey record what was last loaded, so render can tell when to reload.
     */
    private data class Draft(
        var identityKey: String = "",
        var sessionKey: String = "",
        var subGraphId: String = "",
        var displayName: String = "",
        var variablesExpanded: Boolean = false,
        var stateId: String = "",
        val stableVariables: MutableList<StateTreeEditorVariable> = mutableListOf(),
        val stateVariables: MutableList<StateTreeEditorVariable> = mutableListOf(),
        val committedStableVariables: MutableList<StateTreeEditorVariable> = mutableListOf(),
        val committedStateVariables: MutableList<StateTreeEditorVariable> = mutableListOf(),
        var focusedField: String? = null,
        val fieldCursors: MutableMap<String, Int> = mutableMapOf(),
        val fieldHorizontalScrolls: MutableMap<String, Int> = mutableMapOf(),
        val fieldSelections: MutableMap<String, Pair<Int, Int>> = mutableMapOf(),
        var deferredSessionKey: String = "",
    )

    /**
     * Tree and state IDs of the state whose variables are edited, read from the session metadata.
     */
    private data class StateVariableSession(
        val treeId: String,
        val stateId: String,
    )

    /**
     * Screen rectangle used for drawing and hit-testing.
     */
    private data class Rect(
        val x: Int,
        val y: Int,
        val width: Int,
        val height: Int,
    ) {
        /**
         * Inclusive on all four edges: a rect at x 0 with width 100 matches mouseX 100.
         */
        fun contains(mouseX: Double, mouseY: Double): Boolean =
            mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height
    }

    /**
     * index matters only for REMOVE; ADD keeps the default -1.
     */
    private data class VariableAction(
        val stable: Boolean,
        val kind: VariableActionKind,
        val index: Int = -1,
    )

    /**
     * Column widths for one variable row. A zero label or type width means that column is left
     * out.
     */
    private data class VariableRowLayout(
        val nameLabelWidth: Int,
        val valueLabelWidth: Int,
        val fieldWidth: Int,
        val typeWidth: Int,
        val actionWidth: Int,
        val gap: Int,
        val shortLabels: Boolean,
    )

    private enum class VariableActionKind {
        ADD,
        REMOVE,
    }

}
