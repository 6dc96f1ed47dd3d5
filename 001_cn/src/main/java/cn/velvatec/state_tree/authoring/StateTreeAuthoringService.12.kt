package cn.velvatec.state_tree.authoring

import cn.velvatec.state_tree.model.SCXML
import net.minecraft.resources.ResourceLocation

class StateTreeAuthoringService {

    /**
     * Holds the result of turning a tree into SCXML text. The parsed definition defaults to null,
     * so a failed or partial export can still carry its warnings.
     */
    private data class RuntimeExport(
        val valid: Boolean,
        val scxml: String,
        val warnings: List<String>,
        val definition: SCXML? = null,
    )

    /**
     * A failed save still carries an OpenResult. The message key and args default to empty, so a
     * plain message can be given without them.
     */
    data class SaveResult(
        val ok: Boolean,
        val message: String,
        val openResult: OpenResult,
        val messageKey: String = "",
        val messageArgs: List<String> = emptyList(),
    )

    data class StateTreeDefaultResult(
        val packageId: String,
        val packageDisplayName: String,
        val treeId: ResourceLocation,
        val enabled: Boolean,
        val defaultTreeIds: List<ResourceLocation>,
    )

    /**
     * The display names and defaults are optional and empty by default.
     */
    data class StateTreePackageCopyResult(
        val packageId: String,
        val packageDisplayName: String,
        val entryTreeId: ResourceLocation,
        val copiedTreeIds: List<ResourceLocation>,
        val copiedTreeDisplayNames: Map<ResourceLocation, String> = emptyMap(),
        val defaultTreeIds: List<ResourceLocation> = emptyList(),
    )

    data class StateTreePackageCreateResult(
        val packageId: String,
        val packageDisplayName: String,
        val entryTreeId: ResourceLocation,
        val saveResult: SaveResult,
    )
}
