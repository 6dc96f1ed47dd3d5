/*
 * One timeline entry type: its id, its kind and its display label.
 */
package cn.velvatec.action.registry

data class ActionTypeDefinition(
    val id: String,
    val kind: ActionEntryKind,
    val displayName: String,
)
