package cn.velvatec.state_tree.evaluator.adapter

/** Where in the state tree a script runs. */
enum class StateTreeScriptPhase {
    ON_ENTRY,
    ON_EXIT,
    /**
     * Only CONDITION and TRANSITION_ACTION requests carry a transition id.
     */
    CONDITION,
    TRANSITION_ACTION,
    INTERNAL_EVENT_ACTION,
}
