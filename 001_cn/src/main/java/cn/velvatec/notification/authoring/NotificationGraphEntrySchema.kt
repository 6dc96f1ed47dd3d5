/*
 * Makes a notification blueprint's JSON match a requested entry kind by recording the kind in
 * metadata and swapping the other kind's type id in execution node types and UI node defIds. The
 * object overload edits in place, while the string overload works on a copy and re-serializes only
 * when something changed.
 */
package cn.velvatec.notification.authoring

import cn.velvatec.action.registry.ActionEntryKind
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object NotificationGraphEntrySchema {
    val windowEntryType: String = "dbe_npc:on_action_notify"
    val markerEntryType: String = "dbe_npc:on_action_marker"
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    fun nodeType(kind: ActionEntryKind): String = when (kind) {
        ActionEntryKind.WINDOW -> windowEntryType
        ActionEntryKind.MARKER -> markerEntryType
    }

    fun normalize(raw: String, kind: ActionEntryKind): String {
        val original = JsonParser.parseString(raw) as? JsonObject
            ?: throw IllegalArgumentException("通知蓝图根结构无效。")
        // Normalize a copy so the unchanged input can be returned as-is.
        val normalized = normalize(original.deepCopy(), kind)
        // JsonObject equality is structural, so unchanged input keeps its original formatting.
        return if (normalized == original) raw else gson.toJson(normalized)
    }

    fun normalize(root: JsonObject, kind: ActionEntryKind): JsonObject {
        val target = nodeType(kind)
        // The legacy id is the opposite kind's, so normalizing as MARKER rewrites
        // dbe_npc:on_action_notify to dbe_npc:on_action_marker.
        val legacy = nodeType(if (kind == ActionEntryKind.WINDOW) ActionEntryKind.MARKER else ActionEntryKind.WINDOW)

        root.getAsJsonObject("metadata")?.addProperty("entry_kind", kind.name.lowercase())
        root.getAsJsonArray("execution")?.forEach { element ->
            val node = (element as? JsonObject) ?: return@forEach
            // Missing sections, non-object elements and non-primitive type values are skipped.
            if (node.get("type")?.takeIf { it.isJsonPrimitive }?.asString == legacy) {
                node.addProperty("type", target)
            }
        }
        root.getAsJsonObject("ui")?.getAsJsonArray("nodes")?.forEach { element ->
            val node = (element as? JsonObject) ?: return@forEach
            if (node.get("defId")?.takeIf { it.isJsonPrimitive }?.asString == legacy) {
                node.addProperty("defId", target)
            }
        }
        return root
    }
}
