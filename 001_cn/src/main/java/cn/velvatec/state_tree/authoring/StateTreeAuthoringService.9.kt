package cn.velvatec.state_tree.authoring

import cn.velvatec.blueprint.subgraph.storage.BlueprintSubGraphNameRules
import cn.velvatec.blueprint.subgraph.transform.StateTreeMgmcSubGraphWrapper
import cn.velvatec.state_tree.core.StateTreeManagerRegistry
import cn.velvatec.state_tree.event.StateTreeEventExpression
import cn.velvatec.state_tree.parser.StateTreeParser
import cn.velvatec.storage.state_tree.StateTreeGeneratedBlueprintWrite
import cn.velvatec.storage.state_tree.StateTreeStorageService
import net.minecraft.resources.ResourceLocation

object StateTreeAuthoringService {
    fun createOrOpenSubGraph(
        rawTreeId: String,
        rawOwnerKind: String,
        ownerId: String,
        subGraphId: String,
    ): BlueprintOpenResult {
        val treeId = normalizeTreeId(rawTreeId)
        val open = open(treeId.toString())
        val document = open.document
        // Unknown owner kinds fail here rather than throwing, and the match is case-insensitive
        // through uppercase().
        val ownerKind = runCatching { StateTreeEditorElementKind.valueOf(rawOwnerKind.uppercase()) }.getOrNull()
            ?: return BlueprintOpenResult(false, "子图归属无效。", open, "", "", "")
        val cleanOwnerId = ownerId.trim()
        val cleanSubGraphId = subGraphId.trim()
        // Ids are validated after trimming because they become parts of the generated storage ref.
        if (!BlueprintSubGraphNameRules.isSafeId(cleanOwnerId) || !BlueprintSubGraphNameRules.isSafeId(cleanSubGraphId)) {
            return BlueprintOpenResult(false, "子图 ID 只能使用小写字母、数字、下划线或横线。", open, "", "", "")
        }
        val ownerExists = when (ownerKind) {
            StateTreeEditorElementKind.STATE -> document.node(cleanOwnerId) != null
            StateTreeEditorElementKind.TRANSITION -> document.transition(cleanOwnerId) != null
        }
        if (!ownerExists) return BlueprintOpenResult(false, "子图归属不存在。", open, "", "", "")
        val ref = StateTreeStorageService.generatedSubGraphRef(treeId, subGraphOwnerType(ownerKind), cleanOwnerId, cleanSubGraphId)
        val refText = ref.toString()
        val blueprintName = flatBlueprintName(ref)
        // An unsaved draft takes precedence over the last generated content for the same ref.
        val existing = StateTreeStorageService.readGeneratedDraft(refText) ?: StateTreeStorageService.readGenerated(refText)
            ?: return BlueprintOpenResult(false, "找不到子图内容。", open, refText, blueprintName, cleanSubGraphId)
        return BlueprintOpenResult(
            true,
            "已打开子图：$cleanSubGraphId",
            open,
            refText,
            blueprintName,
            cleanSubGraphId,
            existing,
            false,
            emptyList(),
            "dbe_npc:on_state_tree_subgraph",
            emptyList(),
        )
    }

    /**
     * A missing sidecar means nothing has been saved yet, so every binding counts as unsaved.
     */
    private fun isUnsavedBlueprintBinding(
        treeId: ResourceLocation,
        kind: StateTreeEditorElementKind,
        elementId: String,
        binding: StateTreeBlueprintBinding,
    ): Boolean {
        val sidecar = StateTreeStorageService.readSidecar(treeId) ?: return true
        // A sidecar that cannot be decoded is not treated as unsaved.
        val saved = runCatching { StateTreeAuthoringCodec.decode(sidecar, treeId.toString()) }.getOrNull() ?: return false
        val savedRef = when (kind) {
            StateTreeEditorElementKind.STATE -> saved.node(elementId)?.blueprint?.ref
            StateTreeEditorElementKind.TRANSITION -> saved.transition(elementId)?.blueprint?.ref
        }.orEmpty().trim()
        // Comparison is on trimmed refs, so whitespace differences alone never mark a binding as
        // unsaved.
        return savedRef != binding.ref.trim()
    }

