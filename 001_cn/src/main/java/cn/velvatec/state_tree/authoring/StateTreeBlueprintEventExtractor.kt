package cn.velvatec.state_tree.authoring

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Reads what a state tree blueprint (MGMC blueprint JSON) refers to: its sub-graph nodes, the states it jumps to
 * and the events it sends. Execution nodes name their type under "type" and hold inputs as {name: {value}};
 * editor (ui) nodes name it under "defId" and hold inputs under "inputValues". Unreadable JSON gives nothing.
 */
object StateTreeBlueprintEventExtractor {
    const val SUBGRAPH_NODE_TYPE = "dbe_npc:state_tree_subgraph"
    const val GOTO_NODE_TYPE = "dbe_npc:state_tree_goto"
    const val SEND_EVENT_NODE_TYPE = "dbe_npc:state_tree_send_event"

    data class SubGraphLink(
        val subGraphId: String,
        val ref: String,
        val displayName: String,
    )

    /**
     * A link needs at least an id or a ref. Equal links found in both node forms collapse, since
     * data objects compare by value.
     */
    fun extractSubGraphLinks(json: String): List<SubGraphLink> =
        nodesOfType(json, SUBGRAPH_NODE_TYPE).map { node ->
            SubGraphLink(
                subGraphId = node.input("sub_state_id", "subgraph_id", "sub_graph_id"),
                ref = node.input("subgraph_ref", "sub_graph_ref", "state_tree_subgraph_ref"),
                displayName = node.input("display_name", "title"),
            )
        }.filter { it.subGraphId.isNotBlank() || it.ref.isNotBlank() }.distinct()

    fun extractSubGraphIds(json: String): List<String> =
        extractSubGraphLinks(json).map { it.subGraphId }.filter(String::isNotBlank).distinct()

    fun extractSubGraphRefs(json: String): List<String> =
        extractSubGraphLinks(json).map { it.ref }.filter(String::isNotBlank).distinct()

    /** The id a sub-graph blueprint records for itself in its metadata, or "". */
    fun extractSubGraphId(json: String): String = metadata(json, "state_tree_subgraph_id")

    fun extractSubGraphDisplayName(json: String): String = metadata(json, "title")

    fun extractGotoTargets(json: String): List<String> =
        nodesOfType(json, GOTO_NODE_TYPE).map { it.input("target_state", "state_id", "target") }.filter(String::isNotBlank).distinct()

    fun extractSentEvents(json: String): List<String> =
        nodesOfType(json, SEND_EVENT_NODE_TYPE).map { it.input("event_name", "event") }.filter(String::isNotBlank).distinct()

    private fun root(json: String): JsonObject? =
        runCatching { JsonParser.parseString(json) }.getOrNull()?.takeIf(JsonElement::isJsonObject)?.asJsonObject

    /**
     * Any missing level, or a value that is not a primitive, gives an empty string.
     */
    private fun metadata(json: String, key: String): String =
        root(json)?.getAsJsonObject("metadata")?.get(key)?.takeIf(JsonElement::isJsonPrimitive)?.asString?.trim().orEmpty()

    private fun nodesOfType(json: String, type: String): List<JsonObject> {
        val root = root(json) ?: return emptyList()
        // "nodes" is read only when "execution" is missing or not an array. An empty execution
        // array hides it.
        val execution = (root.array("execution") ?: root.array("nodes")).orEmpty().filter { it.string("type") == type }
        val ui = root.getAsJsonObject("ui")?.array("nodes").orEmpty().filter { it.string("defId") == type }
        // Execution nodes come first, so their values lead in each result list. The public readers
        // drop repeats.
        return execution + ui
    }

    /**
     * Entries that are not objects are skipped. A missing or non-array field gives null.
     */
    private fun JsonObject.array(name: String): List<JsonObject>? =
        get(name)?.takeIf(JsonElement::isJsonArray)?.asJsonArray?.filter(JsonElement::isJsonObject)?.map(JsonElement::getAsJsonObject)

    private fun JsonObject.string(name: String): String? =
        get(name)?.takeIf(JsonElement::isJsonPrimitive)?.asString

    /** The first non-blank of the named inputs, in either node form. */
    private fun JsonObject.input(vararg names: String): String = names.firstNotNullOfOrNull { name ->
        listOf(getAsJsonObject("inputs")?.get(name), getAsJsonObject("inputValues")?.get(name)).firstNotNullOfOrNull { value ->
            when {
                // Names are tried in order, and for each name "inputs" is tried before
                // "inputValues". A blank value counts as absent, so the next one is tried.
                value == null -> null
                value.isJsonPrimitive -> value.asString
                value.isJsonObject -> value.asJsonObject.string("value")
                else -> null
            }?.trim()?.takeIf(String::isNotBlank)
        }
    }.orEmpty()
}
