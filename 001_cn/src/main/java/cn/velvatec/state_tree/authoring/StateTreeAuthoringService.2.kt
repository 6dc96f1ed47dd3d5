package cn.velvatec.state_tree.authoring

import cn.velvatec.state_tree.pack.StateTreeIdRules
import cn.velvatec.state_tree.pack.StateTreePackageManifest
import cn.velvatec.state_tree.pack.StateTreePackageManifestCodec
import cn.velvatec.storage.state_tree.StateTreeGeneratedBlueprintWrite
import cn.velvatec.storage.state_tree.StateTreeStorageService
import com.google.gson.JsonParser
import net.minecraft.resources.ResourceLocation

object StateTreeAuthoringService {
    private const val DEFAULT_STATE_TREE_NAMESPACE = "dbe_npc"

    // Decodes the document and checks the blueprint changes before anything is written.
    private fun precheckSaveInput(
        sourceTreeId: ResourceLocation,
        treeId: ResourceLocation,
        documentJson: String,
        blueprintWrites: List<StateTreeGeneratedBlueprintWrite>,
        deletedBlueprintRefs: List<String>,
    ) {
        StateTreeAuthoringCodec.decode(documentJson, treeId.toString())
        validateGeneratedBlueprintChanges(sourceTreeId, treeId, blueprintWrites, deletedBlueprintRefs)
    }

    // Every written or deleted blueprint must belong to the source or the target tree,
    // and every written blueprint must be a JSON object.
    private fun validateGeneratedBlueprintChanges(
        sourceTreeId: ResourceLocation,
        treeId: ResourceLocation,
        blueprintWrites: List<StateTreeGeneratedBlueprintWrite>,
        deletedBlueprintRefs: List<String>,
    ) {
        // Both ids are allowed so a save-as can move or delete blueprints generated for the tree
        // it was copied from as well as the new one.
        val allowedTreeIds = setOf(sourceTreeId, treeId)
        blueprintWrites.forEach { write ->
            val ref = write.ref.trim()
            requireOwned(allowedTreeIds, ref)
            val root = runCatching { JsonParser.parseString(write.json) }.getOrNull()
            // A write whose JSON fails to parse yields null here, so a parse error and a
            // non-object root both end in the same require failure instead of an exception from
            // the parser.
            require(root?.isJsonObject == true) { "\u72b6\u6001\u6811\u84dd\u56fe JSON \u65e0\u6548\uff1a$ref" }
        }
        // Blank delete refs are dropped before the ownership check, so an empty entry is ignored
        // rather than rejected.
        deletedBlueprintRefs
            .map(String::trim)
            .filter { it.isNotBlank() }
            .forEach { requireOwned(allowedTreeIds, it) }
    }

    fun create(rawTreeId: String): SaveResult {
        val treeId = StateTreeIdRules.normalizeNewTreeId(rawTreeId, DEFAULT_STATE_TREE_NAMESPACE)
        requireActiveTreeId(treeId)
        // Refused here because the save below passes overwrite = false.
        if (StateTreeStorageService.exists(treeId)) throw StateTreeTargetAlreadyExistsException(treeId)
        val document = StateTreeAuthoringDocument.createDefault(treeId.toString())
        return save(treeId.toString(), StateTreeAuthoringCodec.encode(document), overwrite = false)
    }

    fun createPackage(rawPackageId: String, displayName: String): StateTreePackageCreateResult =
        StateTreeStorageService.withOfficialTransaction {
            val packageId = StateTreePackageManifest.cleanPackageId(rawPackageId)
            requireActivePackageId(packageId)
            // A blank display name falls back to one derived from the package id.
            val cleanDisplayName = displayName.trim().ifBlank { packageDisplayName(packageId) }
            // Each package gets one entry tree at a fixed path, for example package "guard" maps
            // to dbe_npc:state_trees/guard/main.
            val treeId = ResourceLocation.fromNamespaceAndPath(DEFAULT_STATE_TREE_NAMESPACE, "state_trees/$packageId/main")
            // The existence check runs inside the transaction before the manifest is written, so a
            // taken package id fails without leaving a manifest behind.
            if (StateTreeStorageService.exists(treeId)) throw IllegalStateException("\u72b6\u6001\u6811\u5305\u5df2\u5b58\u5728\uff1a$packageId")

            StateTreeStorageService.writePackageManifest(
                treeId,
                StateTreePackageManifestCodec.encode(
                    StateTreePackageManifest.create(packageId, cleanDisplayName).apply {
                        // The entry name must match the last path segment of the tree id built
                        // above.
                        setEntryTree("main")
                    },
                ),
            )
            val document = StateTreeAuthoringDocument.createDefault(treeId.toString())
            val result = save(treeId.toString(), StateTreeAuthoringCodec.encode(document), overwrite = false)
            StateTreePackageCreateResult(
                packageId,
                cleanDisplayName,
                result.openResult.treeId,
                result,
            )
        }

}
