/*
 * Collects source-to-target sync marker name pairs from loosely typed configuration values into
 * one map. Each value is walked recursively by type, and every pair passes one filter before it is
 * stored.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import com.google.gson.JsonObject

/**
 * Values are applied in argument order, so a later mapping for the same source replaces an earlier
 * one, while the map keeps first-insertion order.
 */
internal fun parseSyncMarkerNameRemap(vararg rawValues: Any?): Map<String, String> {
    val result = linkedMapOf<String, String>()
    rawValues.forEach { raw ->
        appendSyncMarkerNameRemap(raw, result)
    }
    return result
}

private fun appendSyncMarkerNameRemap(
    raw: Any?,
    result: MutableMap<String, String>,
) {
    when (raw) {
        null -> Unit
        is JsonObject -> raw.entrySet().forEach { (key, value) ->
            putSyncMarkerNameRemap(result, key, value?.takeUnless { it.isJsonNull }?.let { element ->
                if (element.isJsonPrimitive) element.asString else element.toString()
            } ?: "")
        }

        is Map<*, *> -> raw.forEach { (key, value) ->
            putSyncMarkerNameRemap(result, key?.toString(), value?.toString())
        }

        is Iterable<*> -> raw.forEach { item ->
            if (item is Map<*, *>) {
                // List entries that are maps use the first present key among each alias list.
                // Other entries are parsed again as standalone values.
                val from = item["from"] ?: item["source"] ?: item["authored"]
                val to = item["to"] ?: item["target"] ?: item["sync"]
                putSyncMarkerNameRemap(result, from?.toString(), to?.toString())
            } else {
                appendSyncMarkerNameRemap(item, result)
            }
        }

        is Array<*> -> raw.forEach { item ->
            appendSyncMarkerNameRemap(item, result)
        }

        is String -> {
            // Text is split on commas, semicolons and newlines. Tokens with no separator are
            // skipped.
            val normalized = raw
                .split(',', ';', '\n')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
            normalized.forEach { token ->
                val separator = listOf("->", "=", ":").firstOrNull { token.contains(it) } ?: return@forEach
                val splitIndex = token.indexOf(separator)
                val from = token.substring(0, splitIndex)
                val to = token.substring(splitIndex + separator.length)
                putSyncMarkerNameRemap(result, from, to)
            }
        }
    }
}

private fun putSyncMarkerNameRemap(
    result: MutableMap<String, String>,
    from: String?,
    to: String?,
) {
    // Blank names on either side drop the pair, and so does a mapping of a name to itself, as in
    // "walk=walk".
    val sourceName = from?.trim()?.takeIf { it.isNotEmpty() } ?: return
    val targetName = to?.trim()?.takeIf { it.isNotEmpty() } ?: return
    if (sourceName == targetName) return
    result[sourceName] = targetName
}