    private fun blueprintEventName(
        document: StateTreeAuthoringDocument,
        kind: StateTreeEditorElementKind,
        elementId: String,
    ): String = when (kind) {
        StateTreeEditorElementKind.STATE -> incomingStateBlueprintEventName(document, elementId)
        StateTreeEditorElementKind.TRANSITION -> eventNameForTrigger(document.transition(elementId)?.trigger ?: return "")
    }

    /**
     * Yields an event name only when every EVENT transition targeting the state agrees on exactly
     * one distinct non-blank name; zero or several distinct names give an empty string, so a state
     * entered by "a" and "b" gets no event name.
     */
    internal fun incomingStateBlueprintEventName(document: StateTreeAuthoringDocument, stateId: String): String =
        document.transitions.asSequence()
            .filter { it.target == stateId }
            .filter { it.trigger.kind == StateTreeTransitionTriggerKind.EVENT }
            .flatMap { canonicalEventNames(it.trigger.event).asSequence() }
            .filter(String::isNotBlank)
            .distinct()
            .toList()
            .singleOrNull()
            .orEmpty()

    private fun canonicalEventNames(rawEvent: String?): List<String> =
        StateTreeEventExpression.eventList(rawEvent).split(Regex("\\s+")).filter(String::isNotBlank)
    /**
     * IMMEDIATE transitions have no triggering event, so they map to an empty name.
     */
    private fun eventNameForTrigger(trigger: StateTreeTransitionTrigger): String = when (trigger.kind) {
        StateTreeTransitionTriggerKind.EVENT -> StateTreeEventExpression.eventList(trigger.event)
        StateTreeTransitionTriggerKind.TICK -> "entity.tick"
        StateTreeTransitionTriggerKind.IMMEDIATE -> ""
    }

    /**
     * Writes are first re-keyed through refRewrites, then dropped unless still referenced, then
     * deduplicated by ref with the last write for a ref winning; the JSON body is rewritten with
     * the same map so nested subgraph refs stay consistent with the renamed outer ref.
     */
    private fun normalizeGeneratedBlueprintWrites(
        writes: List<StateTreeGeneratedBlueprintWrite>,
        refRewrites: Map<String, String>,
        referencedRefs: Set<String>,
    ): List<StateTreeGeneratedBlueprintWrite> = writes
        .map { write ->
            val oldRef = write.ref.trim()
            val ref = refRewrites[oldRef] ?: oldRef
            StateTreeGeneratedBlueprintWrite(ref, StateTreeMgmcSubGraphWrapper.rewriteSubGraphRefs(write.json, refRewrites))
        }
        .filter { it.ref in referencedRefs }
        .associateBy { it.ref }
        .values
        .toList()

    /**
     * Refs are trimmed and blank ones skipped before the referenced check, so a ref that is still
     * in use after renaming is never deleted even if it was listed for deletion.
     */
    private fun applyGeneratedBlueprintDeletes(
        refs: List<String>,
        referencedRefs: Set<String>,
    ) {
        refs.asSequence()
            .map(String::trim)
            .filter(String::isNotBlank)
            .distinct()
            .filter { it !in referencedRefs }
            .forEach(StateTreeStorageService::deleteGenerated)
    }

    /**
     * Migration runs in place with the same tree id as source and target; the result reports
     * whether the ref or blueprint name changed so the caller can persist the document.
     */
    private fun normalizeBlueprintBinding(
        document: StateTreeAuthoringDocument,
        treeId: ResourceLocation,
        binding: StateTreeBlueprintBinding,
        elementKind: StateTreeEditorElementKind,
        elementId: String,
    ): Boolean {
        val oldRef = binding.ref
        val oldName = binding.blueprintName
        migrateGeneratedBlueprintBinding(treeId, treeId, binding, elementKind, elementId, false)
        return binding.ref != oldRef || binding.blueprintName != oldName
    }

