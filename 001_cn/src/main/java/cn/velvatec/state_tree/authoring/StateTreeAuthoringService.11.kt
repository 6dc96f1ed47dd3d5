package cn.velvatec.state_tree.authoring

import net.minecraft.resources.ResourceLocation

class StateTreeAuthoringService {

    /**
     * Pairs a map of blueprint ref rewrites with the set of refs still referenced; the class is
     * private, so only this service builds or reads it.
     */
    private data class GeneratedBlueprintReconcileResult(
        val refRewrites: Map<String, String>,
        val referencedRefs: Set<String>
    )

    data class OpenResult(
        val treeId: ResourceLocation,
        val document: StateTreeAuthoringDocument,
        val documentJson: String,
        val scxmlXml: String,
        val warnings: List<String>
    )

    /**
     * Fields with defaults stay empty unless set, so a result built with only ok, message and the
     * open data carries no blueprint JSON, warnings or event ports, and documentChanged is false.
     */
    data class BlueprintOpenResult(
        val ok: Boolean,
        val message: String,
        val openResult: OpenResult,
        val blueprintRef: String,
        val blueprintName: String,
        val blueprintDisplayName: String,
        val blueprintJson: String = "",
        val documentChanged: Boolean = false,
        val blueprintWarnings: List<String> = emptyList(),
        val eventName: String = "",
        val eventMemberPorts: List<String> = emptyList()
    )

    data class RenameDisplayNameResult(
        val treeId: ResourceLocation,
        val displayName: String,
        val warnings: List<String>,
        val message: String
    )

}
