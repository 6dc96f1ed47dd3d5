package cn.velvatec.state_tree.authoring

import cn.velvatec.blueprint.subgraph.core.BlueprintSubGraphOwnerType
import cn.velvatec.blueprint.subgraph.storage.BlueprintSubGraphNameRules
import cn.velvatec.storage.state_tree.StateTreeGeneratedBlueprintWrite
import cn.velvatec.storage.state_tree.StateTreeStorageService
import net.minecraft.resources.ResourceLocation

object StateTreeAuthoringService {

    private fun reconcileSubGraphRefRewrites(
        treeId: ResourceLocation,
        document: StateTreeAuthoringDocument,
        blueprintWrites: List<StateTreeGeneratedBlueprintWrite>,
        refRewrites: Map<String, String>,
    ): Map<String, String> {
        // Blueprints being written in this save take priority over stored copies, so links are
        // read from the new content before it reaches storage.
        val writeJsonByRef = blueprintWriteJsonByRef(blueprintWrites, refRewrites)
        val parentBlueprints = linkedMapOf<String, SubGraphParentBlueprint>()
        // Keyed by the rewritten ref, so a node and a transition that resolve to the same ref keep
        // only the last owner seen.
        document.nodes.forEach { node ->
            node.blueprint?.ref?.trim()?.takeIf(String::isNotBlank)?.let { ref ->
                parentBlueprints[refRewrites[ref] ?: ref] = SubGraphParentBlueprint(
                    ref = refRewrites[ref] ?: ref,
                    ownerType = BlueprintSubGraphOwnerType.STATE,
                    ownerId = node.id,
                )
            }
        }
        document.transitions.forEach { transition ->
            transition.blueprint?.ref?.trim()?.takeIf(String::isNotBlank)?.let { ref ->
                parentBlueprints[refRewrites[ref] ?: ref] = SubGraphParentBlueprint(
                    ref = refRewrites[ref] ?: ref,
                    ownerType = BlueprintSubGraphOwnerType.TRANSITION,
                    ownerId = transition.id,
                )
            }
        }
        // Written blueprints that are themselves sub-graphs or element blueprints also become
        // parents, so nested sub-graph links get re-pointed too; a later entry for the same ref
        // replaces an earlier one.
        blueprintWrites.forEach { write ->
            val ref = refRewrites[write.ref.trim()] ?: write.ref.trim()
            subGraphParentBlueprintFromRef(treeId, ref)?.let { parentBlueprint ->
                parentBlueprints[ref] = parentBlueprint
            }
        }

        val rewrites = linkedMapOf<String, String>()
        // A parent whose JSON is neither being written nor stored is skipped without error.
        parentBlueprints.values.forEach { parentBlueprint ->
            val json = writeJsonByRef[parentBlueprint.ref]
                ?: StateTreeStorageService.readGenerated(parentBlueprint.ref)
                ?: return@forEach
            StateTreeBlueprintEventExtractor.extractSubGraphLinks(json).forEach { subGraph ->
                val oldRef = subGraph.ref.trim().takeIf(String::isNotBlank) ?: return@forEach
                val oldId = ResourceLocation.tryParse(oldRef) ?: return@forEach
                val oldReference = StateTreeStorageService.generatedSubGraphReferenceFromRef(oldId, treeId)
                    ?: return@forEach
                // Only sub-graphs owned by this parent's own state or transition are re-pointed;
                // links to sub-graphs of other owners are left as written.
                if (
                    oldReference.owner.ownerType != parentBlueprint.ownerType ||
                    oldReference.owner.ownerId != parentBlueprint.ownerId
                ) {
                    return@forEach
                }
                val newRef = generatedSubGraphRef(
                    treeId = treeId,
                    ownerType = parentBlueprint.ownerType,
                    ownerId = parentBlueprint.ownerId,
                    subGraphId = subGraph.subGraphId,
                ) ?: return@forEach
                // Refs that already match their target are skipped, so the result holds only real
                // changes and an empty map means nothing moves.
                if (oldRef != newRef) {
                    rewrites[oldRef] = newRef
                }
            }
        }
        return rewrites
    }

