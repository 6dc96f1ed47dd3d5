package cn.velvatec.action.asset

import com.google.gson.JsonObject
import java.util.UUID

/**
 * A point event on the action timeline. Section markers (type "dbe:section") split the action into
 * named sections and carry no notify graph.
 */
data class ActionMarker(
    val id: UUID = UUID.randomUUID(),
    val typeId: String,
    val name: String,
    val time: Double,
    val trackIndex: Int = 0,
    val parameters: JsonObject = JsonObject(),
    val notifyGraphRef: String = if (typeId == ActionSectionMarkers.TYPE_ID) "" else id.toString(),
)
