package cn.velvatec.action.input

/**
 * The route declared by one input routing window.
 */
data class ActionInputRouteConfig(
    val inputTag: String,
    val target: ActionInputRouteTarget,
    val targetSection: String = "",
    val targetPack: String = "",
    val targetAction: String = "",
    val targetSlot: String = "",
    val startingSection: String = "",
    val priority: Int = 0,
) {
    /**
     * The section the routed action starts at: the target section of an external section route,
     * otherwise the starting section.
     */
    val submittedStartingSection: String
        get() = if (target == ActionInputRouteTarget.EXTERNAL_SECTION) targetSection else startingSection
}