    private fun bindState(
        document: StateTreeAuthoringDocument,
        treeId: ResourceLocation,
        stateId: String,
    ): BlueprintBindingResult {
        // Unlike transitions, states must pass the blueprint support rule before a binding is
        // created or reused.
        val node = checkNotNull(document.node(stateId)) { "state '$stateId' not found" }
        check(StateTreeElementRules.nodeSupportsBlueprint(node)) {
            StateTreeElementRules.unsupportedBlueprintMessage(document, StateTreeEditorElementKind.STATE, stateId)
        }
        // An existing binding is kept and only normalized; the second result flag is false because
        // nothing new was created.
        node.blueprint?.let {
            return BlueprintBindingResult(it, false, normalizeBlueprintBinding(document, treeId, it, StateTreeEditorElementKind.STATE, stateId))
        }
        val ref = generatedBlueprintRef(treeId, StateTreeEditorElementKind.STATE, stateId)
        val binding = StateTreeBlueprintBinding(
            ref = ref.toString(),
            scriptEventName = "dbe_npc:on_state_tree_script",
            phases = mutableListOf(StateTreeBlueprintPhase.ON_ENTRY),
            blueprintName = flatBlueprintName(ref),
            bindingName = stateBlueprintDisplayName(node),
        )
        node.blueprint = binding
        return BlueprintBindingResult(binding, true)
    }

    private fun bindTransition(
        document: StateTreeAuthoringDocument,
        treeId: ResourceLocation,
        transitionId: String,
    ): BlueprintBindingResult {
        val transition = checkNotNull(document.transition(transitionId)) { "transition '$transitionId' not found" }
        transition.blueprint?.let {
            return BlueprintBindingResult(it, false, normalizeBlueprintBinding(document, treeId, it, StateTreeEditorElementKind.TRANSITION, transitionId))
        }
        val ref = generatedBlueprintRef(treeId, StateTreeEditorElementKind.TRANSITION, transitionId)
        val binding = StateTreeBlueprintBinding(
            ref = ref.toString(),
            scriptEventName = "dbe_npc:on_state_tree_condition",
            phases = mutableListOf(StateTreeBlueprintPhase.CONDITION, StateTreeBlueprintPhase.TRANSITION_ACTION),
            blueprintName = flatBlueprintName(ref),
            bindingName = "蓝图",
        )
        transition.blueprint = binding
        return BlueprintBindingResult(binding, true)
    }

    private fun stateBlueprintDisplayName(node: StateTreeEditorNode): String =
        node.title.trim().ifBlank { "默认" }

    /**
     * Any failure in export or parsing is turned into a failed RuntimeExport carrying the
     * exception message, or its class name when the message is null, instead of propagating.
     */
    private fun exportRuntimeOrWarning(treeId: ResourceLocation, document: StateTreeAuthoringDocument): RuntimeExport = runCatching {
        val scxml = StateTreeScxmlAuthoringMapper.exportScxml(document)
        val definition = StateTreeParser.parseFromString(scxml, treeId, false)
        RuntimeExport(true, scxml, definition.warnings.map { it.message }, definition)
    }.getOrElse { RuntimeExport(false, "", listOf(it.message ?: it::class.java.simpleName)) }

    /**
     * Every registered manager is told to reload this tree id, so running instances pick up the
     * new definition.
     */
    private fun reloadRunningInstances(treeId: ResourceLocation) {
        StateTreeManagerRegistry.forEach { _, manager ->
            manager.reload(treeId)
        }
    }

    /**
     * The element id is looked up first under the source tree and then under the target tree;
     * distinct() avoids a repeated lookup when both ids are equal, and an unparsable ref yields
     * null.
     */
    private fun generatedElementIdFromBinding(
        sourceTreeId: ResourceLocation,
        treeId: ResourceLocation,
        binding: StateTreeBlueprintBinding,
        elementKind: StateTreeEditorElementKind,
    ): String? {
        val parsed = ResourceLocation.tryParse(binding.ref) ?: return null
        return listOf(sourceTreeId, treeId)
            .distinct()
            .firstNotNullOfOrNull { candidateTreeId ->
                generatedElementIdFromRef(parsed, candidateTreeId, elementKind)
            }
    }
}
