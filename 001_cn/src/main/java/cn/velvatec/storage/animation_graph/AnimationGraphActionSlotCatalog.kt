/*
 * Collects the distinct slot ids used by action-slot nodes across all animation graph sources.
 * loadSlotIds passes each source's blueprint to extractSlotIds, which scans the top-level
 * "execution" array and hands each object node to collectNodeSlot. collectNodeSlot reads the id
 * from a literal input or, failing that, from the first parameter container that holds one. Any
 * exception from listing or parsing is captured in the returned Result rather than thrown.
 */
package cn.velvatec.storage.animation_graph

import com.google.gson.JsonObject

object AnimationGraphActionSlotCatalog {

    private const val ACTION_SLOT_NODE_TYPE = "sparkcore:action_slot"

    // Parameter objects on a node that may carry the slot id when it is not a literal input
    private val PARAMETER_CONTAINERS = listOf(
        "default_params",
        "defaultParams",
        "inputValues",
        "input_values",
        "parameters",
        "params",
    )

    /**
     * Sorting after distinct gives an alphabetical list whatever the source order; e.g. ids
     * "b","a" from one source and "b" from another give ["a","b"].
     */
    fun loadSlotIds(): Result<List<String>> = runCatching {
        val sources = AnimationGraphFileStore.listSources(true)
        sources
            .flatMap { source -> extractSlotIds(source.blueprint) }
            .distinct()
            .sorted()
    }

    /**
     * Only nodes directly in "execution" are examined; a missing or non-array "execution" yields
     * an empty set, and non-object elements are skipped.
     */
    internal fun extractSlotIds(blueprint: JsonObject): Set<String> {
        val slots = linkedSetOf<String>()
        blueprint.get("execution")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { element ->
            if (element.isJsonObject) {
                collectNodeSlot(element.asJsonObject, slots)
            }
        }
        return slots
    }

    private fun collectNodeSlot(node: JsonObject, result: MutableSet<String>) {
        // "type" is preferred over "defId"; a node with neither as a string is ignored.
        val type = node.string("type") ?: node.string("defId") ?: return
        if (type != ACTION_SLOT_NODE_TYPE) return
        // Lookup order is inputs.slotId, inputs.slot_id, then each container in list order with
        // slotId before slot_id. An empty literal falls through because readLiteralInput returns
        // null for it. A blank container value instead ends the search and is then dropped by the
        // trim check below.
        val slotId = readLiteralInput(node, "slotId")
            ?: readLiteralInput(node, "slot_id")
            ?: PARAMETER_CONTAINERS.firstNotNullOfOrNull { key ->
                node.objectOrNull(key)?.let { params ->
                    params.string("slotId") ?: params.string("slot_id")
                }
            }
        slotId?.trim()?.takeIf { it.isNotEmpty() }?.let(result::add)
    }

    private fun readLiteralInput(node: JsonObject, key: String): String? {
        val inputs = node.objectOrNull("inputs") ?: return null
        // An input may be a bare string or an object whose "value" string holds the id; numbers,
        // booleans and other shapes give null.
        return when (val value = inputs.get(key)) {
            is com.google.gson.JsonPrimitive -> value.takeIf { it.isString }?.asString
            is JsonObject -> value.string("value")
            else -> null
        }?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun JsonObject.objectOrNull(key: String): JsonObject? =
        get(key)?.takeIf { it.isJsonObject }?.asJsonObject

    private fun JsonObject.string(key: String): String? =
        (get(key) as? com.google.gson.JsonPrimitive)
            ?.takeIf { it.isString }
            ?.asString
}
