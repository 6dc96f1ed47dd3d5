/*
 * Turns a route asset into pretty-printed JSON and reads it back. Encoding writes the asset's
 * normalized form, with the trigger source in lowercase. Decoding accepts schema versions 1 to 3,
 * fills missing or wrongly typed fields with defaults, and moves event ids out of inputTag for
 * files older than version 3. It then returns the normalized asset, or a failure if anything
 * throws.
 */
package cn.velvatec.action.input

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID

object ActionInputRouteCodec {

    private val gson = GsonBuilder().setPrettyPrinting().create()

    fun encode(asset: ActionInputRouteAsset): String {
        // The normalized copy is written, not the asset as passed in, so the JSON always holds the
        // cleaned form.
        val normalized = asset.normalized()
        val root = JsonObject().apply {
            addProperty("schemaVersion", normalized.schemaVersion)
            add("routes", JsonArray().apply {
                normalized.routes.forEach { route ->
                    add(JsonObject().apply {
                        addProperty("id", route.id)
                        addProperty("enabled", route.enabled)
                        // The lowercase name is what decode passes to fromSerialized.
                        addProperty("triggerSource", route.triggerSource.name.lowercase())
                        addProperty("inputTag", route.inputTag)
                        addProperty("eventId", route.eventId)
                        addProperty("targetPack", route.targetPack)
                        addProperty("targetAction", route.targetAction)
                        addProperty("targetSlot", route.targetSlot)
                        addProperty("startingSection", route.startingSection)
                        addProperty("priority", route.priority)
                        addProperty("allowRetrigger", route.allowRetrigger)
                    })
                }
            })
        }
        return gson.toJson(root)
    }

    /**
     * Anything that throws becomes a failed Result rather than an exception. This includes bad
     * JSON, a root or route entry that is not an object, a "routes" value that is not an array, or
     * an unsupported version.
     */
    fun decode(raw: String): Result<ActionInputRouteAsset> = runCatching {
        val root = JsonParser.parseString(raw).asJsonObject
        // A file with no schemaVersion is treated as version 1. A non-numeric value reads as 0 and
        // is rejected by the range check.
        val schemaVersion = if (root.has("schemaVersion")) root.int("schemaVersion") else 1
        require(schemaVersion in 1..3) { "Action 路由文件版本不受支持" }
        ActionInputRouteAsset(
            routes = root.getAsJsonArray("routes")?.map { entry ->
                val route = entry.asJsonObject
                val triggerSource = ActionRouteTriggerSource.fromSerialized(route.string("triggerSource"))
                val legacyInput = route.string("inputTag")
                // A route with a blank or missing id gets a new random UUID, so it has a different
                // id each time the file is decoded.
                ActionInputRouteBinding(
                    id = route.string("id").ifBlank { UUID.randomUUID().toString() },
                    enabled = route.boolean("enabled"),
                    triggerSource = triggerSource,
                    inputTag = if (triggerSource == ActionRouteTriggerSource.INPUT) legacyInput else "",
                    // Before schema 3 the event id was stored in inputTag
                    eventId = if (triggerSource == ActionRouteTriggerSource.EVENT) {
                        // For example, a version 2 event route with inputTag "x" gets its eventId
                        // from "x", and its inputTag is left empty.
                        ActionRouteEventCatalog.normalize(
                            if (schemaVersion >= 3) route.string("eventId") else legacyInput
                        )
                    } else {
                        ""
                    },
                    targetPack = route.string("targetPack").ifBlank { "default" },
                    targetAction = route.string("targetAction"),
                    targetSlot = route.string("targetSlot"),
                    startingSection = route.string("startingSection"),
                    priority = route.int("priority"),
                    allowRetrigger = route.boolean("allowRetrigger")
                )
            }.orEmpty()
        ).normalized()
    }

    /**
     * A missing field or one of another type reads as "". For example, a number stored under
     * "targetAction" gives an empty string.
     */
    private fun JsonObject.string(name: String): String =
        get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString.orEmpty()

    /**
     * Only a real JSON boolean counts, so "enabled": "true" stored as a string reads as false.
     */
    private fun JsonObject.boolean(name: String): Boolean =
        get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean ?: false

    /**
     * A missing or non-numeric field reads as 0. A fractional number such as 2.5 is read through
     * Gson's asInt.
     */
    private fun JsonObject.int(name: String): Int =
        get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt ?: 0
}
