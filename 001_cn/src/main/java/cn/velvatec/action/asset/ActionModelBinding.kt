package cn.velvatec.action.asset

/**
 * The model an action is authored for: its id and its model type.
 */
data class ActionModelBinding(
    val modelId: String,
    val modelType: String,
)
