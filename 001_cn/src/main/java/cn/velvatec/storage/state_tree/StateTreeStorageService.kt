/*
 * Gives callers one entry point for state tree storage by forwarding every call unchanged to one
 * of two stores. Tree files, package manifests and the transaction hooks go to StateTreeFileStore,
 * while generated blueprints, their drafts and their sub-graph refs go to
 * StateTreeGeneratedBlueprintStore. The object has no state of its own, so any ordering, locking
 * or rollback rules come from those stores. Only read and the batch writeGenerated do more than a
 * single forward: they combine several store calls.
 */
package cn.velvatec.storage.state_tree

import cn.velvatec.blueprint.subgraph.core.BlueprintSubGraphOwnerType
import cn.velvatec.blueprint.subgraph.core.BlueprintSubGraphReference
import cn.velvatec.state_tree.authoring.StateTreeBlueprintBinding
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import java.net.URL
import java.nio.file.Path
import net.minecraft.resources.ResourceLocation

object StateTreeStorageService {
    /**
     * Passes action to the file store and returns whatever that call returns, so the generic
     * result type flows straight back to the caller.
     */
    fun <T> withOfficialTransaction(action: () -> T): T =
        StateTreeFileStore.withOfficialTransaction(action)

    /**
     * Only registers the callback with the file store; when or whether it runs is decided there,
     * not here.
     */
    fun afterOfficialCommit(action: () -> Unit) {
        StateTreeFileStore.afterOfficialCommit(action)
    }

    /**
     * Holds the result of read; each field is null on its own whenever the matching store read
     * returns null, so callers must check both.
     */
    data class StateTreeContent(
        val sidecar: String?,
        val scxml: String?
    )

    fun root(): Path = StateTreeFileStore.root()
    fun files(treeId: ResourceLocation) = StateTreeFileStore.files(treeId)
    fun pathParts(treeId: ResourceLocation) = StateTreeFileStore.pathParts(treeId)
    fun exists(treeId: ResourceLocation): Boolean = StateTreeFileStore.exists(treeId)
    /**
     * Built from two separate store calls, sidecar first and then SCXML, rather than one combined
     * read.
     */
    fun read(treeId: ResourceLocation): StateTreeContent = StateTreeContent(readSidecar(treeId), readScxml(treeId))
    fun readSidecar(treeId: ResourceLocation): String? = StateTreeFileStore.readSidecar(treeId)
    fun readScxml(treeId: ResourceLocation): String? = StateTreeFileStore.readScxml(treeId)
    fun readScxmlFile(file: Path): String = StateTreeFileStore.readScxmlFile(file)
    fun resourceUrl(resourceLocation: ResourceLocation): URL? = StateTreeFileStore.resourceUrl(resourceLocation)
    fun collectScxmlEntries(roots: Iterable<Path>): Map<String, ByteArray> =
        StateTreeFileStore.collectScxmlEntries(roots)

    fun writeSidecar(treeId: ResourceLocation, content: String) {
        StateTreeFileStore.writeSidecar(treeId, content)
    }

    /**
     * Forwards to the store's plain writeScxml, so the runtime wording exists only at this level.
     */
    fun writeRuntimeScxml(treeId: ResourceLocation, content: String) {
        StateTreeFileStore.writeScxml(treeId, content)
    }

    /**
     * Uses the store's if-exists delete, so callers need not check exists before calling.
     */
    fun deleteRuntimeScxml(treeId: ResourceLocation) {
        StateTreeFileStore.deleteScxmlIfExists(treeId)
    }

    fun deleteTreeFiles(treeId: ResourceLocation): Boolean = StateTreeFileStore.deleteFiles(treeId)

    fun listTreeIds(): List<String> = StateTreeFileStore.listTreeIds()

    fun readPackageManifest(treeId: ResourceLocation): String? =
        StateTreeFileStore.readPackageManifest(treeId)

