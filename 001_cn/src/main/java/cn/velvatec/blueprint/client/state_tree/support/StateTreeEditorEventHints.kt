/*
 * Builds the event-name suggestions offered while an edit box is focused in the state tree editor.
 * The document, the trigger extraction and the blueprint hints are passed in as functions, so each
 * call reads their current values. Hints taken from the tree's own transitions are merged with
 * blueprint hints in a map keyed by name. The catalog then filters that merged list against the
 * typed text.
 */
package cn.velvatec.blueprint.client.state_tree.support

import cn.velvatec.state_tree.authoring.StateTreeAuthoringDocument
import cn.velvatec.state_tree.authoring.StateTreeEditorTransition
import cn.velvatec.state_tree.authoring.StateTreeEventCatalog
import net.minecraft.client.gui.components.EditBox

class StateTreeEditorEventHints(
    private val document: () -> StateTreeAuthoringDocument,
    private val transitionTriggerValue: (StateTreeEditorTransition) -> String,
    private val blueprintEventHints: () -> List<StateTreeEventCatalog.EventHint>,
) {
    /**
     * With no focused field, nothing is suggested. Otherwise the typed text and the merged hint
     * list are handed to the catalog.
     */
    fun suggestions(activeField: EditBox?, typedValue: String): List<StateTreeEventCatalog.EventHint> =
        if (activeField == null) {
            emptyList()
        } else {
            StateTreeEventCatalog.suggestions(
                typedValue,
                Int.MAX_VALUE,
                documentEventHints(),
            )
        }

    // Events used in the current tree come first; blueprint hints only fill in names not already present.
    private fun documentEventHints(): List<StateTreeEventCatalog.EventHint> {
        // The map keeps insertion order, and putIfAbsent keeps the first hint for each name. For
        // example, a transition event "alert" shadows a blueprint hint with the same name, and
        // duplicate transitions add only one entry.
        val hints = linkedMapOf<String, StateTreeEventCatalog.EventHint>()
        document().transitions.asSequence()
            .map(transitionTriggerValue)
            .filter { it.isNotBlank() }
            .mapNotNull {
                StateTreeEventCatalog.hintFromEvent(
                    it,
                    StateTreeEditorLabels.text("event_hint.current_tree"),
                    StateTreeEditorLabels.text("event_hint.current_tree_description"),
                )
            }
            .forEach { hints.putIfAbsent(it.name, it) }
        blueprintEventHints().forEach { hints.putIfAbsent(it.name, it) }
        return hints.values.toList()
    }
}
