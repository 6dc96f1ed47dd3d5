/*
 * Draws the right-hand inspector of the state tree editor for the current selection: a node if one
 * is given, otherwise a transition, otherwise the tree itself. render picks one of three private
 * painters. Each painter lays out labels, read-only boxes and buttons from top to bottom, using
 * fixed positions from StateTreeEditorInspectorLayout and its own running y offset, and returns a
 * y coordinate to the caller. Buttons are added through sidebarUi under string keys such as
 * "initial", "open_bp" and "delete". Node and transition views use the same "open_bp" and "delete"
 * keys.
 */
package cn.velvatec.blueprint.client.state_tree.panel

import cn.velvatec.blueprint.client.state_tree.model.StateTreeEditorButton
import cn.velvatec.blueprint.client.state_tree.render.StateTreeEditorDrawing
import cn.velvatec.blueprint.client.state_tree.support.StateTreeEditorLabels
import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeBlueprintBinding
import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeEditorTransition
import cn.velvatec.state_tree.authoring.StateTreeNodeKind
import cn.velvatec.state_tree.authoring.parent.StateTreeParentStateRules

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics

/**
 * Drawing helpers and label formatters come in as constructor functions; font is a provider that
 * is called at each draw rather than a stored Font.
 */
internal class StateTreeEditorInspectorUi(
    private val sidebarUi: StateTreeEditorSidebarUi,
    private val drawing: StateTreeEditorDrawing,
    private val font: () -> Font,
    private val registerButton: (StateTreeEditorButton) -> Unit,
    private val border: (GuiGraphics, Int, Int, Int, Int, Int) -> Unit,
    private val fitText: (String, Int) -> String,
    private val blueprintDisplayName: (StateTreeBlueprintBinding?) -> String,
    private val nodeTypeLabel: (StateTreeEditorNode) -> String,
    private val nodeSupportsBlueprint: (StateTreeEditorNode) -> Boolean,
    private val transitionLabel: (StateTreeEditorTransition) -> String,
) {
    /** 绘制右侧检查器区域，并返回绘制结束处的纵坐标。 */
    fun render(
        guiGraphics: GuiGraphics,
        mouseX: Int,
        mouseY: Int,
        document: StateTreeAuthoringDocument,
        node: StateTreeEditorNode?,
        transition: StateTreeEditorTransition?,
        layout: StateTreeEditorInspectorLayout,
    ): Int {
        var y = sidebarUi.detailsContentTop()
        // A node selection takes precedence, so if both node and transition are non-null only the
        // node details are drawn.
        if (node != null) {
            y = renderNodeDetails(guiGraphics, mouseX, mouseY, document, node, layout)
        } else if (transition != null){
            y = renderTransitionDetails(guiGraphics, mouseX, mouseY, document, transition, layout)
        } else {
            y = renderTreeDetails(guiGraphics, layout)
        }
        return y
    }

    private fun renderNodeDetails(
        guiGraphics: GuiGraphics,
        mouseX: Int,
        mouseY: Int,
        document: StateTreeAuthoringDocument,
        node: StateTreeEditorNode,
        layout: StateTreeEditorInspectorLayout,
    ): Int {
        // 状态名称与标题两个字段的标签
        drawing.drawFieldLabel(guiGraphics, StateTreeEditorLabels.text("inspector.state_name"), PANEL_PAD, layout.nodeIdY - 10)
        // Only the labels are drawn for the name and title fields, 10 px above the layout's field
        // y; this method draws no box for these two fields.
        drawing.drawFieldLabel(guiGraphics, StateTreeEditorLabels.text("inspector.title"), PANEL_PAD, layout.nodeTitleY - 10)

        // 类型只读显示
        var y = layout.nodeTypeY
        drawing.drawFieldLabel(guiGraphics, StateTreeEditorLabels.text("inspector.type"), PANEL_PAD, y)
        sidebarUi.renderReadonlyBox(guiGraphics, PANEL_PAD, y + 11, sidebarUi.contentWidth(), 16, nodeTypeLabel(node))

        // 复合状态显示子状态名称，其它类型显示蓝图
        y = layout.nodeBlueprintY
        // Composite nodes reuse the blueprint row to list their child states, so both the label
        // and the value switch on the same kind check.
        val blueprintLabel = if (node.kind == StateTreeNodeKind.COMPOSITE) {
            StateTreeEditorLabels.text("inspector.child_states")
        } else {
            StateTreeEditorLabels.text("inspector.blueprint")
        }
        val blueprintValue =if (node.kind == StateTreeNodeKind.COMPOSITE){
            parentChildNames(document, node)
        } else {
            blueprintDisplayName(node.blueprint)
        }
        drawing.drawFieldLabel(guiGraphics, blueprintLabel, PANEL_PAD, y)
        sidebarUi.renderReadonlyBox(guiGraphics, PANEL_PAD, y + 11, sidebarUi.contentWidth(), 16, blueprintValue)
        // 33 covers the 11 px label offset plus the 16 px box plus a gap, and the extra 7
        // separates the buttons; with nodeBlueprintY = 120 the first button starts at y = 160.
        y = layout.nodeBlueprintY + 33
        y += 7

        // Final nodes get no entry button, so everything below it starts 24 px higher for them.
        if (node.kind != StateTreeNodeKind.FINAL) {
            // 设起始/取消入口（结束状态不可作为入口）
            val entryActive = StateTreeParentStateRules.isAnyEntry(document, node)
            // entryActive is passed as the button's active flag, and the rules object supplies a
            // label that matches the node's current entry status.
            sidebarUi.addButton(guiGraphics, "initial",
                StateTreeParentStateRules.entryButtonLabel(document, node),
                PANEL_PAD, y, sidebarUi.contentWidth(), mouseX, mouseY,
                entryActive)
            y += 24
        }

        if (nodeSupportsBlueprint(node)) {
            sidebarUi.addButton(guiGraphics, "open_bp", StateTreeEditorLabels.text("inspector.open_blueprint"), PANEL_PAD, y, sidebarUi.contentWidth(), mouseX, mouseY)
            y += 32
        } else {
            // The when covers every node kind with no else branch, so a new kind added to
            // StateTreeNodeKind must be handled here as well.
            val note = when (node.kind) {
                StateTreeNodeKind.COMPOSITE -> StateTreeEditorLabels.text("inspector.hint.composite")
                StateTreeNodeKind.CONDUIT -> StateTreeEditorLabels.text("inspector.hint.conduit")
                StateTreeNodeKind.PARALLEL -> StateTreeEditorLabels.text("inspector.hint.parallel")
                StateTreeNodeKind.FINAL -> StateTreeEditorLabels.text("inspector.hint.final")
                StateTreeNodeKind.STATE -> ""
            }
            // A STATE node yields an empty note and no box is drawn, but the 28 px below is still
            // reserved, which keeps the delete button at the same height.
            if (note.isNotBlank()) {
                sidebarUi.renderReadonlyBox(guiGraphics, PANEL_PAD, y, sidebarUi.contentWidth(), 16, note)
            }
            y += 28
        }
        // A 1 px separator inset by PANEL_PAD on both sides of the sidebar.
        guiGraphics.fill(PANEL_PAD, y, sidebarUi.width - PANEL_PAD, y + 1, 0xFF333333.toInt())
        y += 12
        sidebarUi.addDangerButton(guiGraphics, "delete", StateTreeEditorLabels.text("inspector.delete_node"), PANEL_PAD, y, sidebarUi.contentWidth(), mouseX, mouseY)
        y += 34
        drawing.drawFieldLabel(guiGraphics, StateTreeEditorLabels.text("inspector.unique_id"), PANEL_PAD, y)
        guiGraphics.drawString(font(), fitText(node.id, sidebarUi.contentWidth()), PANEL_PAD, y + 13, 0xFF5F6672.toInt())
        // Returns the y of the unique-id label, not the bottom of the id text drawn 13 px below
        // it.
        return y
    }

    private fun renderTransitionDetails(
        guiGraphics: GuiGraphics,
        mouseX: Int,
        mouseY: Int,
        document: StateTreeAuthoringDocument,
        transition: StateTreeEditorTransition,
        layout: StateTreeEditorInspectorLayout,
    ): Int {
        // ===== 字段标签 =====
        drawing.drawFieldLabel(guiGraphics, StateTreeEditorLabels.text("inspector.event"), PANEL_PAD, layout.transitionEventFieldY - 10)

        var y = layout.transitionEventFieldY + 18 + 10
        drawing.drawFieldLabel(guiGraphics, StateTreeEditorLabels.text("inspector.priority"), PANEL_PAD, layout.transitionPriorityFieldY - 10)

        // The path row starts 28 px below the priority field: 18 px of field height plus a 10 px
        // gap.
        y = layout.transitionPriorityFieldY + 18 + 10
        drawing.drawFieldLabel(guiGraphics, StateTreeEditorLabels.text("inspector.path"), PANEL_PAD, y)
        y += 11
        // Shows raw source and target ids rather than titles.
        val pathText = transition.sourceId + " -> " + transition.targetId
        sidebarUi.renderReadonlyBox(guiGraphics, PANEL_PAD, y, sidebarUi.contentWidth(), 16, pathText)

        // Rows advance by FIELD_H (18) plus a gap, although the boxes are drawn 16 px tall.
        y += FIELD_H + 10
        drawing.drawFieldLabel(guiGraphics, StateTreeEditorLabels.text("inspector.selection"), PANEL_PAD, y)
        y += 11

        sidebarUi.renderReadonlyBox(guiGraphics, PANEL_PAD, y, sidebarUi.contentWidth(), 16, transitionLabel(transition))
        y += FIELD_H + 7
        // Every transition gets the open-blueprint button; for nodes it depends on
        // nodeSupportsBlueprint.
        sidebarUi.addButton(guiGraphics, "open_bp", StateTreeEditorLabels.text("inspector.open_blueprint"), PANEL_PAD, y, sidebarUi.contentWidth(), mouseX, mouseY)
        y += 32
        guiGraphics.fill(PANEL_PAD, y, sidebarUi.width - PANEL_PAD, y + 1, 0xFF333333.toInt())
        y += 12
        sidebarUi.addDangerButton(guiGraphics, "delete", StateTreeEditorLabels.text("inspector.delete_transition"), PANEL_PAD, y, sidebarUi.contentWidth(), mouseX, mouseY)
        y += 34
        drawing.drawFieldLabel(guiGraphics, StateTreeEditorLabels.text("inspector.transition_id"), PANEL_PAD, y)
        guiGraphics.drawString(font(), fitText(transition.id, sidebarUi.contentWidth()), PANEL_PAD, y + 13, 0xFF5F6672.toInt())

        // As with nodes, the returned y is the top of the id label.
        return y
    }

    /**
     * With nothing selected, this shows a hint line and the labels for the tree name and id
     * fields.
     */
    private fun renderTreeDetails(guiGraphics: GuiGraphics, layout: StateTreeEditorInspectorLayout): Int {
        var y = sidebarUi.detailsContentTop()
        guiGraphics.drawString(font(), StateTreeEditorLabels.text("inspector.select_item"), PANEL_PAD, y, 0xFF5F6672.toInt())
        y += 22

        drawing.drawFieldLabel(guiGraphics, StateTreeEditorLabels.text("inspector.tree_name"), PANEL_PAD, layout.treeNameY - 10)
        
        drawing.drawFieldLabel(guiGraphics, StateTreeEditorLabels.text("inspector.tree_id"), PANEL_PAD, layout.treeIdY - 10)
        // The return value is computed from treeIdY alone (field 18 + gap 24), not from the
        // running y.
        return layout.treeIdY + 18 + 24
    }

    /**
     * 收集父状态下子状态的标题，以顿号连接。
     */
    private fun parentChildNames(
        document: StateTreeAuthoringDocument,
        node: StateTreeEditorNode,
    ): String {
        // Child titles that are blank fall back to the unnamed-state label, so every child
        // contributes one entry.
        val names = StateTreeParentStateRules.childStates(document, node.id)
            .map { child -> child.title.ifBlank { StateTreeEditorLabels.text("inspector.unnamed_state") } }
        // Titles are joined with an ideographic comma; children titled "A" and "" give "A、"
        // followed by the unnamed label, and an empty child list gives the no-child-states text.
        return names.joinToString("、").ifBlank { StateTreeEditorLabels.text("inspector.no_child_states") }
    }

    // ---------- 常量 ----------
    companion object {
        /**
         * Left inset for every element, also used as the right inset of the separators.
         */
        private const val PANEL_PAD = 8
        /**
         * Only the transition view advances its rows by this value.
         */
        private const val FIELD_H = 18
    }
}
