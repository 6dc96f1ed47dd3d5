package cn.velvatec.action.graph.nodes

/**
 * Descriptor passed to the injected Action submission function.
 *
 * Carries only primitive Action routing fields.
 */
data class ActionInputActionSubmissionTarget(
    val packId: String,
    val actionId: String,
    val slotId: String,
    val startingSectionName: String,
)
