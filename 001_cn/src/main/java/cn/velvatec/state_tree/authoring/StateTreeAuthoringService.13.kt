package cn.velvatec.state_tree.authoring

import cn.velvatec.blueprint.subgraph.core.BlueprintSubGraphOwnerType
import net.minecraft.resources.ResourceLocation

object StateTreeAuthoringService {
    /**
     * Package fields default to empty strings and false.
     */
    data class StateTreeSummary(
        val id: String,
        val displayName: String,
        val packageId: String = "",
        val packageDisplayName: String = "",
        val packageEntryTree: String = "",
        val isDefaultTree: Boolean = false,
        val isDefaultPackage: Boolean = false,
    )

    /**
     * Result of deleting a package, listing every tree id removed with it.
     */
    data class StateTreePackageDeleteResult(
        val packageId: String,
        val packageDisplayName: String,
        val deletedTreeIds: List<ResourceLocation>,
    )

    /**
     * Result of renaming a package: both the previous and new package ids are kept, and the tree
     * id and display name maps default to empty when no trees changed.
     */
    data class StateTreePackageRenameResult(
        val oldPackageId: String,
        val packageId: String,
        val packageDisplayName: String,
        val entryTreeId: ResourceLocation,
        val renamedTreeIds: List<ResourceLocation> = emptyList(),
        val renamedTreeDisplayNames: Map<ResourceLocation, String> = emptyMap(),
    )

    private data class SubGraphParentBlueprint(
        val ref: String,
        val ownerType: BlueprintSubGraphOwnerType,
        val ownerId: String,
    )

}