    fun writePackageManifest(treeId: ResourceLocation, content: String) {
        StateTreeFileStore.writePackageManifest(treeId, content)
    }

    fun deletePackageManifest(treeId: ResourceLocation): Boolean =
        StateTreeFileStore.deletePackageManifest(treeId)

    fun deletePackageDirectoryIfEmpty(treeId: ResourceLocation): Boolean =
        StateTreeFileStore.deletePackageDirectoryIfEmpty(treeId)

    /**
     * Deletes by tree id, while the overload below deletes a single generated ref given as a
     * string.
     */
    fun deleteGenerated(treeId: ResourceLocation): Boolean =
        StateTreeGeneratedBlueprintStore.deleteAll(treeId)

    fun deleteGenerated(ref: String): Boolean =
        StateTreeGeneratedBlueprintStore.deleteRef(ref)

    /**
     * The name displayName is passed on unchanged. With copyGeneratedBlueprints the old files
     * are copied instead of moved, and replaceTarget allows an existing target to be overwritten;
     * oldRefs defaults to empty.
     */
    fun moveGenerated(
        oldNames: List<String>,
        newName: String,
        newRef: String,
        elementKind: StateTreeEditorElementKind,
        elementId: String,
        displayName: String,
        oldRefs: List<String> = emptyList(),
        copyGeneratedBlueprints: Boolean = false,
        replaceTarget: Boolean = false
    ) {
        // Every argument, defaults included, is passed by name, so a change to the store's
        // parameter order cannot swap the two booleans or the list arguments.
        StateTreeGeneratedBlueprintStore.moveGeneratedFile(
            oldNames = oldNames,
            newName = newName,
            newRef = newRef,
            elementKind = elementKind,
            elementId = elementId,
            displayName = displayName,
            oldRefs = oldRefs,
            copyGeneratedBlueprints = copyGeneratedBlueprints,
            replaceTarget = replaceTarget
        )
    }

    /**
     * Takes a source tree and a target tree, so sub-graphs can change both tree and owner id in
     * one call; the Boolean result comes straight from the store.
     */
    fun moveGeneratedSubGraphs(
        sourceTreeId: ResourceLocation,
        treeId: ResourceLocation,
        ownerType: BlueprintSubGraphOwnerType,
        oldOwnerId: String,
        newOwnerId: String,
        copyGeneratedBlueprints: Boolean = false,
        replaceTarget: Boolean = false
    ): Boolean = StateTreeGeneratedBlueprintStore.moveGeneratedSubGraphs(
        sourceTreeId = sourceTreeId,
        treeId = treeId,
        ownerType = ownerType,
        oldOwnerId = oldOwnerId,
        newOwnerId = newOwnerId,
        copyGeneratedBlueprints = copyGeneratedBlueprints,
        replaceTarget = replaceTarget
    )

    fun ensureGeneratedTemplate(binding: StateTreeBlueprintBinding, templateJson: String) {
        StateTreeGeneratedBlueprintStore.ensureTemplate(binding, templateJson)
    }

    fun generatedFiles(binding: StateTreeBlueprintBinding) =
        StateTreeGeneratedBlueprintStore.filesForBinding(binding)

    /**
     * Turns a path into a Long stamp; the value used for a missing file is chosen by the store.
     */
    fun generatedFileStamp(file: Path): Long =
        StateTreeGeneratedBlueprintStore.lastModifiedOrMissing(file)

    fun readGeneratedFileJson(file: Path): String? =
        StateTreeGeneratedBlueprintStore.readGeneratedFileJson(file)

    /**
     * Looks up by binding, while the overload below looks up by ref string; both return null when
     * the store finds nothing.
     */
    fun readGenerated(binding: StateTreeBlueprintBinding): String? =
        StateTreeGeneratedBlueprintStore.readFirstBindingJson(binding)

    fun readGenerated(ref: String): String? =
        StateTreeGeneratedBlueprintStore.readGeneratedRef(ref)

