package cn.velvatec.state_tree.authoring

import cn.velvatec.blueprint.subgraph.core.BlueprintSubGraphOwnerType
import cn.velvatec.blueprint.subgraph.transform.StateTreeMgmcSubGraphWrapper
import cn.velvatec.storage.state_tree.StateTreeGeneratedBlueprintWrite
import cn.velvatec.storage.state_tree.StateTreeStorageService
import net.minecraft.resources.ResourceLocation

object StateTreeAuthoringService {

    /**
     * Only refs that are non-blank after trimming count; rewrites are not applied here, so the
     * result holds raw refs.
     */
    private fun generatedBlueprintRefs(document: StateTreeAuthoringDocument): Set<String> {
        return (document.nodes.mapNotNull { node ->
            node.blueprint?.ref?.trim()?.takeIf { it.isNotBlank() }
        } + document.transitions.mapNotNull { transition ->
            transition.blueprint?.ref?.trim()?.takeIf { it.isNotBlank() }
        }).toSet()
    }

    private fun collectReferencedGeneratedRefs(
        treeId: ResourceLocation,
        document: StateTreeAuthoringDocument,
        directRefs: Set<String>,
        blueprintWrites: List<StateTreeGeneratedBlueprintWrite> = emptyList(),
        refRewrites: Map<String, String> = emptyMap()
    ): Set<String> {
        // Insertion-ordered: direct refs come first, then each owner's blueprint followed by its
        // sub-graph refs, with duplicates dropped.
        val refs = linkedSetOf<String>()
        refs.addAll(directRefs)
        val writeJsonByRef = blueprintWriteJsonByRef(blueprintWrites, refRewrites)
        document.nodes.forEach { node ->
            node.blueprint?.ref?.trim()?.takeIf { it.isNotBlank() }?.let { ref ->
                refs.add(refRewrites[ref] ?: ref)
                refs.addAll(
                    referencedSubGraphRefsForOwner(
                        treeId,
                        BlueprintSubGraphOwnerType.STATE,
                        node.id,
                        ref,
                        writeJsonByRef,
                        refRewrites,
                        linkedSetOf()
                    )
                )
            }
        }
        document.transitions.forEach { transition ->
            transition.blueprint?.ref?.trim()?.takeIf { it.isNotBlank() }?.let { ref ->
                refs.add(refRewrites[ref] ?: ref)
                refs.addAll(
                    referencedSubGraphRefsForOwner(
                        treeId,
                        BlueprintSubGraphOwnerType.TRANSITION,
                        transition.id,
                        ref,
                        writeJsonByRef,
                        refRewrites,
                        linkedSetOf()
                    )
                )
            }
        }
        return refs
    }

    private fun generatedBlueprintTemplateWritesForSave(
        treeId: ResourceLocation,
        document: StateTreeAuthoringDocument,
        blueprintWrites: List<StateTreeGeneratedBlueprintWrite>,
        refRewrites: Map<String, String>
    ): List<StateTreeGeneratedBlueprintWrite> {
        // These keys include the rewritten refs as well as the raw ones, so a binding that already
        // points at a rewritten ref still counts as supplied.
        val incomingRefs = blueprintWriteJsonByRef(blueprintWrites, refRewrites).keys
        val writes = linkedMapOf<String, StateTreeGeneratedBlueprintWrite>()
        document.nodes
            .filter { StateTreeElementRules.nodeSupportsBlueprint(it) }
            .forEach { node ->
                addGeneratedBlueprintTemplateWrite(
                    writes,
                    incomingRefs,
                    bindState(document, treeId, node.id).binding,
                    StateTreeEditorElementKind.STATE,
                    node.id,
                    document.initialStateId == node.id
                )
            }
        document.transitions.forEach { transition ->
            addGeneratedBlueprintTemplateWrite(
                writes,
                incomingRefs,
                bindTransition(document, treeId, transition.id).binding,
                StateTreeEditorElementKind.TRANSITION,
                transition.id
            )
        }
        return writes.values.toList()
    }

