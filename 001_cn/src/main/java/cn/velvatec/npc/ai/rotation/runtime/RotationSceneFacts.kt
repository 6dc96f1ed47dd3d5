package cn.velvatec.npc.ai.rotation.runtime

import cn.velvatec.npc.ai.rotation.RotationAxis
import cn.velvatec.npc.ai.rotation.RotationRequest
import cn.velvatec.npc.ai.rotation.RotationRequestType

/** What the active requests tell about the scene: a movement facing, a continuous look. */
internal object RotationSceneFacts {
    /**
     * Requests are recognised by these owner strings alone, so submitters must use exactly the
     * same values.
     */
    const val MOVEMENT_FACING_OWNER = "movement_facing"
    const val GRAPH_VIEW_FACING_OWNER = "graph_view_facing"
    const val CONTINUOUS_LOOK_OWNER = "continuous_look_goal"

    /** The yaw of the newest movement facing request (its root axis, else its body axis). */
    fun movementFacingYaw(activeRequests: List<RotationRequest>): Float? =
        activeRequests.lastOrNull { it.owner == MOVEMENT_FACING_OWNER }
            ?.let { (it.axes[RotationAxis.ROOT] ?: it.axes[RotationAxis.BODY])?.targetYaw }

    /**
     * Only a continuous request of this owner counts; a one-shot under the same name does not.
     */
    fun hasContinuousLookRequest(activeRequests: List<RotationRequest>): Boolean =
        activeRequests.any { it.owner == CONTINUOUS_LOOK_OWNER && it.type == RotationRequestType.CONTINUOUS }
}
