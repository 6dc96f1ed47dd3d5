/*
 * Lists the event ids a route may name. Routes and incoming events are compared after normalize,
 * so spacing and case do not matter.
 */
package cn.velvatec.action.input

/**
 * The action events a route may listen for.
 */
object ActionRouteEventCatalog {
    val EVENT_IDS: List<String> = listOf(
        "damage_applied",
        "block_succeeded",
        "be_blocked",
        "parry_succeeded",
        "be_parried",
    )

    /**
     * For example, " Damage_Applied " normalizes to "damage_applied" and passes contains.
     */
    @JvmStatic
    fun normalize(eventId: String): String = eventId.trim().lowercase()

    @JvmStatic
    fun contains(eventId: String): Boolean = normalize(eventId) in EVENT_IDS

    @JvmStatic
    fun blueprintOptions(): Array<String> = EVENT_IDS.toTypedArray()
}
