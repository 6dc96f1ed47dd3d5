package cn.velvatec.action.asset

/**
 * A group of action slots; an action played into one slot of the group replaces the one before it.
 */
data class ActionSlotGroupDefinition(
    val id: String,
    val slots: List<ActionSlotDefinition> = emptyList(),
)

data class ActionSlotDefinition(
    val id: String,
)
