/*
 * Builds the blueprint JSON in four steps. It maps the binding's phases to event node types and
 * removes duplicates. It then writes one execution node and one ui node per event, using the same
 * id for both. Finally it adds empty connections and owner metadata, and Gson pretty-prints the
 * result.
 */
package cn.velvatec.state_tree.authoring

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * The blueprint a state or transition gets before anything was authored for it: one event node per event the
 * binding listens to (the condition event for a CONDITION phase, the binding's event otherwise), nothing wired,
 * and metadata naming the owning element.
 */
object StateTreeBlueprintTemplateFactory {
    private const val CONDITION_EVENT = "dbe_npc:on_state_tree_condition"
    private const val SCRIPT_EVENT = "dbe_npc:on_state_tree_script"
    private val gson = GsonBuilder().setPrettyPrinting().create()

    fun create(
        binding: StateTreeBlueprintBinding,
        elementKind: StateTreeEditorElementKind,
        elementId: String,
        initialState: Boolean,
    ): String {
        // Example: phases [ON_ENTRY, CONDITION, ON_EXIT] with a blank event map to [SCRIPT_EVENT,
        // CONDITION_EVENT, SCRIPT_EVENT], and distinct leaves two nodes. With no phases at all
        // there is one node for the binding's event.
        val events = binding.phases
            .map { if (it == StateTreeBlueprintPhase.CONDITION) CONDITION_EVENT else binding.event.ifBlank { SCRIPT_EVENT } }
            .ifEmpty { listOf(binding.event.ifBlank { SCRIPT_EVENT }) }
            .distinct()
        val execution = JsonArray()
        val uiNodes = JsonArray()
        events.forEachIndexed { index, event ->
            val id = "event_$index"
            execution.add(JsonObject().apply {
                addProperty("id", id)
                addProperty("type", event)
                // An empty exec list leaves the event node with no outgoing wiring.
                add("outputs", JsonObject().apply { add("exec", JsonArray()) })
            })
            uiNodes.add(JsonObject().apply {
                addProperty("id", id)
                addProperty("defId", event)
                addProperty("x", 80)
                // Nodes stack 120 units apart, so index 0 sits at y 80 and index 1 at y 200.
                addProperty("y", 80 + index * 120)
                add("inputValues", JsonObject())
            })
        }
        val root = JsonObject().apply {
            add("execution", execution)
            add("ui", JsonObject().apply {
                add("nodes", uiNodes)
                add("connections", JsonArray())
            })
            add("metadata", JsonObject().apply {
                addProperty("title", binding.displayName)
                addProperty("state_tree_ref", binding.ref)
                // The owner kind is stored by enum name, for example STATE or TRANSITION.
                addProperty("state_tree_owner_kind", elementKind.name)
                addProperty("state_tree_owner", elementId)
                addProperty("state_tree_initial_state", initialState)
            })
        }
        return gson.toJson(root)
    }
}
