package cn.velvatec.action.input

import java.util.UUID

/**
 * A buffered or direct input taken by an open input routing window, with the route it follows.
 */
data class ActionInputRouteDecision(
    val resolvedTag: String,
    val sequence: Long,
    val sourceWindowId: UUID,
    val route: ActionInputRouteConfig,
)
