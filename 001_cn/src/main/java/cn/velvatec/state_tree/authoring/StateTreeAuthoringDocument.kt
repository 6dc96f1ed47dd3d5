/*
 * Holds an editable state-tree authoring model (metadata, variables, nodes, transitions and
 * viewport) that kotlinx.serialization can read and write. The companion builds a starter document
 * whose single node "idle" is also the initial state, cleans raw ids down to letters, digits,
 * underscores and hyphens, and picks unused ids by numeric suffix. Instance methods look up nodes
 * and transitions by id, keep the document id valid, and rename a node while rewriting every
 * reference to it.
 */
package cn.velvatec.state_tree.authoring

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class StateTreeAuthoringDocument(
    var schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    var documentId: String = "",
    var treeId: String,
    var displayName: String = "",
    var description: String = "",
    var version: String = "1.0.0",
    var initialStateId: String = "",
    val enabledEvents: MutableList<String> = mutableListOf(),
    val variables: MutableList<StateTreeEditorVariable> = mutableListOf(),
    val nodes: MutableList<StateTreeEditorNode> = mutableListOf(),
    val transitions: MutableList<StateTreeEditorTransition> = mutableListOf(),
    var editor: StateTreeEditorViewport = StateTreeEditorViewport()
) {
    companion object {
        const val CURRENT_SCHEMA_VERSION = 4
        const val DEFAULT_TREE_DISPLAY_NAME = "\u72b6\u6001\u6811"
        const val DEFAULT_STATE_TITLE = "\u9ed8\u8ba4"
        fun createDefault(treeId: String): StateTreeAuthoringDocument {
            return StateTreeAuthoringDocument(
                documentId = newDocumentId(),
                treeId = treeId,
                displayName = DEFAULT_TREE_DISPLAY_NAME,
                description = "",
                initialStateId = "idle"
            ).apply {
                nodes += StateTreeEditorNode(
                    id = "idle",
                    title = DEFAULT_STATE_TITLE,
                    x = 160.0,
                    y = 120.0
                )
            }
        }

        /**
         * Each run of other characters becomes one underscore, then edge underscores and hyphens
         * are stripped: " my state! " trims to "my state!", becomes "my_state_", then "my_state";
         * a blank result gives null.
         */
        fun sanitizeIdOrNull(raw: String): String? =
            raw.trim()
                .replace(Regex("[^A-Za-z0-9_\\-]+"), "_")
                .trim('_', '-')
                .takeIf { it.isNotBlank() }

        /**
         * Falls back to "state" when cleaning leaves nothing.
         */
        fun sanitizeId(raw: String): String = sanitizeIdOrNull(raw) ?: "state"

        fun sanitizeDocumentIdOrNull(raw: String): String? =
            raw.trim()
                .replace(Regex("[^A-Za-z0-9_\\-]+"), "_")
                .trim('_', '-')
                .takeIf { it.isNotBlank() }

        fun newDocumentId(): String = UUID.randomUUID().toString()

        // Returns the sanitized prefix, or the first "<prefix>_N" (N >= 2) not already taken.
        private fun nextId(prefix: String, existing: Set<String>): String {
            val clean = sanitizeId(prefix)
            if (clean !in existing) return clean
            var index = 2
            // With existing ids {"state", "state_2"}, the loop stops at 3 and returns "state_3".
            while ("${clean}_$index" in existing) index++
            return "${clean}_$index"
        }
    }

    fun node(id: String): StateTreeEditorNode? = nodes.firstOrNull { it.id == id }

    fun transition(id: String): StateTreeEditorTransition? = transitions.firstOrNull { it.id == id }

    /**
     * Keeps the cleaned form of the current id when one survives and stores it back; otherwise a
     * fresh UUID is assigned.
     */
    fun ensureDocumentId(): String =
        sanitizeDocumentIdOrNull(documentId)?.also { documentId = it } ?: assignNewDocumentId()

    fun assignNewDocumentId(): String = newDocumentId().also { documentId = it }

    fun nextStateId(prefix: String = "state"): String = nextId(prefix, nodes.map { it.id }.toSet())

    fun nextTransitionId(sourceId: String, targetId: String): String =
        nextId(
            prefix = "${sanitizeId(sourceId)}_to_${sanitizeId(targetId)}",
            existing = transitions.map { it.id }.toSet()
        )

    fun renameNodeId(oldId: String, requestedId: String): String {
        // An unknown node, or a requested id that cleans to nothing, leaves the document untouched
        // and returns the old id.
        val state = node(oldId) ?: return oldId
        val clean = sanitizeIdOrNull(requestedId) ?: return oldId
        // The old id is excluded from the taken set so that requesting the node's own id returns
        // it unchanged.
        val newId = nextId(clean, nodes.asSequence().map { it.id }.filter { it != oldId }.toSet())
        if (newId == oldId) return newId
        state.id = newId
        if (initialStateId == oldId) initialStateId = newId
        nodes.forEach { node ->
            if (node.parentId == oldId) node.parentId = newId
            if (node.initialChildId == oldId) node.initialChildId = newId
        }
        // Each affected edge releases its own id before regenerating and claims the new one
        // afterwards, so later edges in the loop cannot reuse it. Renaming "a" to "b" turns edge
        // "a_to_c" into "b_to_c", or into "b_to_c_2" if "b_to_c" is already taken.
        val usedTransitionIds = transitions.map { it.id }.toMutableSet()
        transitions.forEach { edge ->
            if (edge.sourceId == oldId || edge.targetId == oldId) {
                usedTransitionIds.remove(edge.id)
                if (edge.sourceId == oldId) edge.sourceId = newId
                if (edge.targetId == oldId) edge.targetId = newId
                edge.id = nextId(
                    prefix = "${sanitizeId(edge.sourceId)}_to_${sanitizeId(edge.targetId)}",
                    existing = usedTransitionIds
                )
                usedTransitionIds += edge.id
            }
        }
        return newId
    }
}
