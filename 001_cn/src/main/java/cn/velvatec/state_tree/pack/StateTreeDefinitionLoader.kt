/*
 * Loads state tree definitions by id and hands their SCXML text to
 * StateTreeParser.parseFromString. The text can come from storage, a file path or raw bytes. Every
 * entry point skips ids that StateTreeIdRules marks as the legacy default tree. The path helpers
 * delegate to StateTreeStorageService.
 */
package cn.velvatec.state_tree.pack

import cn.velvatec.state_tree.core.StateTreeDefinitionRepository
import cn.velvatec.state_tree.parser.StateTreeParser
import cn.velvatec.storage.state_tree.StateTreeStorageService
import net.minecraft.resources.ResourceLocation
import java.nio.file.Path

object StateTreeDefinitionLoader {
    fun normalizeTreeId(raw: String): ResourceLocation = StateTreeIdRules.normalizeTreeId(raw)

    fun resolveExistingTree(raw: String): ResourceLocation? {
        val treeId = normalizeTreeId(raw)
        // Legacy default ids resolve to null even if they are stored or registered.
        if (StateTreeIdRules.isLegacyDefaultTree(treeId)) {
            return null
        }

        val xml = StateTreeStorageService.readScxml(treeId)
        if (xml != null) {
            // When storage has XML, it is parsed and the id is returned without checking the
            // repository.
            StateTreeParser.parseFromString(xml, treeId)
            return treeId
        }

        // With no stored XML, the id is returned only if the repository already holds it.
        return treeId.takeIf(StateTreeDefinitionRepository::contains)
    }

    fun parseStateTreeFile(id: ResourceLocation, file: Path) {
        if (StateTreeIdRules.isLegacyDefaultTree(id)) {
            return
        }
        val xml = StateTreeStorageService.readScxmlFile(file)
        StateTreeParser.parseFromString(xml, id)
    }

    fun parseStateTreeBytes(id: ResourceLocation, content: ByteArray) {
        if (StateTreeIdRules.isLegacyDefaultTree(id)) {
            return
        }
        // The bytes are always decoded as UTF-8, whatever encoding the XML declares.
        StateTreeParser.parseFromString(String(content, Charsets.UTF_8), id)
    }

    /**
     * Returns the storage root as an absolute path with "." and ".." segments removed.
     */
    fun stateTreeRoot(): Path = StateTreeStorageService.root().toAbsolutePath().normalize()

    fun stateTreeFile(id: ResourceLocation): Path = StateTreeStorageService.files(id).scxml
}
