package cn.velvatec.state_tree.model

/**
 * Settings of one state of a tree that the SCXML model itself does not carry.
 */
data class StateNodeMetadata(
    val selectionStrategy: SelectionStrategy? = null,
)
