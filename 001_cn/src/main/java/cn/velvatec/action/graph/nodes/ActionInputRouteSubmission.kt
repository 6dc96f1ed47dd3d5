package cn.velvatec.action.graph.nodes

import cn.velvatec.action.input.ActionInputRouteConfig
import cn.velvatec.action.input.ActionInputRouteTarget
import cn.velvatec.action.runtime.ActionSlotPlaybackSubmission

/**
 * Executes a persisted route through the injected [submit] function.
 *
 * Internal-section routes submit nothing; a blank target slot falls back to [fallbackSlotId].
 */
fun submitActionInputRoute(
    route: ActionInputRouteConfig,
    fallbackSlotId: String,
    submit: (ActionInputActionSubmissionTarget) -> ActionSlotPlaybackSubmission?,
): ActionSlotPlaybackSubmission? {
    // Internal-section routes stay inside the current action, so nothing is handed to the submit
    // function and the result is null.
    if (route.target == ActionInputRouteTarget.INTERNAL_SECTION) return null
    // A blank target slot uses the caller's fallback slot, so the submission always names a slot.
    val slotId = route.targetSlot.ifBlank { fallbackSlotId }
    return submit(
        ActionInputActionSubmissionTarget(
            packId = route.targetPack,
            actionId = route.targetAction,
            slotId = slotId,
            startingSectionName = route.submittedStartingSection,
        ),
    )
}
