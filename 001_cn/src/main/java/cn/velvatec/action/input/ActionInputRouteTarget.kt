package cn.velvatec.action.input

/**
 * Where an input routing window sends its input: a section of the running action, another action,
 * or a section of another action.
 */
enum class ActionInputRouteTarget {
    /**
     * Only EXTERNAL_SECTION starts at targetSection instead of startingSection.
     */
    INTERNAL_SECTION,
    ACTION,
    EXTERNAL_SECTION,
}