    private fun subGraphParentBlueprintFromRef(treeId: ResourceLocation, ref: String): SubGraphParentBlueprint? {
        val id = ResourceLocation.tryParse(ref.trim()) ?: return null
        StateTreeStorageService.generatedSubGraphReferenceFromRef(id, treeId)?.let { reference ->
            return SubGraphParentBlueprint(
                ref = ref,
                ownerType = reference.owner.ownerType,
                ownerId = reference.owner.ownerId,
            )
        }
        // A sub-graph reference is tried first; otherwise the ref is matched as a state blueprint,
        // then as a transition blueprint, and null means it is none of these.
        StateTreeStorageService.generatedElementIdFromRef(id, treeId, StateTreeEditorElementKind.STATE)
            ?.takeIf(String::isNotBlank)
            ?.let { return SubGraphParentBlueprint(ref, BlueprintSubGraphOwnerType.STATE, it) }
        StateTreeStorageService.generatedElementIdFromRef(id, treeId, StateTreeEditorElementKind.TRANSITION)
            ?.takeIf(String::isNotBlank)
            ?.let { return SubGraphParentBlueprint(ref, BlueprintSubGraphOwnerType.TRANSITION, it) }
        return null
    }

    // visitedRefs keeps the recursion from looping on sub-graphs that reference each other.
    private fun referencedSubGraphRefsForOwner(
        treeId: ResourceLocation,
        ownerType: BlueprintSubGraphOwnerType,
        ownerId: String,
        parentRef: String,
        writeJsonByRef: Map<String, String>,
        refRewrites: Map<String, String>,
        visitedRefs: MutableSet<String>,
    ): Set<String> {
        // A rewrite found for the trimmed ref wins; with no rewrite, a blank ref yields an empty
        // set.
        val normalizedParentRef = refRewrites[parentRef.trim()] ?: parentRef.trim().takeIf(String::isNotBlank)
            ?: return emptySet()
        // A ref already in visitedRefs contributes nothing a second time, so each sub-graph
        // blueprint is read and expanded at most once per top-level call, even across sibling
        // branches.
        if (!visitedRefs.add(normalizedParentRef)) {
            return emptySet()
        }
        val json = writeJsonByRef[normalizedParentRef] ?: StateTreeStorageService.readGenerated(normalizedParentRef)
            ?: return emptySet()
        val refs = linkedSetOf<String>()
        // Sub-graph ids named without a full ref are resolved under the current owner, so they
        // inherit this blueprint's state or transition.
        StateTreeBlueprintEventExtractor.extractSubGraphIds(json)
            .asSequence()
            .map { it.trim() }
            .filter(String::isNotBlank)
            .distinct()
            .forEach { subGraphId ->
                val ref = generatedSubGraphRef(treeId, ownerType, ownerId, subGraphId) ?: return@forEach
                refs.add(ref)
                refs.addAll(
                    referencedSubGraphRefsForOwner(
                        treeId = treeId,
                        ownerType = ownerType,
                        ownerId = ownerId,
                        parentRef = ref,
                        writeJsonByRef = writeJsonByRef,
                        refRewrites = refRewrites,
                        visitedRefs = visitedRefs,
                    )
                )
            }
        // Full sub-graph refs may belong to a different owner, so the recursion continues under
        // the owner decoded from the ref.
        StateTreeBlueprintEventExtractor.extractSubGraphRefs(json)
            .asSequence()
            .map { it.trim() }
            .filter(String::isNotBlank)
            .distinct()
            .forEach { rawRef ->
                val id = ResourceLocation.tryParse(rawRef) ?: return@forEach
                val reference = StateTreeStorageService.generatedSubGraphReferenceFromRef(id, treeId) ?: return@forEach
                // Rewrites are keyed by the parsed id's string form, not the raw text, so a ref
                // that differs only in formatting still hits its rewrite.
                val ref = refRewrites[id.toString()] ?: id.toString()
                refs.add(ref)
                val rewrittenId = ResourceLocation.tryParse(ref) ?: return@forEach
                // If the rewritten ref no longer parses as a generated sub-graph, the owner from
                // the original ref is kept, so the recursion still walks it under the old owner.
                val rewrittenReference = StateTreeStorageService.generatedSubGraphReferenceFromRef(rewrittenId, treeId)
                    ?: reference
                refs.addAll(
                    referencedSubGraphRefsForOwner(
                        treeId = treeId,
                        ownerType = rewrittenReference.owner.ownerType,
                        ownerId = rewrittenReference.owner.ownerId,
                        parentRef = ref,
                        writeJsonByRef = writeJsonByRef,
                        refRewrites = refRewrites,
                        visitedRefs = visitedRefs,
                    )
                )
            }
        return refs
    }

