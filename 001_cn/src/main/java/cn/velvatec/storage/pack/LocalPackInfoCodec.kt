/*
 * Reads and writes a pack's pack.json manifest with Gson, converting it to a LocalPackInfo and
 * back. Reading returns null (or false) when the file is missing or malformed, and fills gaps
 * field by field with defaults: version "1.0", empty names, and each board's defaultFor values.
 * Encoding always writes a "boards" object with one entry for every LocalStorageBoard, keyed by
 * LocalPackLayout.boardDirectory, so a file written here satisfies hasBoardDeclarations. The
 * session overloads delegate to the path-based methods using session.packRoot.
 */
package cn.velvatec.storage.pack

import cn.velvatec.storage.core.base.LocalStorageBoard
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

object LocalPackInfoCodec {
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    fun read(packRoot: Path): LocalPackInfo? {
        val file = packRoot.resolve("pack.json").toAbsolutePath().normalize()
        if (!Files.isRegularFile(file)) return null

        // runCatching turns any read, parse or cast failure into null instead of an exception, for
        // example a top-level JSON array, where asJsonObject throws.
        return runCatching {
            val json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).asJsonObject
            val rawId = json.string("id")
            // Fall back to the pack directory name when the declared id is missing or unusable
            val id = rawId?.let(LocalPackRoots::safePackId)
                ?: LocalPackRoots.safePackId(packRoot.fileName?.toString().orEmpty())
            // A blank or non-string version becomes "1.0"; string() has already trimmed it.
            val version = json.string("version")?.takeIf(String::isNotBlank) ?: "1.0"
            val displayName = json.string("displayName").orEmpty()
            val description = json.string("description").orEmpty()
            val boards = readBoards(json)
            LocalPackInfo(
                id = id,
                version = version,
                displayName = displayName,
                description = description,
                boards = boards,
                root = packRoot.toAbsolutePath().normalize()
            )
        }.getOrNull()
    }

    /**
     * Reads from session.packRoot but reports the session container as root, replacing the
     * normalized pack directory that the path overload sets.
     */
    fun read(session: LocalPackSession): LocalPackInfo? {
        return read(session.packRoot)?.copy(
            root = session.container.container,
            container = session.container
        )
    }

    /**
     * Overwrites any existing pack.json, and write failures propagate to the caller.
     */
    fun write(packRoot: Path, info: LocalPackInfo) {
        Files.createDirectories(packRoot)
        Files.writeString(packRoot.resolve("pack.json"), encode(info), StandardCharsets.UTF_8)
    }

    fun write(session: LocalPackSession, info: LocalPackInfo) {
        write(session.packRoot, info)
    }

    /**
     * True only when the manifest parses and its boards object holds an object entry for every
     * board; a missing file, a parse error or any absent board gives false.
     */
    fun hasBoardDeclarations(packRoot: Path): Boolean {
        val file = packRoot.resolve("pack.json").toAbsolutePath().normalize()
        if (!Files.isRegularFile(file)) return false

        return runCatching {
            val json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).asJsonObject
            val boardsJson = json.obj("boards") ?: return@runCatching false
            LocalStorageBoard.values().all { board ->
                boardsJson.obj(LocalPackLayout.boardDirectory(board)) != null
            }
        }.getOrDefault(false)
    }

    fun encode(info: LocalPackInfo): String {
        val json = JsonObject()
        // The id goes through safePackId again, so a value set in code is stored in the same form
        // that read() produces.
        json.addProperty("id", LocalPackRoots.safePackId(info.id))
        json.addProperty("version", info.version.ifBlank { "1.0" })
        if (info.displayName.isNotBlank()) json.addProperty("displayName", info.displayName)
        if (info.description.isNotBlank()) json.addProperty("description", info.description)
        json.add("boards", encodeBoards(info.boards))
        return gson.toJson(json)
    }

    /**
     * Every board gets an entry even when "boards" is absent; a board entry of {"enabled": false}
     * alone yields enabled false with the default display name.
     */
    private fun readBoards(json: JsonObject): Map<LocalStorageBoard, LocalPackBoardInfo> {
        val boardsJson = json.obj("boards")
        return LocalStorageBoard.values().associateWith { board ->
            val defaultInfo = LocalPackBoardInfo.defaultFor(board)
            val boardJson = boardsJson?.obj(LocalPackLayout.boardDirectory(board))
            LocalPackBoardInfo(
                enabled = boardJson?.boolean("enabled") ?: defaultInfo.enabled,
                displayName = boardJson?.string("displayName")?.takeIf(String::isNotBlank)
                    ?: defaultInfo.displayName
            )
        }
    }

    private fun encodeBoards(boards: Map<LocalStorageBoard, LocalPackBoardInfo>): JsonObject {
        val result = JsonObject()
        // Iterates the enum rather than the map, so boards missing from the map are written with
        // their defaults.
        LocalStorageBoard.values().forEach { board ->
            val defaultInfo = LocalPackBoardInfo.defaultFor(board)
            val value = boards[board] ?: defaultInfo
            val boardJson = JsonObject()
            boardJson.addProperty("enabled", value.enabled)
            boardJson.addProperty("displayName", value.displayName.ifBlank { defaultInfo.displayName })
            result.add(LocalPackLayout.boardDirectory(board), boardJson)
        }
        return result
    }

    /**
     * Non-string values such as numbers give null instead of being coerced, so they fall back to
     * defaults just like missing keys.
     */
    private fun JsonObject.string(key: String): String? {
        val element = get(key) ?: return null
        if (!element.isJsonPrimitive || !element.asJsonPrimitive.isString) return null
        return element.asString.trim()
    }

    private fun JsonObject.boolean(key: String): Boolean? {
        val element = get(key) ?: return null
        if (!element.isJsonPrimitive || !element.asJsonPrimitive.isBoolean) return null
        return element.asBoolean
    }

    private fun JsonObject.obj(key: String): JsonObject? {
        val element = get(key) ?: return null
        if (!element.isJsonObject) return null
        return element.asJsonObject
    }
}
