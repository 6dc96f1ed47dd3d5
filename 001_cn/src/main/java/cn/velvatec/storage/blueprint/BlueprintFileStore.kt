/*
 * Reads and validates blueprint JSON files, but only when a caller-supplied name resolves to a
 * path inside the blueprints root. `normalizePath` turns a raw name into a relative ".json" path,
 * and `file` and `resolveExisting` build on it to produce a checked absolute path and its
 * contents. `jsonWarning` gives a readable reason when a file is missing, unreadable or malformed.
 * `readNamespaced` maps a namespaced resource id to a file under the root.
 */
package cn.velvatec.storage.blueprint

import cn.velvatec.storage.root.DbeStorageRoots
import com.google.gson.JsonParser
import net.minecraft.resources.ResourceLocation
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

/**
 * Filesystem access for blueprint JSON files under the blueprints storage root.
 *
 * Methods in this object perform blocking disk I/O.
 */
object BlueprintFileStore {
    data class BlueprintFile(val path: String, val file: Path, val json: String)

    fun root(): Path = DbeStorageRoots.blueprintsRoot()

    fun normalizePath(raw: String): String {
        /**
         * For example " mgmc_blueprints\npc\guard " becomes "npc/guard", which a later step turns
         * into "npc/guard.json".
         */
        val value = raw.trim().replace('\\', '/').removePrefix("mgmc_blueprints/").trim('/')
        if (value.isBlank()) return ""
        val withExt = if (value.endsWith(".json", ignoreCase = true)) value else "$value.json"
        val parts = withExt.split('/').map { it.trim() }.filter { it.isNotEmpty() }
        /**
         * Empty segments from "a//b" are dropped, but any "." or ".." segment rejects the whole
         * name with "".
         */
        if (parts.isEmpty() || parts.any { it == "." || it == ".." }) return ""
        return parts.joinToString("/")
    }

    fun file(raw: String): Path? {
        val path = normalizePath(raw)
        if (path.isBlank()) return null
        val root = root()
        val resolved = root.resolve(path).toAbsolutePath().normalize()
        // Returns null when the resolved path lies outside the root, as a containment check.
        return if (resolved.startsWith(root)) resolved else null
    }

    fun resolveExisting(raw: String): BlueprintFile? {
        val path = normalizePath(raw)
        if (path.isBlank()) return null
        // Normalizing again inside `file` changes nothing, because normalizePath gives the same
        // result when applied to its own output.
        val file = file(path) ?: return null
        val json = readValidJson(file) ?: return null
        return BlueprintFile(path, file, json)
    }

    fun readValidJson(file: Path): String? {
        if (!Files.isRegularFile(file)) return null
        val json = runCatching { Files.readString(file, StandardCharsets.UTF_8) }.getOrNull() ?: return null
        return if (isValidJson(json)) json else null
    }

    fun jsonWarning(file: Path): String? {
        // Returns null when the file parses and a message string otherwise, the reverse sense of
        // readValidJson.
        if (!Files.isRegularFile(file)) return "文件缺失"
        val text = runCatching { Files.readString(file, StandardCharsets.UTF_8) }
            .getOrElse { return "读取失败：${it.message ?: it.javaClass.simpleName}" }
        return runCatching {
            JsonParser.parseString(text)
            null
        }.getOrElse { "JSON 损坏：${it.message ?: it.javaClass.simpleName}" }
    }

    fun lastModifiedOrMissing(file: Path): Long =
        runCatching { Files.getLastModifiedTime(file).toMillis() }.getOrDefault(-1L)

    fun readNamespaced(ref: String): String? {
        val id = ResourceLocation.tryParse(ref.trim()) ?: return null
        val root = root().toAbsolutePath().normalize()
        // For example "ns:npc/guard" resolves to root/ns/npc/guard.json.
        val file = root.resolve(id.namespace).resolve(if (id.path.endsWith(".json")) id.path else "${id.path}.json")
            .toAbsolutePath().normalize()
        if (!file.startsWith(root)) return null
        return readValidJson(file)
    }

    private fun isValidJson(json: String): Boolean = runCatching {
        JsonParser.parseString(json)
    }.isSuccess
}
