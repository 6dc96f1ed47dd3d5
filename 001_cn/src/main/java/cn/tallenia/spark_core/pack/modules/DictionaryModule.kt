/*
 * Loads string dictionaries from pack files named spark_dictionary.json into the static entries of
 * DictionaryRegistry. onStart empties those entries, then read runs once per pack file. It builds
 * a source label for logs, parses the JSON into an ordered map of dictionary id to string list,
 * and registers each non-empty list. A JSON syntax error is caught and logged, so a malformed file
 * adds nothing instead of stopping the load.
 */
package cn.tallenia.spark_core.pack.modules

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.animation.parallel_graph.variable.dictionary.DictionaryRegistry
import cn.tallenia.spark_core.pack.graph.SparkPackage
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import org.slf4j.Logger

class DictionaryModule : SparkPackModule {

    override val id: String = "dictionary"

    private val logger: Logger = SparkCore.logger("字典模块")

    /**
     * read only ever adds entries, so clearing here is what lets a reload start with no static
     * entries.
     */
    override fun onStart(isClientSide: Boolean) {
        DictionaryRegistry.clearStaticEntries()
    }

    override fun read(
        pathSegments: List<String>,
        fileName: String,
        content: ByteArray,
        pack: SparkPackage,
        isClientSide: Boolean
    ) {
        // Every other file name under this module's folder is ignored.
        if (fileName != "spark_dictionary.json") return

        val json = content.toString(Charsets.UTF_8)
        // Used only for log messages. For pack id p, segments [a, b] and the fixed file name, this
        // gives "p/dictionary/a/b/spark_dictionary.json".
        val source = pack.meta.id.toString() + "/$id/" + (pathSegments + fileName).joinToString("/")
        val bundles = parseBundle(json, source)
        if (bundles.isEmpty()) return

        bundles.forEach { (dictionaryId, values) ->
            if (values.isNotEmpty()) {
                // Called once per dictionary id per file, so several packs may supply the same id.
                DictionaryRegistry.registerStaticEntries(dictionaryId, values)
                logger.debug("字典合并: {} +{} ({})", dictionaryId, values.size, source)
            }
        }
    }

    /**
     * Returns an empty map on a syntax error, a non-object root or a non-object dictionaries node.
     * The LinkedHashMap keeps the file's key order, and dictionaries that yield no string entries
     * are left out.
     */
    private fun parseBundle(content: String, source: String): Map<String, List<String>> {
        val root = try {
            JsonParser.parseString(content)
        } catch (e: Exception) {
            logger.warn("字典文件解析失败({}): {}", source, e.message)
            return emptyMap()
        }
        if (!root.isJsonObject) return emptyMap()
        // Dictionaries may be nested under "dictionaries" or sit directly at the root
        val dictNode = root.asJsonObject["dictionaries"] ?: root
        // When "dictionaries" is missing, every root key is read as a dictionary id. When it is
        // present but is not an object, the whole file yields nothing.
        if (!dictNode.isJsonObject) return emptyMap()
        val dicts = dictNode.asJsonObject
        val result = linkedMapOf<String, List<String>>()
        dicts.entrySet().forEach { entry ->
            val dictionaryId = entry.key
            val entries = parseEntries(entry.value)
            if (entries.isNotEmpty()) {
                result[dictionaryId] = entries
            }
        }
        return result
    }

    /**
     * Accepts a plain array, or an object holding an array under "values", "tags" or "targets".
     * The first of these keys that is present wins. Non-string items are dropped, so ["a", 1, "b"]
     * gives [a, b].
     */
    private fun parseEntries(value: JsonElement): List<String> {
        return when {
            value.isJsonArray -> value.asJsonArray.mapNotNull { it.asStringOrNull() }
            value.isJsonObject -> {
                val obj = value.asJsonObject
                val arr = obj.getAsJsonArray("values")
                    ?: obj.getAsJsonArray("tags")
                    ?: obj.getAsJsonArray("targets")
                arr?.mapNotNull { it.asStringOrNull() } ?: emptyList()
            }
            else -> emptyList()
        }
    }

    /**
     * Numbers and booleans are JSON primitives but not strings, so they return null rather than
     * being converted to text.
     */
    private fun JsonElement.asStringOrNull(): String? {
        return if (isJsonPrimitive && asJsonPrimitive.isString) asString else null
    }
}
