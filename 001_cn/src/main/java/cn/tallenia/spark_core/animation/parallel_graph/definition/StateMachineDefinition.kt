/*
 * Describes a state machine: states, transitions, entry state id, per-frame transition limit and
 * nested machines, empty by default.
 */
package cn.tallenia.spark_core.animation.parallel_graph.definition

data class StateMachineDefinition(
    val id: String,
    val entryStateId: String,
    val states: List<StateDefinition>,
    val transitions: List<TransitionDefinition>,
    val maxTransitionsPerFrame: Int,
    val allowConduitEntryStates: Boolean,
    val subMachines: List<StateMachineDefinition> = emptyList()
)
