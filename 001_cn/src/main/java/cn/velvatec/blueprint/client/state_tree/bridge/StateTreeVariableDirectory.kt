/*
 * Keeps an in-memory, process-wide table of variable names for each tree and state, filled by
 * update and read by names. Ids and names are trimmed, and a blank id makes update do nothing and
 * names return an empty list.
 */
package cn.velvatec.blueprint.client.state_tree.bridge

import cn.velvatec.state_tree.authoring.StateTreeEditorVariable

/**
 * StateTree 蓝图变量目录。
 *
 * 按 treeId 与 stateId 缓存稳定变量名和局部变量名。
 */
internal object StateTreeVariableDirectory {
    private data class Key(val treeId: String, val stateId: String)

    private data class Entry(
        val stableNames: List<String>,
        val localNames: List<String>
    )

    /**
     * A later update for the same trimmed ids replaces the earlier entry, so " a "/"s" and "a"/"s"
     * share one slot.
     */
    private val entries = LinkedHashMap<Key, Entry>()

    fun update(
        treeId: String,
        stateId: String,
        stableVariables: List<StateTreeEditorVariable>,
        localVariables: List<StateTreeEditorVariable>
    ) {
        val key = key(treeId, stateId) ?: return
        entries[key] = Entry(
            stableNames = cleanNames(stableVariables),
            localNames = cleanNames(localVariables)
        )
    }

    fun names(treeId: String, stateId: String, stable: Boolean): List<String> {
        val key = key(treeId, stateId) ?: return emptyList()
        val entry = entries[key] ?: return emptyList()
        return if (stable) entry.stableNames else entry.localNames
    }

    private fun key(treeId: String, stateId: String): Key? {
        val cleanTreeId = treeId.trim()
        val cleanStateId = stateId.trim()
        if (cleanTreeId.isBlank() || cleanStateId.isBlank()) return null
        return Key(cleanTreeId, cleanStateId)
    }

    /**
     * Trims each name, drops blank ones and removes duplicates in first-seen order, so [" x", "x",
     * ""] becomes ["x"].
     */
    private fun cleanNames(variables: List<StateTreeEditorVariable>): List<String> {
        return variables
            .map { it.name.trim() }
            .filter { it.isNotBlank() }
            .distinct()
    }
}
