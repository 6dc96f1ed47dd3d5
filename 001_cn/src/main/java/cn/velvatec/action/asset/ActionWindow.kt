/*
 * Describes a typed, timed window on a track with JSON parameters. Unless given, notifyGraphRef is
 * the window's own id when the standard registry supports notify graphs for its type, otherwise an
 * empty string.
 */
package cn.velvatec.action.asset

import cn.velvatec.action.window.ActionWindowTypeRegistry
import com.google.gson.JsonObject
import java.util.UUID

data class ActionWindow(
    val id: UUID = UUID.randomUUID(),
    val typeId: String,
    val name: String,
    val startTime: Double,
    val endTime: Double,
    val trackIndex: Int = 0,
    val parameters: JsonObject = JsonObject(),
    val notifyGraphRef: String = if (ActionWindowTypeRegistry.standard().supportsNotifyGraph(typeId)) {
        id.toString()
    } else {
        ""
    },
)
