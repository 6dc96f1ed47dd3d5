package cn.velvatec.action.input

/**
 * The input and event routes of one pack: which action each mapped input or event starts.
 */
data class ActionInputRouteAsset(
    val schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    val routes: List<ActionInputRouteBinding> = emptyList(),
) {
    /**
     * Always stamps the current schema version, whatever version was read.
     */
    fun normalized(): ActionInputRouteAsset =
        copy(schemaVersion = CURRENT_SCHEMA_VERSION, routes = routes.map(ActionInputRouteBinding::normalized))

    /**
     * Only input routes with a non-blank tag count, in route order. Event routes are skipped.
     */
    fun referencedTags(): Set<String> =
        routes.filter { it.triggerSource == ActionRouteTriggerSource.INPUT && it.inputTag.isNotBlank() }
            .mapTo(linkedSetOf()) { it.inputTag }

    companion object {
        const val CURRENT_SCHEMA_VERSION = 3
    }
}
