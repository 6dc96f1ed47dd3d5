package cn.velvatec.action.asset

/**
 * Reads section markers: a section starts at its marker and either ends the action or flows on to
 * the section named by its "nextSection" field ("" = the following section on the timeline).
 */
object ActionSectionMarkers {
    const val TYPE_ID = "dbe:section"
    const val NEXT_SECTION_PARAMETER = "nextSection"
    const val END_ACTION_PARAMETER = "endAction"

    fun isSection(marker: ActionMarker): Boolean = marker.typeId == TYPE_ID

    fun normalizeName(name: String): String = name.trim()

    fun endsAction(marker: ActionMarker): Boolean =
        field(marker, END_ACTION_PARAMETER)
            ?.takeIf { it.isJsonPrimitive }
            ?.let { if (it.asJsonPrimitive.isBoolean) it.asBoolean else it.asString.toBoolean() }
            ?: false

    fun nextSectionName(marker: ActionMarker): String =
        field(marker, NEXT_SECTION_PARAMETER)
            ?.takeIf { it.isJsonPrimitive }
            ?.asString
            ?.trim()
            .orEmpty()

    /**
     * Fields sit under "typedFields" when the editor wrote them, otherwise on the parameters root.
     */
    private fun field(marker: ActionMarker, name: String) =
        (marker.parameters.get("typedFields")?.takeIf { it.isJsonObject }?.asJsonObject ?: marker.parameters).get(name)
}
