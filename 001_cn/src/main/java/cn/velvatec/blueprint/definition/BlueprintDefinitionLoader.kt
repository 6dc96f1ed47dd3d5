/*
 * Thin facade over BlueprintFileStore: every member delegates to it, and resolveExisting
 * repackages the store's path, file and JSON into this object's own BlueprintDefinition.
 */
package cn.velvatec.blueprint.definition

import cn.velvatec.storage.blueprint.BlueprintFileStore
import java.nio.file.Path

object BlueprintDefinitionLoader {
    data class BlueprintDefinition(
        val path: String,
        val file: Path,
        val json: String
    )

    fun blueprintRoot(): Path = BlueprintFileStore.root()

    fun normalizePath(raw: String): String {
        return BlueprintFileStore.normalizePath(raw)
    }

    fun blueprintFile(raw: String): Path? {
        return BlueprintFileStore.file(raw)
    }

    fun resolveExisting(raw: String): BlueprintDefinition? {
        // A null from the store, meaning nothing exists for the raw path, is passed on as null.
        val resolved = BlueprintFileStore.resolveExisting(raw) ?: return null
        return BlueprintDefinition(resolved.path, resolved.file, resolved.json)
    }
}
