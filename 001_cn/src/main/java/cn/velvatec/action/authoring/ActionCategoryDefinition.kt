package cn.velvatec.action.authoring

/**
 * A named folder of actions in the editor's action list.
 */
data class ActionCategoryDefinition(
    val id: String,
    val displayName: String,
    val actions: List<String> = emptyList(),
)
