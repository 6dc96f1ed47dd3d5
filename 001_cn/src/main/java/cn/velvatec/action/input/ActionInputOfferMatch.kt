/*
 * Result of matching an input offer: resolved tag, priority, specificity, cache seconds and an
 * optional direct route.
 */
package cn.velvatec.action.input

import java.util.UUID

data class ActionInputOfferMatch(
    val resolvedTag: String,
    val priority: Int,
    val specificity: Int,
    val cacheSeconds: Double,
    val directRouteWindowId: UUID? = null,
    val directRoute: ActionInputRouteConfig? = null,
)
