/*
 * Produces the display strings the state tree editor shows for nodes, transitions and node kinds.
 * Every translated text resolves under the screen.dbe_npc.state_tree_editor key prefix. Several
 * functions simply pass their input through or delegate to StateTreeElementRules.
 */
package cn.velvatec.blueprint.client.state_tree.support

import cn.velvatec.state_tree.authoring.StateTreeEditorNode
import cn.velvatec.state_tree.authoring.StateTreeElementRules
import cn.velvatec.state_tree.authoring.StateTreeNodeKind
import net.minecraft.network.chat.Component

object StateTreeEditorLabels {
    /**
     * The key is appended to the fixed prefix and resolved to a string at once. For example,
     * text("event_hint.current_tree") looks up
     * screen.dbe_npc.state_tree_editor.event_hint.current_tree.
     */
    fun text(key: String, vararg args: Any): String =
        Component.translatable("screen.dbe_npc.state_tree_editor.$key", *args).string

    /**
     * The canvas uses the trimmed title, with a fixed fallback when the title is blank.
     * nodeTitleInputValue instead returns the raw title, surrounding spaces included.
     */
    fun nodeCanvasTitle(node: StateTreeEditorNode): String =
        node.title.trim().ifBlank { "默认" }

    fun nodeTitleInputValue(node: StateTreeEditorNode): String =
        node.title

    /**
     * A blank event is shown with the translated event.empty text instead of an empty label.
     */
    fun transitionLabel(plainEvent: String): String =
        plainEvent.ifBlank { Component.translatable("screen.dbe_npc.state_tree_editor.event.empty").string }

    fun transitionEventFieldVisible(): Boolean = true

    fun transitionTriggerValue(plainEvent: String): String = plainEvent

    /**
     * This is an exhaustive when expression over the node kinds, so any new kind needs a branch
     * here.
     */
    fun nodeTypeLabel(node: StateTreeEditorNode): String = when (node.kind) {
        StateTreeNodeKind.STATE -> Component.translatable("screen.dbe_npc.state_tree_editor.node_type.state").string
        StateTreeNodeKind.COMPOSITE -> Component.translatable("screen.dbe_npc.state_tree_editor.node_type.composite").string
        StateTreeNodeKind.CONDUIT -> Component.translatable("screen.dbe_npc.state_tree_editor.node_type.conduit").string
        StateTreeNodeKind.PARALLEL -> Component.translatable("screen.dbe_npc.state_tree_editor.node_type.parallel").string
        StateTreeNodeKind.FINAL -> Component.translatable("screen.dbe_npc.state_tree_editor.node_type.final").string
    }

    fun nodeSupportsBlueprint(node: StateTreeEditorNode): Boolean =
        StateTreeElementRules.nodeSupportsBlueprint(node)
}