    private fun generatedSubGraphRef(
        treeId: ResourceLocation,
        ownerType: BlueprintSubGraphOwnerType,
        ownerId: String,
        subGraphId: String,
    ): String? {
        // Ids that fail the name rules produce no ref instead of a malformed resource path;
        // callers skip them.
        if (!BlueprintSubGraphNameRules.isSafeId(ownerId) || !BlueprintSubGraphNameRules.isSafeId(subGraphId)) {
            return null
        }
        return StateTreeStorageService.generatedSubGraphRef(
            treeId = treeId,
            ownerType = ownerType,
            ownerId = ownerId,
            subGraphId = subGraphId,
        ).toString()
    }

    private fun validateStorageSync(
        treeId: ResourceLocation,
        runtimeValid: Boolean,
        writtenBlueprints: List<StateTreeGeneratedBlueprintWrite>,
    ) {
        // Runs after writing and fails the save with IllegalStateException when any expected file
        // cannot be read back.
        check(StateTreeStorageService.readSidecar(treeId) != null) {
            "\u72b6\u6001\u6811\u4fdd\u5b58\u6821\u9a8c\u5931\u8d25\uff1a\u7f16\u8f91\u6587\u4ef6\u7f3a\u5931\uff1a$treeId"
        }
        // The runtime file is required only when the tree passed runtime validation.
        if (runtimeValid) {
            check(StateTreeStorageService.readScxml(treeId) != null) {
                "\u72b6\u6001\u6811\u4fdd\u5b58\u6821\u9a8c\u5931\u8d25\uff1a\u8fd0\u884c\u6587\u4ef6\u7f3a\u5931\uff1a$treeId"
            }
        }
        writtenBlueprints.forEach { write ->
            check(StateTreeStorageService.readGenerated(write.ref) != null) {
                "\u72b6\u6001\u6811\u4fdd\u5b58\u6821\u9a8c\u5931\u8d25\uff1a\u84dd\u56fe\u5199\u5165\u7f3a\u5931\uff1a${write.ref}"
            }
        }
    }

    /**
     * Migrates every node and transition binding from sourceTreeId to treeId; later bindings
     * overwrite earlier rewrites for the same old ref.
     */
    private fun migrateGeneratedBlueprintBindings(
        sourceTreeId: ResourceLocation,
        treeId: ResourceLocation,
        document: StateTreeAuthoringDocument,
        copyGeneratedBlueprints: Boolean = false,
        replaceGeneratedBlueprints: Boolean = false,
    ): GeneratedBlueprintReconcileResult {
        val refRewrites = linkedMapOf<String, String>()
        val referencedRefs = linkedSetOf<String>()

        document.nodes.forEach { node ->
            val binding = node.blueprint ?: return@forEach
            refRewrites.putAll(
                migrateGeneratedBlueprintBinding(
                    sourceTreeId = sourceTreeId,
                    treeId = treeId,
                    binding = binding,
                    kind = StateTreeEditorElementKind.STATE,
                    elementId = node.id,
                    copyGenerated = copyGeneratedBlueprints,
                    replaceWithDefault = replaceGeneratedBlueprints,
                )
            )
            // The ref as bound in the document is recorded, not its rewritten form, so callers
            // compare it against refRewrites themselves.
            referencedRefs.add(binding.ref)
        }
        document.transitions.forEach { transition ->
            val binding = transition.blueprint ?: return@forEach
            refRewrites.putAll(
                migrateGeneratedBlueprintBinding(
                    sourceTreeId = sourceTreeId,
                    treeId = treeId,
                    binding = binding,
                    kind = StateTreeEditorElementKind.TRANSITION,
                    elementId = transition.id,
                    copyGenerated = copyGeneratedBlueprints,
                    replaceWithDefault = replaceGeneratedBlueprints,
                )
            )
            referencedRefs.add(binding.ref)
        }
        return GeneratedBlueprintReconcileResult(
            refRewrites = refRewrites,
            referencedRefs = referencedRefs,
        )
    }

}
