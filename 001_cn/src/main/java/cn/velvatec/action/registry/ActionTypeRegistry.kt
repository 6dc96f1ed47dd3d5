/*
 * Combines the window types of an ActionWindowTypeRegistry with a fixed set of marker definitions
 * into one lookup. The standard instance is built lazily from the standard window types and then
 * shared. Every registry gets the same markers.
 */
package cn.velvatec.action.registry

import cn.velvatec.action.window.ActionWindowTypeRegistry

/**
 * All timeline entry types an action may use: the window types of [windowTypes] and the marker types.
 */
class ActionTypeRegistry private constructor(
    val windowTypes: ActionWindowTypeRegistry,
    markers: List<ActionTypeDefinition>,
) {
    private val markersById = markers.associateBy { it.id }

    /**
     * The window lookup wins, so a window type hides any marker with the same id.
     */
    fun find(typeId: String): ActionTypeDefinition? =
        windowTypes.find(typeId)?.asActionTypeDefinition() ?: markersById[typeId]

    /**
     * Window definitions come first, then markers in STANDARD_MARKERS order.
     */
    fun definitions(): List<ActionTypeDefinition> =
        windowTypes.definitions().map { it.asActionTypeDefinition() } + markersById.values

    companion object {
        private val STANDARD_MARKERS = listOf(
            ActionTypeDefinition("dbe:section", ActionEntryKind.MARKER, "Section"),
            ActionTypeDefinition("dbe:footstep", ActionEntryKind.MARKER, "脚步"),
            ActionTypeDefinition("dbe:custom_marker", ActionEntryKind.MARKER, "自定义标记"),
        )

        /**
         * Built on first use and reused after that, while withWindows creates a new registry on
         * every call.
         */
        private val standardRegistry by lazy { withWindows(ActionWindowTypeRegistry.standard()) }

        fun standard(): ActionTypeRegistry = standardRegistry

        fun withWindows(windowTypes: ActionWindowTypeRegistry): ActionTypeRegistry =
            ActionTypeRegistry(windowTypes, STANDARD_MARKERS)
    }
}
