/*
 * Converts a state tree authoring document to SCXML text and back. Export first validates the
 * graph and picks a runtime initial state. It then writes metadata, the datamodel and nested state
 * elements recursively. Along the way it rewrites transitions that pass through editor-only
 * conduit nodes, and adds goto transitions inferred from blueprint JSON read through
 * StateTreeStorageService. Import parses the XML into a DOM and fills a fresh document in separate
 * passes: metadata and datamodel, all states depth-first, per-state variables (which need the
 * nodes to exist), then transitions. Invalid graphs and malformed XML both end in
 * IllegalArgumentException.
 */
package cn.velvatec.state_tree.authoring

import cn.velvatec.blueprint.mgmc.state_tree.runtime.BlueprintStateTreeScopeBridge
import cn.velvatec.blueprint.subgraph.core.BlueprintSubGraphOwnerType
import cn.velvatec.blueprint.subgraph.storage.BlueprintSubGraphNameRules
import cn.velvatec.state_tree.evaluator.StateTreeScriptDispatch
import cn.velvatec.state_tree.event.StateTreeEventAliases
import cn.velvatec.state_tree.event.StateTreeEventExpression
import cn.velvatec.storage.state_tree.StateTreeStorageService
import java.io.StringReader
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import net.minecraft.resources.ResourceLocation
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource

/**
 * Keeps no state between calls; every method works only on the document or XML passed in, plus
 * reads of generated blueprint JSON during export.
 */
object StateTreeScxmlAuthoringMapper {
    private const val SCXML_NS = "http://www.w3.org/2005/07/scxml"
    /**
     * Namespace for the editor's own attributes and script elements; import also accepts a literal
     * "spark:" prefix when the namespace is not bound.
     */
    private const val SPARK_NS = "urn:spark-core:scxml"

    /**
     * Validation runs before any output is built, so an invalid graph throws rather than producing
     * partial XML. Only parentless, non-conduit nodes start the recursion at depth 1; appendState
     * nests everything else. A node whose parentId names a missing node, or a conduit, is never
     * reached, so it is not written.
     */
    fun exportScxml(document: StateTreeAuthoringDocument): String {
        validateForExport(document)
        // When the stored initial state is a conduit, this resolves to the first runtime state
        // reachable behind it.
        val initialStateId = runtimeInitialState(document)
        return buildString {
            appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
            append("<scxml xmlns=\"$SCXML_NS\" xmlns:spark=\"$SPARK_NS\" version=\"1.0\" datamodel=\"ecmascript\"")
            append(" initial=\"${attr(initialStateId)}\"")
            appendLine('>')
            appendMetadata(document)
            appendVariables(document)
            document.nodes.filter { it.parentId.isNullOrBlank() && !it.isEditorConduit() }
                .forEach { appendState(document, it, 1) }
            appendLine("</scxml>")
        }
    }

    /**
     * Builds a new document for treeId from SCXML; treeId only seeds the default document and the
     * display name.
     */
    fun importScxml(treeId: String, xml: String): StateTreeAuthoringDocument {
        val document = parseXml(xml)
        val root = document.documentElement
        val imported = StateTreeAuthoringDocument.createDefault(treeId)
        // Nodes and transitions from the default document are cleared; variables and enabledEvents
        // are not, and the passes below append to them with +=.
        imported.nodes.clear()
        imported.transitions.clear()
        // The display name is the last path segment after the namespace, e.g. "mod:trees/guard"
        // gives "guard"; without ':' the whole id is used before the '/' split.
        imported.displayName = treeId.substringAfter(':').substringAfterLast('/')
        imported.description = ""
        imported.version = "1.0.0"
        // An absent initial attribute yields an empty string here; the fallback after all states
        // are imported handles that.
        imported.initialStateId = attr(root, "initial")
        importMetadata(root, imported)
        importDatamodel(root, imported)
        // Layout index threaded through the pre-order recursion so each imported node gets its own
        // grid slot.
        var autoIndex = 0
        directChildElements(root).filter { isStateElement(it) }.forEach { element ->
            autoIndex = importStateElement(element, imported, null, autoIndex)
        }
        // Must run after the state pass, because state variables are attached only to nodes
        // already present in the document.
        importStateVariables(root, imported)
        // Transitions are collected in a second walk over the same tree, after every node has been
        // created.
        directChildElements(root).filter { isStateElement(it) }.forEach { element ->
            importTransitionsFromStateElement(element, imported)
        }
        // With no initial attribute, the first imported non-final node becomes initial; if all
        // nodes are final, this leaves an empty id.
        if (imported.initialStateId.isBlank()) {
            imported.initialStateId = imported.nodes.firstOrNull { it.kind != StateTreeNodeKind.FINAL }?.id.orEmpty()
        }
        // An SCXML without any usable state elements still yields a one-node document with "idle"
        // as its initial state.
        if (imported.nodes.isEmpty()) {
            imported.nodes += StateTreeEditorNode("idle", "默认", x = 160.0, y = 120.0)
            imported.initialStateId = "idle"
        }
        return imported
    }

