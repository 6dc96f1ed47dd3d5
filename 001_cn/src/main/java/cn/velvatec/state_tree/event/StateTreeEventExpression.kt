package cn.velvatec.state_tree.event

/**
 * An authored transition event: an event list with an optional guard in brackets, e.g.
 * `entity.damaged npc.damaged [hp < 5]`. The list goes to the transition's event attribute, the guard to its cond.
 */
object StateTreeEventExpression {
    /**
     * Only a bracket block ending the text is a guard, taken from its first "[": "a [x[0] > 1]"
     * has the guard "x[0] > 1".
     */
    private val GUARD = Regex("\\[(.*)]\\s*$")

    fun eventList(raw: String?): String {
        val text = raw?.trim().orEmpty()
        val events = GUARD.find(text)?.let { text.substring(0, it.range.first) } ?: text
        return if (events.isBlank()) "" else StateTreeEventAliases.normalizeEventList(events)
    }

    /**
     * Empty brackets give null, not "".
     */
    fun conditionOrNull(raw: String?): String? =
        GUARD.find(raw?.trim().orEmpty())?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }
}
