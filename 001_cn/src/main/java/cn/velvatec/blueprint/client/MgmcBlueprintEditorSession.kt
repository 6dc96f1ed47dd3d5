package cn.velvatec.blueprint.client

import java.util.concurrent.ConcurrentHashMap

/** What DBE knows about one blueprint open in the MGMC editor: its kind ("state_tree", ...) and metadata. */
data class MgmcBlueprintEditorEntry(
    val blueprintName: String,
    val kind: String,
    val metadata: Map<String, String>,
)

/** The MGMC blueprint editor sessions of this client, by normalized blueprint name. */
object MgmcBlueprintEditorSession {
    /**
     * Every key is a normalized name: remember, get and forget all normalize first, so raw
     * spellings of one name share an entry.
     */
    private val entries = ConcurrentHashMap<String, MgmcBlueprintEditorEntry>()

    /** Trims, turns '\' into '/' and drops a ".json" suffix, e.g. " trees\\a.json" becomes "trees/a". */
    @JvmStatic
    fun normalizeBlueprintName(raw: String): String {
        val trimmed = raw.trim().replace('\\', '/')
        // Only one suffix goes, compared case-insensitively: "a.JSON" becomes "a", "a.json.json"
        // becomes "a.json". 5 is the length of ".json".
        return if (trimmed.endsWith(".json", ignoreCase = true)) trimmed.dropLast(5) else trimmed
    }

    @JvmStatic
    fun remember(blueprintName: String, kind: String, metadata: Map<String, String>) {
        val name = normalizeBlueprintName(blueprintName)
        if (name.isEmpty()) return
        // A later remember under the same name replaces the entry. The metadata is copied, so
        // later changes to the caller's map do not reach it.
        entries[name] = MgmcBlueprintEditorEntry(name, kind, metadata.toMap())
    }

    @JvmStatic
    fun get(blueprintName: String?): MgmcBlueprintEditorEntry? =
        blueprintName?.let { entries[normalizeBlueprintName(it)] }

    @JvmStatic
    fun forget(blueprintName: String) {
        entries.remove(normalizeBlueprintName(blueprintName))
    }
}