    fun readGeneratedDraft(ref: String): String? =
        StateTreeGeneratedBlueprintStore.readGeneratedDraftRef(ref)

    fun writeGeneratedDraft(ref: String, content: String): Boolean =
        StateTreeGeneratedBlueprintStore.writeGeneratedDraftRef(ref, content)

    fun discardGeneratedDraft(ref: String): Boolean =
        StateTreeGeneratedBlueprintStore.discardGeneratedDraftRef(ref)

    fun isGeneratedRefOwnedBy(treeId: ResourceLocation, ref: String): Boolean =
        StateTreeGeneratedBlueprintStore.isGeneratedRefOwnedBy(treeId, ref)

    fun writeGenerated(ref: String, content: String): Boolean =
        StateTreeGeneratedBlueprintStore.writeGeneratedRef(ref, content)

    fun renameGenerated(oldRef: String, newRef: String, content: String): Boolean =
        StateTreeGeneratedBlueprintStore.renameGeneratedRef(oldRef, newRef, content)

    /**
     * Writes run in list order and each one must return true. The first false makes check throw
     * IllegalStateException with the failing ref in its message. Entries after it are never tried,
     * and this method does not undo the writes that already ran. An empty list does nothing.
     */
    fun writeGenerated(writes: List<StateTreeGeneratedBlueprintWrite>) {
        writes.forEach { write ->
            check(writeGenerated(write.ref, write.json)) { "状态树蓝图写入失败：${write.ref}" }
        }
    }

    fun deleteUnreferencedGenerated(treeId: ResourceLocation, referencedRefs: Set<String>): Boolean =
        StateTreeGeneratedBlueprintStore.deleteUnreferenced(treeId, referencedRefs)

    fun deletePackageOrphanGenerated(treeId: ResourceLocation): Boolean =
        StateTreeGeneratedBlueprintStore.deletePackageOrphanGenerated(treeId)

    fun generatedWarnings(binding: StateTreeBlueprintBinding): List<String> =
        StateTreeGeneratedBlueprintStore.warningsForBinding(binding)

    /**
     * The caller supplies sanitizeId, so how elementId is cleaned before it becomes part of the
     * ref depends on the caller and the store, not on this object.
     */
    fun generatedRef(
        treeId: ResourceLocation,
        elementKind: StateTreeEditorElementKind,
        elementId: String,
        sanitizeId: (String) -> String
    ): ResourceLocation = StateTreeGeneratedBlueprintStore.generatedRef(treeId, elementKind, elementId, sanitizeId)

    /**
     * Works the other way from generatedRef for the same tree and element kind; a null result from
     * the store is passed back as is.
     */
    fun generatedElementIdFromRef(
        ref: ResourceLocation,
        treeId: ResourceLocation,
        elementKind: StateTreeEditorElementKind
    ): String? = StateTreeGeneratedBlueprintStore.generatedElementIdFromRef(ref, treeId, elementKind)

    fun generatedSubGraphRef(
        treeId: ResourceLocation,
        ownerType: BlueprintSubGraphOwnerType,
        ownerId: String,
        subGraphId: String
    ): ResourceLocation = StateTreeGeneratedBlueprintStore.generatedSubGraphRef(treeId, ownerType, ownerId, subGraphId)

    /**
     * Works the other way from generatedSubGraphRef and yields a nullable reference for refs the
     * store cannot map back under treeId.
     */
    fun generatedSubGraphReferenceFromRef(
        ref: ResourceLocation,
        treeId: ResourceLocation
    ): BlueprintSubGraphReference? = StateTreeGeneratedBlueprintStore.generatedSubGraphReferenceFromRef(ref, treeId)

    /**
     * Returns the store's flat file name for a ref, the form moveGenerated takes in oldNames and
     * newName.
     */
    fun flatGeneratedName(ref: ResourceLocation): String =
        StateTreeGeneratedBlueprintStore.flatName(ref)
}
