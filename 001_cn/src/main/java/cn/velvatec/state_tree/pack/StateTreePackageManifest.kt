/*
 * A serializable manifest for a package of state trees: package identity, the list of trees, the
 * entry tree and which trees are bound by default. Each mutator normalizes tree ids through
 * cleanTreeId before comparing them. The mutators keep the trees list sorted with the entry tree
 * first, and keep defaultEnabled equal to whether defaultBindings is non-empty.
 */
package cn.velvatec.state_tree.pack

import kotlinx.serialization.Serializable

@Serializable
data class StateTreePackageManifest(
    var schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    var id: String,
    var displayName: String = "",
    var description: String = "",
    var version: String = "1.0.0",
    var entryTree: String = "main",
    var defaultEnabled: Boolean = false,
    val defaultBindings: MutableList<String> = mutableListOf(),
    val trees: MutableList<StateTreePackageTree> = mutableListOf()
) {
    /**
     * Blank ids after cleaning are ignored; when entryTree is blank, the first tree upserted
     * becomes the entry.
     */
    fun upsertTree(treeId: String, displayName: String) {
        val localId = cleanTreeId(treeId)
        if (localId.isBlank()) return
        schemaVersion = CURRENT_SCHEMA_VERSION
        if (id.isBlank()) id = "default_npc"
        if (entryTree.isBlank()) entryTree = localId
        val existing = trees.firstOrNull { it.id == localId }
        if (existing == null) {
            trees += StateTreePackageTree(
                id = localId,
                displayName = displayName.trim(),
                role = defaultRole(localId)
            )
        } else {
            existing.displayName = displayName.trim()
            if (existing.role.isBlank()) existing.role = defaultRole(localId)
        }
        sortTrees()
    }

    fun setTreeDefault(treeId: String, enabled: Boolean) {
        val localId = cleanTreeId(treeId)
        if (localId.isBlank()) return
        schemaVersion = CURRENT_SCHEMA_VERSION
        if (enabled) {
            // Re-enabling from the disabled state discards any bindings left in the list, so only
            // this tree ends up bound.
            if (!defaultEnabled) defaultBindings.clear()
            defaultEnabled = true
            if (localId !in defaultBindings) defaultBindings += localId
        } else {
            defaultBindings.removeIf { it == localId }
            defaultEnabled = defaultBindings.isNotEmpty()
        }
    }

    fun isTreeDefault(treeId: String): Boolean {
        return defaultEnabled && cleanTreeId(treeId) in defaultBindings
    }

    fun defaultTreeIds(): List<String> {
        // distinct hides duplicates that deserialized data may contain, since only the mutators
        // avoid adding them.
        return if (defaultEnabled) defaultBindings.distinct() else emptyList()
    }

    fun removeTree(treeId: String): Boolean {
        val localId = cleanTreeId(treeId)
        val removed = trees.removeIf { it.id == localId }
        if (!removed) return false
        defaultBindings.removeIf { it == localId }
        defaultEnabled = defaultBindings.isNotEmpty()
        // If the entry tree is removed, fall back to a tree named main, then to the first
        // remaining tree, else to "main" even though no such tree exists.
        if (entryTree == localId) {
            entryTree = trees.firstOrNull { it.id == "main" }?.id
                ?: trees.firstOrNull()?.id
                ?: "main"
        }
        sortTrees()
        return true
    }

    // Entry tree first, the rest by id
    private fun sortTrees() {
        // false sorts before true, so with entry "x", trees [b, x, a] become [x, a, b].
        trees.sortWith(compareBy<StateTreePackageTree> { it.id != entryTree }.thenBy { it.id })
    }

    private fun defaultRole(localId: String): String {
        return if (localId == "main") "entry" else "support"
    }

    companion object {
        const val CURRENT_SCHEMA_VERSION = 1

        fun create(packageId: String, displayName: String = ""): StateTreePackageManifest {
            return StateTreePackageManifest(
                id = cleanPackageId(packageId),
                displayName = displayName.trim()
            )
        }

        /**
         * Segments are joined with "_" and dot segments are dropped, not resolved, e.g.
         * "a\\b/../c" gives "a_b_c".
         */
        fun cleanPackageId(raw: String): String {
            return raw.replace('\\', '/')
                .trim('/')
                .split('/')
                .map(String::trim)
                .filter(String::isNotBlank)
                .filterNot { it == "." || it == ".." }
                .joinToString("_")
                .ifBlank { "default_npc" }
        }

        /**
         * Unlike cleanPackageId this keeps "/" separators and can return blank, which upsertTree
         * and setTreeDefault treat as a no-op.
         */
        fun cleanTreeId(raw: String): String {
            return raw.replace('\\', '/')
                .trim('/')
                .split('/')
                .map(String::trim)
                .filter(String::isNotBlank)
                .filterNot { it == "." || it == ".." }
                .joinToString("/")
        }
    }
}