    private fun addGeneratedBlueprintTemplateWrite(
        writes: MutableMap<String, StateTreeGeneratedBlueprintWrite>,
        incomingRefs: Set<String>,
        binding: StateTreeBlueprintBinding,
        elementKind: StateTreeEditorElementKind,
        elementId: String,
        emptyStateTemplate: Boolean = false
    ) {
        val ref = binding.ref.trim()
        // A template is produced only for a ref that has no JSON staged in this save and no stored
        // copy, so an existing blueprint is never overwritten by a fresh template.
        if (ref.isBlank() || ref in incomingRefs || StateTreeStorageService.readGenerated(ref) != null) {
            return
        }
        // Keyed by ref, so two elements bound to the same ref produce a single template write,
        // taken from the last element visited.
        writes[ref] = StateTreeGeneratedBlueprintWrite(
            ref = ref,
            json = StateTreeBlueprintTemplateFactory.create(binding, elementKind, elementId, emptyStateTemplate)
        )
    }

    private fun blueprintWriteJsonByRef(
        writes: List<StateTreeGeneratedBlueprintWrite>,
        refRewrites: Map<String, String>
    ): Map<String, String> {
        if (writes.isEmpty()) {
            return emptyMap()
        }
        val map = mutableMapOf<String, String>()
        writes.forEach { write ->
            val ref = write.ref.trim().takeIf { it.isNotBlank() } ?: return@forEach
            map[ref] = write.json
            // The same JSON is also filed under the rewritten ref, so lookups succeed whether a
            // caller holds the original or the rewritten ref.
            refRewrites[ref]?.trim()?.takeIf { it.isNotBlank() }?.let { map[it] = write.json }
        }
        return map
    }

    // Refreshes the owner metadata of every sub-graph blueprint linked from a parent blueprint.
    private fun synchronizedSubGraphMetadataWrites(
        treeId: ResourceLocation,
        document: StateTreeAuthoringDocument,
        blueprintWrites: List<StateTreeGeneratedBlueprintWrite>,
        refRewrites: Map<String, String>
    ): List<StateTreeGeneratedBlueprintWrite> {
        val writesByRef = blueprintWriteJsonByRef(blueprintWrites, refRewrites)
        val metadataWrites = linkedMapOf<String, StateTreeGeneratedBlueprintWrite>()
        parentBlueprintsForDocument(document, refRewrites).forEach { parent ->
            val parentJson = writesByRef[parent.ref] ?: StateTreeStorageService.readGenerated(parent.ref) ?: return@forEach
            StateTreeBlueprintEventExtractor.extractSubGraphLinks(parentJson).forEach { link ->
                val subGraphId = link.subGraphId.trim()
                // Links whose owner and sub-graph id yield no generated ref are skipped, so no
                // metadata write is made for them.
                val expectedRef = generatedSubGraphRef(treeId, parent.ownerType, parent.ownerId, subGraphId) ?: return@forEach
                val rawLinkRef = link.ref.trim()
                // When the link ref has no rewrite this yields an empty string, which the blank
                // filter below removes.
                val rewrittenRef = refRewrites[rawLinkRef].orEmpty()
                val writeRefs = listOf(expectedRef, rewrittenRef)
                    .filter { it.isNotBlank() }
                    .distinct()
                val diskRefs = listOf(expectedRef, rewrittenRef)
                    .filter { it.isNotBlank() }
                    .distinct()
                // Staged JSON from this save wins over the stored copy, so metadata is rebuilt
                // from the version about to be written rather than the one on disk.
                val sourceJson = writeRefs.firstNotNullOfOrNull { writesByRef[it] }
                    ?: diskRefs.firstNotNullOfOrNull { StateTreeStorageService.readGenerated(it) }
                    ?: return@forEach
                // A blank display name falls back to the sub-graph id, so the graph name is never
                // blank.
                val graphName = link.displayName.takeIf { it.isNotBlank() } ?: subGraphId
                val ownerKind = if (parent.ownerType == BlueprintSubGraphOwnerType.TRANSITION) {
                    StateTreeEditorElementKind.TRANSITION
                } else {
                    StateTreeEditorElementKind.STATE
                }
                val updatedJson = cn.velvatec.blueprint.subgraph.transform.StateTreeMgmcSubGraphWrapper.updateSubGraphMetadata(
                    sourceJson,
                    expectedRef,
                    ownerKindName(parent.ownerType),
                    parent.ownerId,
                    subGraphId,
                    graphName
                )
                // Keyed by the expected ref, so the write always targets the canonical location
                // even when the source JSON was found under the rewritten ref; a repeated link
                // keeps only the last write.
                metadataWrites[expectedRef] = StateTreeGeneratedBlueprintWrite(expectedRef, updatedJson)
            }
        }
        return metadataWrites.values.toList()
    }

