/*
 * Presents a transition's trigger as one event string for editing, and turns it into an event
 * trigger when it is written.
 */
package cn.velvatec.blueprint.client.state_tree.editing

import cn.velvatec.state_tree.authoring.StateTreeEditorTransition
import cn.velvatec.state_tree.authoring.StateTreeTransitionTriggerKind

class StateTreeEditorTransitionActions {
    fun setTransitionTriggerValue(transition: StateTreeEditorTransition, value: String) {
        // Any write forces the EVENT kind, so a TICK or IMMEDIATE trigger becomes an event
        // trigger.
        transition.trigger.kind = StateTreeTransitionTriggerKind.EVENT
        transition.trigger.event = value
    }

    fun plainTransitionEventValue(transition: StateTreeEditorTransition): String {
        // TICK reads as a fixed event name, so writing that value back turns it into an EVENT
        // trigger with that name.
        return when (transition.trigger.kind) {
            StateTreeTransitionTriggerKind.EVENT -> transition.trigger.event
            StateTreeTransitionTriggerKind.TICK -> "entity.tick"
            StateTreeTransitionTriggerKind.IMMEDIATE -> ""
        }
    }
}