    /**
     * Namespace awareness is required for getAttributeNS and localName used throughout import.
     */
    private fun parseXml(xml: String): Document {
        val factory = DocumentBuilderFactory.newInstance()
        factory.isNamespaceAware = true
        // Each feature is set inside runCatching, so a parser implementation that rejects one of
        // them still goes on to parse.
        runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
        runCatching { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
        runCatching { factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "") }
        runCatching { factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "") }
        // Any parse failure is rethrown as IllegalArgumentException with the original exception as
        // its cause.
        return try {
            factory.newDocumentBuilder().parse(InputSource(StringReader(xml)))
        } catch (exception: Exception) {
            throw IllegalArgumentException("Invalid SCXML import XML", exception)
        }
    }

    /**
     * Reads only the first metadata child of the root, matched by local name in any namespace.
     * Each field is trimmed text; an absent element keeps the current value, while an empty one
     * sets an empty string.
     */
    private fun importMetadata(root: Element, document: StateTreeAuthoringDocument) {
        val metadata = directChildElements(root).firstOrNull { it.local() == "metadata" } ?: return
        childText(metadata, "name")?.let { document.displayName = it }
        childText(metadata, "description")?.let { document.description = it }
        childText(metadata, "version")?.let { document.version = it }
        // For example "a, ,b" splits and trims to ["a", "b"]. These are canonicalized through
        // StateTreeEventAliases and appended to the existing enabled events.
        childText(metadata, "enabledEvents")?.let { rawEvents ->
            val events = rawEvents
                .split(',')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
            document.enabledEvents += StateTreeEventAliases.canonicalNames(events)
        }
    }

    /**
     * Restores per-state local variables from metadata/stateVariables. Entries with a blank or
     * unknown state id are skipped. A matching node's variables are replaced, so a later entry for
     * the same id overrides an earlier one. Data elements without an id are dropped, and a missing
     * expr becomes an empty string.
     */
    private fun importStateVariables(root: Element, document: StateTreeAuthoringDocument) {
        val metadata = directChildElements(root).firstOrNull { it.local() == "metadata" } ?: return
        val stateVariables = directChildElements(metadata).firstOrNull { it.local() == "stateVariables" } ?: return
        directChildElements(stateVariables)
            .filter { it.local() == "state" }
            .forEach { stateElement ->
                val stateId = attr(stateElement, "id").takeIf { it.isNotBlank() } ?: return@forEach
                val node = document.node(stateId) ?: return@forEach
                node.localVariables.clear()
                node.localVariables += directChildElements(stateElement)
                    .filter { it.local() == "data" }
                    .mapNotNull { dataElement ->
                        val id = attr(dataElement, "id").takeIf { it.isNotBlank() }
                            ?: return@mapNotNull null
                        StateTreeEditorVariable(
                            name = id,
                            expr = attr(dataElement, "expr")
                        )
                    }
            }
    }

    /**
     * Only the first datamodel element is read; its data entries are appended to the document
     * variables, and entries without an id are dropped.
     */
    private fun importDatamodel(root: Element, document: StateTreeAuthoringDocument) {
        val datamodel = directChildElements(root).firstOrNull { it.local() == "datamodel" } ?: return
        document.variables += directChildElements(datamodel)
            .filter { it.local() == "data" }
            .mapNotNull { element ->
                val id = attr(element, "id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                StateTreeEditorVariable(
                    name = id,
                    expr = attr(element, "expr")
                )
            }
    }

    /**
     * Adds one node and then its descendants in pre-order, returning the next free layout index.
     * An element without an id is skipped together with its whole subtree, and the index is left
     * unchanged.
     */
    private fun importStateElement(
        element: Element,
        document: StateTreeAuthoringDocument,
        parentId: String?,
        autoIndex: Int
    ): Int {
        val id = attr(element, "id").takeIf { it.isNotBlank() } ?: return autoIndex
        // A missing or blank title falls back to the fixed default title.
        val title = element.sparkAttr("title").takeIf { it.isNotBlank() } ?: "默认"
        val kind = importedStateKind(element)
        // Kept as initialChildId for every kind, but export writes it back only for COMPOSITE
        // nodes.
        val initial = attr(element, "initial").takeIf { it.isNotBlank() }
        // Nodes are laid out four per row, 190 apart horizontally and 110 vertically; e.g. index 5
        // gives x = 160 + 1*190 = 350 and y = 120 + 1*110 = 230.
        val x = 160.0 + (autoIndex % 4) * 190.0
        val y = 120.0 + (autoIndex / 4) * 110.0
        val node = StateTreeEditorNode(
            id = id,
            title = title,
            kind = kind,
            parentId = parentId,
            initialChildId = initial,
            x = x,
            y = y
        )
        node.blueprint = importStateBlueprint(element)
        document.nodes += node
        var nextIndex = autoIndex + 1
        directChildElements(element)
            .filter { isStateElement(it) }
            .forEach { child ->
                nextIndex = importStateElement(child, document, id, nextIndex)
            }
        return nextIndex
    }

    /**
     * Final and parallel follow the tag. A state element counts as composite when it is explicitly
     * marked composite, has child state elements, or carries an initial attribute. Otherwise it is
     * a plain STATE.
     */
    private fun importedStateKind(element: Element): StateTreeNodeKind {
        return when {
            element.local() == "final" -> StateTreeNodeKind.FINAL
            element.local() == "parallel" -> StateTreeNodeKind.PARALLEL
            else -> {
                val hasChildStates = directChildElements(element).any { isStateElement(it) }
                val explicitKind = element.sparkAttr("kind")
                if (
                    explicitKind.equals("composite", ignoreCase = true) ||
                    hasChildStates ||
                    attr(element, "initial").isNotBlank()
                ) {
                    StateTreeNodeKind.COMPOSITE
                } else {
                    StateTreeNodeKind.STATE
                }
            }
        }
    }

    /**
     * Folds the first script of each onentry/onexit element, and the script of each internal event
     * action transition, into one binding for the state. The first script with a non-blank ref
     * fixes engine, ref, event and title; later scripts only add their phase.
     */
    private fun importStateBlueprint(element: Element): StateTreeBlueprintBinding? {
        var blueprint: StateTreeBlueprintBinding? = null
        directChildElements(element).forEach { child ->
            val phase = when (child.local()) {
                "onentry" -> StateTreeBlueprintPhase.ON_ENTRY
                "onexit" -> StateTreeBlueprintPhase.ON_EXIT
                else -> null
            } ?: return@forEach
            val script = directChildElements(child).firstOrNull { it.isSparkScript() } ?: return@forEach
            blueprint = mergeScriptBinding(blueprint, script, phase)
        }
        directChildElements(element)
            .filter { it.isInternalEventActionTransition() }
            .mapNotNull { transition -> directChildElements(transition).firstOrNull { it.isSparkScript() } }
            .forEach { script ->
                blueprint = mergeScriptBinding(blueprint, script, StateTreeBlueprintPhase.INTERNAL_EVENT_ACTION)
            }
        return blueprint
    }

    /**
     * A script with a blank ref leaves the binding as it was. A new binding takes its engine,
     * event and title from the script, with fixed defaults for blank values. A phase is added at
     * most once.
     */
    private fun mergeScriptBinding(
        existing: StateTreeBlueprintBinding?,
        script: Element,
        phase: StateTreeBlueprintPhase
    ): StateTreeBlueprintBinding? {
        val ref = attr(script, "ref").takeIf { it.isNotBlank() } ?: return existing
        val binding = existing ?: StateTreeBlueprintBinding(
            engine = attr(script, "engine").ifBlank { "mgmc_blueprint" },
            ref = ref,
            event = attr(script, "event").ifBlank { "dbe_npc:on_state_tree_script" },
            phases = mutableListOf(),
            displayName = attr(script, "title").ifBlank { "蓝图" }
        )
        if (phase !in binding.phases) {
            binding.phases += phase
        }
        return binding
    }

    /**
     * Transitions are read only from elements with an id, but child state elements are walked
     * either way.
     */
    private fun importTransitionsFromStateElement(element: Element, document: StateTreeAuthoringDocument) {
        val sourceId = attr(element, "id").takeIf { it.isNotBlank() }
        if (sourceId != null) {
            // Internal event action transitions are excluded here because importStateBlueprint
            // already turned them into a state phase.
            directChildElements(element)
                .filter { it.local() == "transition" }
                .filterNot { it.isInternalEventActionTransition() }
                .forEach { transitionElement ->
                    val targetId = attr(transitionElement, "target")
                        .ifBlank { attr(transitionElement, "next") }
                        .takeIf { it.isNotBlank() } ?: return@forEach
                    val transitionId = document.nextTransitionId(sourceId, targetId)
                    document.transitions += StateTreeEditorTransition(
                        id = transitionId,
                        sourceId = sourceId,
                        targetId = targetId,
                        trigger = triggerFromEvent(attr(transitionElement, "event")),
                        blueprint = importTransitionBlueprint(transitionElement)
                    )
                }
        }
        directChildElements(element)
            .filter { isStateElement(it) }
            .forEach { child -> importTransitionsFromStateElement(child, document) }
    }

    /**
     * Builds a binding from the cond attribute, parsed through
     * StateTreeScriptDispatch.parseInline, and from the first child script. It returns null when
     * neither yields a ref. The condition's ref wins as the main ref. The action's ref is kept as
     * actionRef only when it differs: cond ref "a" with script ref "b" gives ref "a" and actionRef
     * "b"; both "a" gives an empty actionRef.
     */
    private fun importTransitionBlueprint(element: Element): StateTreeBlueprintBinding? {
        val conditionRef = StateTreeScriptDispatch.parseInline(attr(element, "cond"))
        val action = directChildElements(element).firstOrNull { it.isSparkScript() }
        if (conditionRef == null && action == null) return null
        val ref = conditionRef?.ref ?: action?.let { attr(it, "ref").takeIf { ref -> ref.isNotBlank() } } ?: return null
        val phases = mutableListOf<StateTreeBlueprintPhase>()
        if (conditionRef != null) phases += StateTreeBlueprintPhase.CONDITION
        if (action != null) phases += StateTreeBlueprintPhase.TRANSITION_ACTION
        return StateTreeBlueprintBinding(
            engine = conditionRef?.engine ?: action?.let { attr(it, "engine") }.orEmpty().ifBlank { "mgmc_blueprint" },
            ref = ref,
            event = action?.let { attr(it, "event") }.orEmpty().ifBlank { conditionRef?.event ?: "dbe_npc:on_state_tree_script" },
            phases = phases,
            actionRef = action?.let { attr(it, "ref") }.orEmpty().takeIf { it.isNotBlank() && it != ref }.orEmpty(),
            displayName = action?.let { attr(it, "title") }.orEmpty().ifBlank { "蓝图" }
        )
    }

    /**
     * Author, tick frequency and client/server flags are written as fixed values regardless of the
     * document, and import does not read them back. A blank display name is written as the fixed
     * default name.
     */
    private fun StringBuilder.appendMetadata(document: StateTreeAuthoringDocument) {
        appendLine("${indent(1)}<spark:metadata>")
        val displayName = document.displayName.ifBlank { "状态树" }
        appendLine("${indent(2)}<name>${text(displayName)}</name>")
        appendLine("${indent(2)}<description>${text(document.description)}</description>")
        appendLine("${indent(2)}<version>${text(document.version)}</version>")
        appendLine("${indent(2)}<author>StateTreeEditor</author>")
        appendLine("${indent(2)}<tickFrequency>1</tickFrequency>")
        appendLine("${indent(2)}<clientSide>false</clientSide>")
        appendLine("${indent(2)}<serverSide>true</serverSide>")
        appendLine("${indent(2)}<enabledEvents>${text(StateTreeEventAliases.canonicalNames(document.enabledEvents).joinToString(","))}</enabledEvents>")
        appendStateVariableMetadata(document)
        appendLine("${indent(1)}</spark:metadata>")
    }

    /**
     * Writes a block for every node with at least one named variable, conduits included. Variables
     * with blank names are left out. expr is omitted when blank, which import reads back as an
     * empty string.
     */
    private fun StringBuilder.appendStateVariableMetadata(document: StateTreeAuthoringDocument) {
        val stateVariables = document.nodes.filter { node -> node.localVariables.any { it.name.isNotBlank() } }
        if (stateVariables.isEmpty()) return
        appendLine("${indent(2)}<stateVariables>")
        stateVariables.forEach { node ->
            appendLine("${indent(3)}<state id=\"${attr(node.id)}\">")
            node.localVariables
                .filter { it.name.isNotBlank() }
                .forEach { variable ->
                    append("${indent(4)}<data id=\"${attr(variable.name)}\"")
                    if (variable.expr.isNotBlank()) append(" expr=\"${attr(variable.expr)}\"")
                    appendLine("/>")
                }
            appendLine("${indent(3)}</state>")
        }
        appendLine("${indent(2)}</stateVariables>")
    }

    /**
     * No datamodel element is written when there are no variables; unlike state variables, names
     * are not filtered here.
     */
    private fun StringBuilder.appendVariables(document: StateTreeAuthoringDocument) {
        if (document.variables.isEmpty()) return
        appendLine("${indent(1)}<datamodel>")
        document.variables.forEach { variable ->
            append("${indent(2)}<data id=\"${attr(variable.name)}\"")
            if (variable.expr.isNotBlank()) append(" expr=\"${attr(variable.expr)}\"")
            appendLine("/>")
        }
        appendLine("${indent(1)}</datamodel>")
    }

    /**
     * Writes one state, parallel or final element and recurses into its children at depth + 1.
     * Final nodes, and nodes with no children, transitions or blueprint, become self-closing
     * elements.
     */
    private fun StringBuilder.appendState(document: StateTreeAuthoringDocument, node: StateTreeEditorNode, depth: Int) {
        if (node.isEditorConduit()) return
        val tag = when (node.kind) {
            StateTreeNodeKind.PARALLEL -> "parallel"
            StateTreeNodeKind.FINAL -> "final"
            StateTreeNodeKind.CONDUIT -> errorForInvalidGraph("Conduit '${node.id}' reached runtime state export")
            else -> "state"
        }
        val children = document.nodes.filter { it.parentId == node.id && !it.isEditorConduit() }
        // Includes inferred goto transitions, and routes through conduits are already rewritten to
        // runtime targets.
        val transitions = runtimeTransitionsFrom(document, node.id)
        val hasBody = node.kind != StateTreeNodeKind.FINAL && (children.isNotEmpty() || transitions.isNotEmpty() || node.blueprint != null)
        val titleAttr = node.stateTitleAttr()
        if (!hasBody) {
            appendLine("${indent(depth)}<$tag id=\"${attr(node.id)}\"$titleAttr/>")
            return
        }
        append("${indent(depth)}<$tag id=\"${attr(node.id)}\"$titleAttr")
        if (node.kind == StateTreeNodeKind.COMPOSITE) node.initialChildId?.let { append(" initial=\"${attr(it)}\"") }
        // The explicit composite marker lets import restore COMPOSITE even when the element has no
        // child states or initial attribute.
        if (node.kind == StateTreeNodeKind.COMPOSITE) append(" spark:kind=\"composite\"")
        appendLine(">")
        // Child order is entry/exit actions, outgoing transitions, the internal action transition,
        // then child states; import finds each by tag, not by position.
        appendStateActions(node, depth + 1)
        transitions.forEach { appendTransition(it, depth + 1) }
        appendInternalStateActions(node, depth + 1)
        children.forEach { appendState(document, it, depth + 1) }
        appendLine("${indent(depth)}</$tag>")
    }

    /**
     * Resolves the exported initial attribute. A runtime node id is used as is. A conduit resolves
     * to its first reachable runtime target and throws when there is none. A blank or unknown id
     * falls back to the first non-final, non-conduit node, then to "idle".
     */
    private fun runtimeInitialState(document: StateTreeAuthoringDocument): String {
        val initialId = document.initialStateId.takeIf { it.isNotBlank() }
        val initialNode = initialId?.let { document.node(it) }
        return when {
            initialNode != null && !initialNode.isEditorConduit() -> initialNode.id
            initialNode != null -> firstConduitTarget(document, initialNode.id, emptyList(), mutableSetOf())
                ?: errorForInvalidGraph("Initial conduit '${initialNode.id}' has no reachable runtime state")
            else -> document.nodes.firstOrNull { it.kind != StateTreeNodeKind.FINAL && !it.isEditorConduit() }?.id
                ?: "idle"
        }
    }

    /**
     * Stored transitions from sourceId plus inferred gotos are ordered by priority, highest first;
     * sortedByDescending keeps insertion order among equal priorities. Each one is then lowered
     * through conduits. validateForExport calls this only for the exceptions it can throw.
     */
    private fun runtimeTransitionsFrom(
        document: StateTreeAuthoringDocument,
        sourceId: String
    ): List<StateTreeEditorTransition> {
        return (
            document.transitions.filter { it.sourceId == sourceId } +
                inferredGotoTransitionsFrom(document, sourceId)
            )
            .sortedByDescending { it.priority }
            .flatMap { transition -> lowerTransition(document, transition, mutableSetOf()) }
    }

    /**
     * Goto targets come from the state's blueprint JSON and its subgraphs; they are trimmed, and
     * blanks and duplicates are dropped. Each becomes an EVENT transition at priority 10000, so it
     * sorts ahead of stored transitions with lower priority. Targets are not checked here;
     * lowerTransition throws when one names no node, which fails the export.
     */
    private fun inferredGotoTransitionsFrom(
        document: StateTreeAuthoringDocument,
        sourceId: String
    ): List<StateTreeEditorTransition> {
        return stateBlueprintAndSubGraphs(document, sourceId)
            .flatMap { StateTreeBlueprintEventExtractor.extractGotoTargets(it) }
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .map { targetId ->
                StateTreeEditorTransition(
                    id = "__goto_${StateTreeAuthoringDocument.sanitizeId(sourceId)}_to_${StateTreeAuthoringDocument.sanitizeId(targetId)}",
                    sourceId = sourceId,
                    targetId = targetId.trim(),
                    trigger = StateTreeTransitionTrigger(
                        kind = StateTreeTransitionTriggerKind.EVENT,
                        event = BlueprintStateTreeScopeBridge.gotoEventName(targetId.trim())
                    ),
                    priority = 10_000
                )
            }
    }

    /**
     * Returns raw JSON for the state's blueprint and every subgraph reachable from it, in
     * discovery order. A state without a blueprint yields nothing. If the tree id is not a
     * parseable resource location, only the main blueprint is read and subgraphs are not followed.
     */
    private fun stateBlueprintAndSubGraphs(
        document: StateTreeAuthoringDocument,
        sourceId: String
    ): List<String> {
        val binding = document.node(sourceId)?.blueprint ?: return emptyList()
        val treeId = ResourceLocation.tryParse(document.treeId)
            ?: return listOfNotNull(readBlueprintJson(binding))
        val rawJsonByRef = linkedMapOf<String, String>()
        collectStateBlueprintAndSubGraphs(
            treeId = treeId,
            ownerStateId = sourceId,
            ref = binding.ref,
            rawJsonByRef = rawJsonByRef,
            visiting = mutableSetOf()
        )
        return rawJsonByRef.values.toList()
    }

    /**
     * Depth-first walk keyed by trimmed ref. The visiting set stops repeats and cycles, and a ref
     * is marked before it is read, so an unreadable ref is not tried again. Subgraphs are found
     * two ways: ids resolved to refs owned by this state, used only when both the owner id and the
     * subgraph id pass isSafeId, and refs listed directly in the JSON.
     */
    private fun collectStateBlueprintAndSubGraphs(
        treeId: ResourceLocation,
        ownerStateId: String,
        ref: String,
        rawJsonByRef: MutableMap<String, String>,
        visiting: MutableSet<String>
    ) {
        val cleanRef = ref.trim()
        if (cleanRef.isBlank() || !visiting.add(cleanRef)) return
        val rawJson = StateTreeStorageService.readGenerated(cleanRef) ?: return
        rawJsonByRef[cleanRef] = rawJson
        val cleanOwnerStateId = ownerStateId.trim()
        if (BlueprintSubGraphNameRules.isSafeId(cleanOwnerStateId)) {
            StateTreeBlueprintEventExtractor.extractSubGraphIds(rawJson).forEach { rawSubGraphId ->
                val subGraphId = rawSubGraphId.trim()
                if (BlueprintSubGraphNameRules.isSafeId(subGraphId)) {
                    val subGraphRef = StateTreeStorageService.generatedSubGraphRef(
                        treeId,
                        BlueprintSubGraphOwnerType.STATE,
                        cleanOwnerStateId,
                        subGraphId
                    ).toString()
                    collectStateBlueprintAndSubGraphs(
                        treeId = treeId,
                        ownerStateId = cleanOwnerStateId,
                        ref = subGraphRef,
                        rawJsonByRef = rawJsonByRef,
                        visiting = visiting
                    )
                }
            }
        }
        StateTreeBlueprintEventExtractor.extractSubGraphRefs(rawJson).forEach { subGraphRef ->
            collectStateBlueprintAndSubGraphs(
                treeId = treeId,
                ownerStateId = cleanOwnerStateId,
                ref = subGraphRef,
                rawJsonByRef = rawJsonByRef,
                visiting = visiting
            )
        }
    }

    /**
     * Used only when the tree id cannot be parsed, so subgraphs are not followed.
     */
    private fun readBlueprintJson(binding: StateTreeBlueprintBinding): String? {
        return StateTreeStorageService.readGenerated(binding)
    }

    // Conduits exist only in the editor; a transition into one is rewritten into transitions to the runtime states behind it.
    private fun lowerTransition(
        document: StateTreeAuthoringDocument,
        transition: StateTreeEditorTransition,
        visitedConduits: MutableSet<String>
    ): List<StateTreeEditorTransition> {
        // A transition to a missing node is an error during export, whether it was stored or
        // inferred from a goto.
        val target = document.node(transition.targetId)
            ?: errorForInvalidGraph("Transition '${transition.id}' targets missing node '${transition.targetId}'")
        if (!target.isEditorConduit()) return listOf(transition)
        // Each branch below receives its own copy of the visited set. Two routes reaching the same
        // conduit are therefore allowed; only a conduit repeated along one path is a cycle.
        if (!visitedConduits.add(target.id)) {
            errorForInvalidGraph("Conduit cycle while lowering transition '${transition.id}': ${visitedConduits.joinToString(" -> ")} -> ${target.id}")
        }
        // Each rewritten transition keeps the incoming source and priority and takes the target
        // from the end of the route. Its trigger and blueprint are merged across the conduit. For
        // example, t: A→C (event e) and C→B (immediate) give "t_via_C_to_B" from A to B on event
        // e.
        return document.transitions
            .filter { it.sourceId == target.id }
            .sortedByDescending { it.priority }
            .flatMap { outgoing ->
                lowerTransition(document, outgoing, visitedConduits.toMutableSet()).map { lowered ->
                    StateTreeEditorTransition(
                        id = "${transition.id}_via_${target.id}_to_${lowered.targetId}",
                        sourceId = transition.sourceId,
                        targetId = lowered.targetId,
                        trigger = mergeTriggers(transition.trigger, lowered.trigger, target.id),
                        priority = transition.priority,
                        blueprint = mergeTransitionBlueprints(transition.blueprint, lowered.blueprint, target.id)
                    )
                }
            }
            .also { lowered ->
                if (lowered.isEmpty()) {
                    errorForInvalidGraph("Transition '${transition.id}' enters conduit '${target.id}' with no reachable runtime state")
                }
            }
    }

    /**
     * Follows the conduit's outgoing transitions, highest priority first, depth-first. It returns
     * the first non-conduit target, or null when no route leads out. path is used only for the
     * cycle message, and each branch gets a copy of the visited set.
     */
    private fun firstConduitTarget(
        document: StateTreeAuthoringDocument,
        conduitId: String,
        path: List<String>,
        visitedConduits: MutableSet<String>
    ): String? {
        if (!visitedConduits.add(conduitId)) {
            errorForInvalidGraph("Conduit cycle while resolving initial conduit: ${(path + conduitId).joinToString(" -> ")}")
        }
        val outgoing = document.transitions
            .filter { it.sourceId == conduitId }
            .sortedByDescending { it.priority }
        for (transition in outgoing) {
            val target = document.node(transition.targetId)
                ?: errorForInvalidGraph("Transition '${transition.id}' targets missing node '${transition.targetId}'")
            if (!target.isEditorConduit()) return target.id
            firstConduitTarget(document, target.id, path + conduitId, visitedConduits.toMutableSet())
                ?.let { return it }
        }
        return null
    }

    private fun StateTreeEditorNode.isEditorConduit(): Boolean = kind == StateTreeNodeKind.CONDUIT

    /**
     * Rejects duplicate node ids and transitions with missing endpoints. It then runs lowering for
     * every runtime node so that conduit cycles, conflicting merges and unknown goto targets
     * throw. It also checks that a conduit initial state reaches a runtime state. A blank or
     * unknown initial id is not an error; runtimeInitialState falls back instead.
     */
    private fun validateForExport(document: StateTreeAuthoringDocument) {
        val nodesById = document.nodes.associateBy { it.id }
        val duplicateIds = document.nodes.groupBy { it.id }.filterValues { it.size > 1 }.keys
        if (duplicateIds.isNotEmpty()) {
            errorForInvalidGraph("Duplicate state node ids: ${duplicateIds.joinToString(", ")}")
        }
        document.transitions.forEach { transition ->
            if (nodesById[transition.sourceId] == null) {
                errorForInvalidGraph("Transition '${transition.id}' has missing source node '${transition.sourceId}'")
            }
            if (nodesById[transition.targetId] == null) {
                errorForInvalidGraph("Transition '${transition.id}' has missing target node '${transition.targetId}'")
            }
        }
        document.nodes
            .filter { !it.isEditorConduit() }
            .forEach { runtimeTransitionsFrom(document, it.id) }
        document.initialStateId.takeIf { it.isNotBlank() }?.let { initialId ->
            val initialNode = document.node(initialId)
            if (initialNode != null && initialNode.isEditorConduit()) {
                firstConduitTarget(document, initialNode.id, emptyList(), mutableSetOf())
                    ?: errorForInvalidGraph("Initial conduit '${initialNode.id}' has no reachable runtime state")
            }
        }
    }

    /**
     * Returning Nothing lets callers use this after elvis operators and in when branches that must
     * produce a value.
     */
    private fun errorForInvalidGraph(message: String): Nothing {
        throw IllegalArgumentException("Invalid state tree authoring graph: $message")
    }

    /**
     * Entry and exit scripts share the state's single binding and ref; only the phase and event
     * attributes differ.
     */
    private fun StringBuilder.appendStateActions(node: StateTreeEditorNode, depth: Int) {
        node.blueprint
            ?.takeIf { StateTreeBlueprintPhase.ON_ENTRY in it.phases }
            ?.let { binding ->
                appendLine("${indent(depth)}<onentry>")
                appendStructuredScript(binding, StateTreeBlueprintPhase.ON_ENTRY, depth + 1)
                appendLine("${indent(depth)}</onentry>")
            }
        node.blueprint
            ?.takeIf { StateTreeBlueprintPhase.ON_EXIT in it.phases }
            ?.let { binding ->
                appendLine("${indent(depth)}<onexit>")
                appendStructuredScript(binding, StateTreeBlueprintPhase.ON_EXIT, depth + 1)
                appendLine("${indent(depth)}</onexit>")
            }
    }

    /**
     * The title is trimmed; a blank title writes no attribute, which import turns back into the
     * default title.
     */
    private fun StateTreeEditorNode.stateTitleAttr(): String {
        val title = title.trim()
        if (title.isBlank()) {
            return ""
        }
        return " spark:title=\"${attr(title)}\""
    }

    /**
     * The internal action is written as a targetless transition on event "progress". Import
     * recognises it by the missing target and next attributes plus a script with phase
     * INTERNAL_EVENT_ACTION.
     */
    private fun StringBuilder.appendInternalStateActions(node: StateTreeEditorNode, depth: Int) {
        val binding = node.blueprint ?: return
        if (StateTreeBlueprintPhase.INTERNAL_EVENT_ACTION !in binding.phases) return
        appendLine("${indent(depth)}<transition event=\"progress\">")
        appendStructuredScript(binding, StateTreeBlueprintPhase.INTERNAL_EVENT_ACTION, depth + 1)
        appendLine("${indent(depth)}</transition>")
    }

    /**
     * The raw trigger event is split into an event list and an optional event condition. The
     * latter is ANDed with the blueprint condition, e.g. "x" and "y" give "(x) && (y)". An
     * immediate trigger writes no event attribute, which import reads back as IMMEDIATE. A tick
     * trigger writes "entity.tick", which import maps back to TICK.
     */
    private fun StringBuilder.appendTransition(transition: StateTreeEditorTransition, depth: Int) {
        val binding = transition.blueprint
        val hasAction = binding != null && StateTreeBlueprintPhase.TRANSITION_ACTION in binding.phases
        val rawEventName = rawEventNameForTrigger(transition.trigger)
        val eventName = StateTreeEventExpression.eventList(rawEventName)
        val eventCondition = StateTreeEventExpression.conditionOrNull(rawEventName)
        append("${indent(depth)}<transition")
        if (eventName.isNotBlank()) append(" event=\"${attr(eventName)}\"")
        append(" target=\"${attr(transition.targetId)}\"")
        val conditionExpression = binding
            ?.takeIf { StateTreeBlueprintPhase.CONDITION in it.phases }
            ?.let { inlineRef(it, StateTreeBlueprintPhase.CONDITION) }
        val combinedCondition = when {
            eventCondition != null && conditionExpression != null -> "($eventCondition) && ($conditionExpression)"
            eventCondition != null -> eventCondition
            conditionExpression != null -> conditionExpression
            else -> null
        }
        combinedCondition?.let { append(" cond=\"${attr(it)}\"") }
        if (!hasAction) {
            appendLine("/>")
            return
        }
        appendLine(">")
        // The !! holds because hasAction is only true when binding is non-null.
        appendStructuredScript(binding!!, StateTreeBlueprintPhase.TRANSITION_ACTION, depth + 1)
        appendLine("${indent(depth)}</transition>")
    }

    /**
     * Transition actions use actionRef when set and fall back to ref; every other phase uses ref.
     * The phase name is written so import can recognise internal event actions.
     */
    private fun StringBuilder.appendStructuredScript(
        binding: StateTreeBlueprintBinding,
        phase: StateTreeBlueprintPhase,
        depth: Int
    ) {
        val event = eventFor(binding, phase)
        val ref = if (phase == StateTreeBlueprintPhase.TRANSITION_ACTION) {
            binding.actionRef.orEmpty().ifBlank { binding.ref }
        } else {
            binding.ref
        }
        val title = binding.displayName.orEmpty().ifBlank { "蓝图" }
        append("${indent(depth)}<spark:script engine=\"${attr(binding.engine)}\" ref=\"${attr(ref)}\"")
        append(" event=\"${attr(event)}\" inherit=\"state_tree\" phase=\"${phase.name}\"")
        append(" title=\"${attr(title)}\"></spark:script>")
        appendLine()
    }

    /**
     * Condition expression of the form engine:ref event="..." inherit="state_tree"; import hands
     * the cond attribute to StateTreeScriptDispatch.parseInline.
     */
    private fun inlineRef(binding: StateTreeBlueprintBinding, phase: StateTreeBlueprintPhase): String {
        return "${binding.engine}:${binding.ref} event=\"${eventFor(binding, phase)}\" inherit=\"state_tree\""
    }

    /**
     * Conditions always use the fixed condition event, ignoring the binding's event; other phases
     * use the binding's event or the default script event.
     */
    private fun eventFor(binding: StateTreeBlueprintBinding, phase: StateTreeBlueprintPhase): String {
        return when (phase) {
            StateTreeBlueprintPhase.CONDITION -> "dbe_npc:on_state_tree_condition"
            else -> binding.event.orEmpty().ifBlank { "dbe_npc:on_state_tree_script" }
        }
    }

    /**
     * An immediate trigger on either side yields the other side, and equal triggers pass through.
     * Two different non-immediate triggers cannot be combined; e.g. TICK in and IMMEDIATE out
     * gives TICK, while TICK in and an event out throws.
     */
    private fun mergeTriggers(
        incoming: StateTreeTransitionTrigger,
        outgoing: StateTreeTransitionTrigger,
        conduitId: String
    ): StateTreeTransitionTrigger {
        if (incoming.kind == StateTreeTransitionTriggerKind.IMMEDIATE) return outgoing
        if (outgoing.kind == StateTreeTransitionTriggerKind.IMMEDIATE) return incoming
        if (incoming == outgoing) return incoming
        errorForInvalidGraph("Conduit '$conduitId' cannot combine two different transition triggers")
    }

    /**
     * Compared by equality; a missing blueprint on either side yields the other, and two unequal
     * blueprints throw.
     */
    private fun mergeTransitionBlueprints(
        incoming: StateTreeBlueprintBinding?,
        outgoing: StateTreeBlueprintBinding?,
        conduitId: String
    ): StateTreeBlueprintBinding? {
        if (incoming == null) return outgoing
        if (outgoing != null && incoming != outgoing) {
            errorForInvalidGraph("Conduit '$conduitId' cannot combine two different transition blueprints")
        }
        return incoming
    }

    /**
     * A blank event means IMMEDIATE, and an event whose canonical alias is entity.tick means TICK.
     * Anything else becomes an EVENT trigger with its event list normalised.
     */
    private fun triggerFromEvent(event: String): StateTreeTransitionTrigger {
        return when {
            event.isBlank() -> StateTreeTransitionTrigger(StateTreeTransitionTriggerKind.IMMEDIATE)
            StateTreeEventAliases.canonicalName(event) == "entity.tick" -> StateTreeTransitionTrigger(StateTreeTransitionTriggerKind.TICK)
            else -> StateTreeTransitionTrigger(
                kind = StateTreeTransitionTriggerKind.EVENT,
                event = StateTreeEventExpression.eventList(event)
            )
        }
    }

    private fun eventNameForTrigger(trigger: StateTreeTransitionTrigger): String {
        return when (trigger.kind) {
            StateTreeTransitionTriggerKind.IMMEDIATE -> ""
            StateTreeTransitionTriggerKind.TICK -> "entity.tick"
            StateTreeTransitionTriggerKind.EVENT -> StateTreeEventExpression.eventList(trigger.event)
        }
    }

    /**
     * Returns the unsplit EVENT expression so appendTransition can derive both the event list and
     * the condition from it.
     */
    private fun rawEventNameForTrigger(trigger: StateTreeTransitionTrigger): String {
        return when (trigger.kind) {
            StateTreeTransitionTriggerKind.EVENT -> trigger.event
            StateTreeTransitionTriggerKind.TICK -> "entity.tick"
            StateTreeTransitionTriggerKind.IMMEDIATE -> ""
        }
    }

    /**
     * Two spaces per nesting level.
     */
    private fun indent(depth: Int): String = "  ".repeat(depth)

    /**
     * Escapes & first so the entities added afterwards are not escaped again: "a<b&c" gives
     * "a&lt;b&amp;c". Quotes are left as they are, which is enough for element text.
     */
    private fun text(value: String): String {
        return value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
    }

    /**
     * Adds quote escapes on top of text(), for values placed inside double-quoted attributes.
     */
    private fun attr(value: String): String {
        return text(value)
            .replace("\"", "&quot;")
            .replace("'", "&apos;")
    }

    /**
     * DOM getAttribute returns an empty string for an absent attribute; orEmpty also covers a null
     * from the platform type.
     */
    private fun attr(element: Element, name: String): String = element.getAttribute(name).orEmpty()

    /**
     * Looks up the attribute by namespace first, then by the literal prefixed name.
     */
    private fun Element.sparkAttr(name: String): String {
        return getAttributeNS(SPARK_NS, name).takeIf { it.isNotBlank() }
            ?: getAttribute("spark:$name").orEmpty()
    }

    /**
     * localName is null for nodes created without namespace support, so the prefix is stripped
     * from the tag name instead.
     */
    private fun Element.local(): String = localName ?: tagName.substringAfter(':')

    /**
     * Returns only element children one level down, skipping text and comment nodes, in document
     * order.
     */
    private fun directChildElements(element: Element): List<Element> {
        val nodes = element.childNodes
        return buildList {
            for (index in 0 until nodes.length) {
                val node = nodes.item(index)
                if (node.nodeType == Node.ELEMENT_NODE && node is Element) add(node)
            }
        }
    }

    /**
     * Text of the first direct child with that local name, trimmed; null when there is no such
     * child.
     */
    private fun childText(element: Element, localName: String): String? {
        return directChildElements(element)
            .firstOrNull { it.local() == localName }
            ?.textContent
            ?.trim()
    }

    /**
     * Only state, parallel and final tags become nodes; any other child element is ignored by the
     * state walks.
     */
    private fun isStateElement(element: Element): Boolean {
        return element.local() == "state" || element.local() == "parallel" || element.local() == "final"
    }

    /**
     * A script counts only in the extra namespace or under the literal spark prefix, so plain
     * SCXML script elements are ignored.
     */
    private fun Element.isSparkScript(): Boolean {
        return local() == "script" && (namespaceURI == SPARK_NS || tagName == "spark:script")
    }

    /**
     * A transition with neither target nor next that holds a script with phase
     * INTERNAL_EVENT_ACTION, compared case-insensitively; this matches what
     * appendInternalStateActions writes.
     */
    private fun Element.isInternalEventActionTransition(): Boolean {
        return local() == "transition" &&
            attr(this, "target").isBlank() &&
            attr(this, "next").isBlank() &&
            directChildElements(this)
                .filter { it.isSparkScript() }
                .any { attr(it, "phase").equals(StateTreeBlueprintPhase.INTERNAL_EVENT_ACTION.name, ignoreCase = true) }
    }
}