    private fun canonicalSubGraphParentWrites(
        treeId: ResourceLocation,
        document: StateTreeAuthoringDocument,
        blueprintWrites: List<StateTreeGeneratedBlueprintWrite>,
        refRewrites: Map<String, String>
    ): List<StateTreeGeneratedBlueprintWrite> {
        val writesByRef = blueprintWriteJsonByRef(blueprintWrites, refRewrites)
        val normalizedWrites = linkedMapOf<String, StateTreeGeneratedBlueprintWrite>()
        parentBlueprintsForDocument(document, refRewrites).forEach { parent ->
            val parentJson = writesByRef[parent.ref] ?: StateTreeStorageService.readGenerated(parent.ref) ?: return@forEach
            val result = StateTreeMgmcSubGraphWrapper.normalizeSubGraphBindings(
                parentJson,
                treeId.toString(),
                ownerKindName(parent.ownerType),
                parent.ownerId
            )
            // Only parents whose bindings actually changed are rewritten, which keeps unchanged
            // blueprints out of the save.
            if (result.changed) {
                normalizedWrites[parent.ref] = StateTreeGeneratedBlueprintWrite(parent.ref, result.parentJson)
            }
        }
        return normalizedWrites.values.toList()
    }

    /**
     * Parents are listed with states first, then transitions, with rewritten refs; an element
     * whose ref is blank contributes no parent.
     */
    private fun parentBlueprintsForDocument(
        document: StateTreeAuthoringDocument,
        refRewrites: Map<String, String>
    ): List<SubGraphParentBlueprint> {
        val parents = mutableListOf<SubGraphParentBlueprint>()
        document.nodes.forEach { node ->
            val rawRef = node.blueprint?.ref?.trim()?.takeIf { it.isNotBlank() } ?: return@forEach
            parents += SubGraphParentBlueprint(
                ref = refRewrites[rawRef] ?: rawRef,
                ownerType = BlueprintSubGraphOwnerType.STATE,
                ownerId = node.id
            )
        }
        document.transitions.forEach { transition ->
            val rawRef = transition.blueprint?.ref?.trim()?.takeIf { it.isNotBlank() } ?: return@forEach
            parents += SubGraphParentBlueprint(
                ref = refRewrites[rawRef] ?: rawRef,
                ownerType = BlueprintSubGraphOwnerType.TRANSITION,
                ownerId = transition.id
            )
        }
        return parents
    }

    /**
     * STATE and TRANSITION map to fixed names, and any other owner type uses its id in upper case.
     */
    private fun ownerKindName(ownerType: BlueprintSubGraphOwnerType): String {
        return when (ownerType) {
            BlueprintSubGraphOwnerType.STATE -> "STATE"
            BlueprintSubGraphOwnerType.TRANSITION -> "TRANSITION"
            else -> ownerType.id.uppercase()
        }
    }

}
