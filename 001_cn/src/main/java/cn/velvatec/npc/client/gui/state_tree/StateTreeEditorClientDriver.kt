/*
 * Routes server-to-client state tree editor packets to whichever screen is open, and opens the
 * state tree editor and the MGMC blueprint editor. The state tree editor is found from the current
 * screen, or by following the parent chain of nested blueprint screens, through
 * stateTreeEditorFrom. Results it cannot deliver to a matching screen fall back to a chat message
 * or are dropped. When an MGMC blueprint opens, it gets a string metadata map keyed by
 * StateTreeBlueprintKeys, and later draft confirmations read that map back through
 * MgmcBlueprintEditorSession. Private BlueprintScreen members (its name, its parent and its
 * loader) are reached by reflection, and every failure there is caught.
 */
package cn.velvatec.npc.client.gui.state_tree

import cn.velvatec.blueprint.client.BlueprintEditorClient
import cn.velvatec.blueprint.client.MgmcBlueprintEditorEntry
import cn.velvatec.blueprint.client.MgmcBlueprintEditorSession
import cn.velvatec.blueprint.client.state_tree.bridge.StateTreeSubGraphBlueprintSidebar
import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.client.gui.screen.NpcBindingEditorScreen
import cn.velvatec.npc.client.gui.screen.StateTreeEditorScreen
import cn.velvatec.npc.network.editor.state_tree.S2CConfirmStateTreeBlueprintDraftPayload
import cn.velvatec.npc.network.editor.state_tree.S2COpenStateTreeBlueprintPayload
import cn.velvatec.npc.network.editor.state_tree.S2COpenStateTreeEditorPayload
import cn.velvatec.npc.network.editor.state_tree.S2CStateTreeOperationResultPayload
import cn.velvatec.npc.network.editor.state_tree.S2CStateTreeSaveResultPayload
import cn.velvatec.state_tree.authoring.StateTreeAuthoringCodec
import cn.velvatec.state_tree.authoring.StateTreeEditorElementKind
import cn.velvatec.storage.state_tree.StateTreeStorageService
import cn.velvatec.ui.workspace.DbeWorkspaceScreen

import ltd.opens.mg.mc.client.gui.screens.BlueprintScreen

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

object StateTreeEditorClientDriver {
    fun openEditor(payload: S2COpenStateTreeEditorPayload) {
        val minecraft = Minecraft.getInstance()
        val current = minecraft.screen
        // An open request that arrives while the editor is already showing is ignored, so the open
        // editor and its unsaved state are kept.
        if (current is StateTreeEditorScreen) return
        val parent = current
        // The document is decoded before the screen changes, so an exception here leaves the
        // current screen in place.
        val document = StateTreeAuthoringCodec.decode(payload.documentJson, payload.treeId)
        (parent as? DbeWorkspaceScreen)?.prepareChildNavigation()
        minecraft.setScreen(
            StateTreeEditorScreen(
                treeId = payload.treeId,
                initialDocument = document,
                initialScxml = payload.scxmlXml,
                initialWarnings = payload.warnings,
                parent = parent
            )
        )
    }

    fun applySaveResult(payload: S2CStateTreeSaveResultPayload) {
        val minecraft = Minecraft.getInstance()
        val current = minecraft.screen
        // Yields null when neither the current screen nor any blueprint parent is a state tree
        // editor; handled then stays false.
        val editor = current.stateTreeEditorFrom()
        // A non-blank message key is translated with the payload arguments and wins over the raw
        // message; a blank key falls back to payload.message.
        val message = payload.messageKey.takeIf(String::isNotBlank)
            ?.let { key -> Component.translatable(key, *payload.messageArgs.toTypedArray()).string }
            ?: payload.message
        val handled = editor?.handleSaveResult(
            requestId = payload.requestId,
            ok = payload.ok,
            overwriteRequired = payload.overwriteRequired,
            message = message,
            savedTreeId = payload.treeId,
            documentJson = payload.documentJson,
            resultScxmlXml = payload.scxmlXml,
            resultWarnings = payload.warnings,
            returnScreen = current
        ) ?: false
        // Chat output is used only for a failure the editor accepted that is not an overwrite
        // prompt; for example ok=false with overwriteRequired=true sends nothing here.
        if (handled && !payload.ok && !payload.overwriteRequired) {
            minecraft.player?.sendSystemMessage(Component.literal(message))
        }
    }

    fun applyOperationResult(payload: S2CStateTreeOperationResultPayload) {
        val minecraft = Minecraft.getInstance()
        // Logged before any dispatch so the trace appears even when no screen consumes the result.
        DbeNpc.LOGGER.info(
            "state_tree.operation_trace client.recv_result operation={} ok={} tree={} source={} displayName={} screen={}",
            payload.operation,
            payload.ok,
            payload.treeId,
            payload.sourceTreeId,
            payload.displayName,
            minecraft.screen?.javaClass?.simpleName ?: "none"
        )
        val currentScreen = minecraft.screen
        // The binding editor gets the fields unpacked; the workspace gets the whole payload.
        // Either one fully owns the result, so the chat fallback is skipped.
        if (currentScreen is NpcBindingEditorScreen) {
            currentScreen.handleStateTreeOperationResult(
                operation = payload.operation,
                ok = payload.ok,
                treeId = payload.treeId,
                sourceTreeId = payload.sourceTreeId,
                displayName = payload.displayName,
                message = payload.message,
                affectedTreeIds = payload.affectedTreeIds,
                affectedTreeDisplayNames = payload.affectedTreeDisplayNames,
                defaultTreeIds = payload.defaultTreeIds
            )
            return
        }
        if (currentScreen is DbeWorkspaceScreen) {
            currentScreen.applyPlayerStateTreeOperationResult(payload)
            return
        }
        // Without a consuming screen, only a non-blank message is shown; a silent result is
        // dropped.
        if (payload.message.isNotBlank()) {
            minecraft.player?.sendSystemMessage(Component.literal(payload.message))
        }
    }

    fun applyBlueprintDraftConfirmation(payload: S2CConfirmStateTreeBlueprintDraftPayload) {
        val minecraft = Minecraft.getInstance()
        val current = minecraft.screen
        val editor = current.stateTreeEditorFrom()
        // A confirmation for another tree, or with no editor open, is not applied; only its
        // failure text is surfaced.
        if (editor == null || !editor.matchesTreeId(payload.treeId)) {
            if (!payload.ok && payload.message.isNotBlank()) {
                minecraft.player?.sendSystemMessage(Component.literal(payload.message))
            }
            return
        }
        // The editor decides whether requestId is still the one it waits for; older confirmations
        // are logged and ignored so they cannot overwrite newer drafts.
        if (!editor.acceptsBlueprintDraftConfirmation(payload.requestId)) {
            DbeNpc.LOGGER.debug(
                "state_tree.subgraph_draft stale_confirmation tree={} request={}",
                payload.treeId,
                payload.requestId
            )
            return
        }
        if (!payload.ok) {
            (current as? BlueprintScreen)?.let { StateTreeSubGraphBlueprintSidebar.refresh(it.blueprintName()) }
            minecraft.player?.sendSystemMessage(
                payload.message.takeIf(String::isNotBlank)
                    ?.let(Component::literal)
                    ?: Component.translatable("screen.dbe_npc.state_tree.error.subgraph_sync")
            )
            return
        }
        // The editor's drafts are updated first, and the open blueprint screens are then reloaded
        // from the same payload, so both agree.
        editor.applyConfirmedBlueprintDrafts(
            parentRef = payload.parentRef,
            parentJson = payload.parentJson,
            childWrites = payload.blueprintWrites,
            childRenames = payload.blueprintRenames,
            message = payload.message
        )
        applyBlueprintDraftToOpenScreen(current, editor, payload)
    }

    fun openBlueprint(payload: S2COpenStateTreeBlueprintPayload) {
        val minecraft = Minecraft.getInstance()
        val current = minecraft.screen
        val editor = current.stateTreeEditorFrom() ?: return
        // Returns the pending open request and clears it, so a repeated or unknown requestId is
        // ignored; a failed result also clears it before the ok check.
        val openRequest = editor.consumeBlueprintOpenResult(payload.requestId, payload.treeId) ?: return
        if (!payload.ok) {
            minecraft.player?.sendSystemMessage(Component.literal(payload.message))
            return
        }
        // When the server reports a changed document, the editor must merge the new binding; if
        // that fails the target is stale and nothing opens.
        if (payload.documentChanged && !editor.mergeBlueprintOpenBinding(openRequest, payload.documentJson)) {
            minecraft.player?.sendSystemMessage(Component.translatable("screen.dbe_npc.state_tree.error.target_changed"))
            return
        }
        // Tree-specific data (pending drafts, state ids, variable directory) is used only when the
        // editor shows the same tree; otherwise server values and empty strings are used.
        val targetEditor = editor.takeIf { it.matchesTreeId(payload.treeId) }
        // An unsaved local draft for this ref wins over the server copy.
        val blueprintJson = targetEditor?.pendingBlueprintDraft(payload.blueprintRef) ?: payload.blueprintJson
        // When a subgraph is opened from inside a state tree blueprint, the event name and ports
        // of that open session are kept and win over the payload's values.
        val inheritedEventMetadata = stateTreeInheritedSubGraphEventMetadata(current, payload.treeId, payload.blueprintRef)
        val eventName = inheritedEventMetadata["state_tree_event_name"] ?: payload.eventName
        val eventMemberPorts = inheritedEventMetadata["state_tree_event_member_ports"] ?: payload.eventMemberPorts.joinToString("\n")
        val currentStateId = currentStateIdFromPayload(payload.treeId, payload.blueprintRef)
        targetEditor?.publishVariableDirectory(payload.treeId, currentStateId)
        // Later maps in this sum override earlier keys, so the ownership map replaces
        // current_state_id; for a transition ref it becomes the transition id.
        val opened = BlueprintEditorClient.openMgmcBlueprint(
            parent = current,
            blueprintName = payload.blueprintName,
            kind = "state_tree",
            initialJson = blueprintJson,
            metadata = mapOf(
                "tree_id" to payload.treeId,
                "state_tree_ref" to payload.blueprintRef,
                "current_state_id" to currentStateId,
                "state_ids" to (targetEditor?.stateIdsForBlueprintPicker()?.joinToString("\n") ?: ""),
                "display_name" to payload.blueprintDisplayName.ifBlank { "蓝图" },
                "warnings" to payload.blueprintWarnings.joinToString("\n"),
                "state_tree_event_name" to eventName,
                "state_tree_event_member_ports" to eventMemberPorts
            ) + stateTreeBlueprintOwnership(payload.treeId, payload.blueprintRef) +
                (editor.animationGraphNavigationMetadata() ?: emptyMap())
        )
        // Reports only that the editor could not be opened; the open request was already consumed.
        if (!opened) {
            minecraft.player?.sendSystemMessage(Component.literal("MGMC blueprint editor is not available: ${payload.blueprintName}"))
        }
    }

    /**
     * Resolves the owning state id: a STATE element id generated from the ref wins, otherwise the
     * owner id of a generated subgraph reference, otherwise an empty string, also when either id
     * fails to parse.
     */
    private fun currentStateIdFromPayload(treeId: String, blueprintRef: String): String {
        val treeIdentifier = ResourceLocation.tryParse(treeId) ?: return ""
        val ref = ResourceLocation.tryParse(blueprintRef) ?: return ""
        StateTreeStorageService.generatedElementIdFromRef(
            ref = ref,
            treeId = treeIdentifier,
            elementKind = StateTreeEditorElementKind.STATE
        )?.takeIf(String::isNotBlank)?.let { return it }
        return StateTreeStorageService.generatedSubGraphReferenceFromRef(ref, treeIdentifier)?.owner?.ownerId
            ?: ""
    }

    /**
     * Classifies the blueprint owner in a fixed order: STATE element, then TRANSITION element,
     * then the subgraph owner. A ref matching none of them adds no keys, so the base metadata
     * stays as it is.
     */
    private fun stateTreeBlueprintOwnership(treeId: String, blueprintRef: String): Map<String, String> {
        val treeIdentifier = ResourceLocation.tryParse(treeId) ?: return emptyMap()
        val ref = ResourceLocation.tryParse(blueprintRef) ?: return emptyMap()
        val stateId = StateTreeStorageService.generatedElementIdFromRef(
            ref = ref,
            treeId = treeIdentifier,
            elementKind = StateTreeEditorElementKind.STATE
        )
        if (!stateId.isNullOrBlank()) {
            return mapOf(
                "state_tree_owner_kind" to "STATE",
                "current_state_id" to stateId
            )
        }
        val transitionId = StateTreeStorageService.generatedElementIdFromRef(
            ref = ref,
            treeId = treeIdentifier,
            elementKind = StateTreeEditorElementKind.TRANSITION
        )
        if (!transitionId.isNullOrBlank()) {
            return mapOf(
                "state_tree_owner_kind" to "TRANSITION",
                "current_state_id" to transitionId
            )
        }
        val subGraph = StateTreeStorageService.generatedSubGraphReferenceFromRef(ref, treeIdentifier)
            ?: return emptyMap()
        return mapOf(
            "state_tree_owner_kind" to if (subGraph.owner.ownerType.id.lowercase() == "transition") "TRANSITION" else "STATE",
            "current_state_id" to subGraph.owner.ownerId,
            "state_tree_subgraph_id" to subGraph.subGraphId
        )
    }

    /**
     * Only for refs that resolve to a generated subgraph, and only when the current screen is a
     * state tree MGMC session. Blank values are left out so the caller's elvis falls back to the
     * payload.
     */
    private fun stateTreeInheritedSubGraphEventMetadata(current: Screen?, treeId: String, blueprintRef: String): Map<String, String> {
        val treeIdentifier = ResourceLocation.tryParse(treeId) ?: return emptyMap()
        val ref = ResourceLocation.tryParse(blueprintRef) ?: return emptyMap()
        if (StateTreeStorageService.generatedSubGraphReferenceFromRef(ref, treeIdentifier) == null) return emptyMap()
        val session = current.stateTreeMgmcSessionFrom() ?: return emptyMap()
        val eventName = session.metadata["state_tree_event_name"]?.takeIf(String::isNotBlank).orEmpty()
        val eventMemberPorts = session.metadata["state_tree_event_member_ports"]?.takeIf(String::isNotBlank).orEmpty()
        return buildMap {
            if (eventName.isNotBlank()) put("state_tree_event_name", eventName)
            if (eventMemberPorts.isNotBlank()) put("state_tree_event_member_ports", eventMemberPorts)
        }
    }

    /**
     * Sessions are looked up by the blueprint's reflected name and accepted only when their kind
     * is state_tree.
     */
    private fun Screen?.stateTreeMgmcSessionFrom(): MgmcBlueprintEditorEntry? {
        val blueprint = this as? BlueprintScreen ?: return null
        return MgmcBlueprintEditorSession.get(blueprint.blueprintName())
            ?.takeIf { session -> session.kind == "state_tree" }
    }

    /**
     * Reloads whichever blueprint is on screen from the confirmed payload. The session ref picks
     * the case: the parent graph, the active subgraph under its current or previous ref, or any
     * other written child blueprint.
     */
    private fun applyBlueprintDraftToOpenScreen(
        current: Screen?,
        editor: StateTreeEditorScreen,
        payload: S2CConfirmStateTreeBlueprintDraftPayload
    ) {
        val blueprint = current as? BlueprintScreen ?: return
        val layoutName = blueprint.blueprintName()
        val session = MgmcBlueprintEditorSession.get(layoutName)
            ?.takeIf { it.kind == StateTreeBlueprintKeys.KIND } ?: return
        val sessionRef = session.metadata[StateTreeBlueprintKeys.REF].orEmpty()
        when {
            // The parent check comes first: the parent graph is reloaded, then the confirmed
            // active subgraph opens on top of it.
            sessionRef == payload.parentRef -> {
                blueprint.loadBlueprintScreen(payload.parentJson)
                openConfirmedSubGraph(blueprint, editor, session, payload)
            }
            // Matching the previous ref lets a session still bound to the old ref follow the
            // change; its metadata is rewritten to the new ref before the screen reloads.
            sessionRef == payload.activeBlueprintRef || sessionRef == payload.previousActiveBlueprintRef -> {
                updateActiveSubGraphSession(layoutName, session, payload)
                blueprint.loadBlueprintScreen(payload.activeBlueprintJson)
                loadParentBlueprintIfOpen(blueprint, payload)
            }
            else -> {
                // Any other state tree blueprint reloads only when one of the written child
                // blueprints has its ref; otherwise it stays as it is.
                payload.blueprintWrites.firstOrNull { it.ref == sessionRef }?.let { write ->
                    blueprint.loadBlueprintScreen(write.json)
                }
            }
        }
    }

    private fun openConfirmedSubGraph(
        parentBlueprint: BlueprintScreen,
        editor: StateTreeEditorScreen,
        parentSession: MgmcBlueprintEditorEntry,
        payload: S2CConfirmStateTreeBlueprintDraftPayload
    ) {
        // Nothing opens without both an active ref and its JSON, or when the ref does not give a
        // flat blueprint name.
        if (payload.activeBlueprintRef.isBlank() || payload.activeBlueprintJson.isBlank()) return
        val flatName = flatStateTreeBlueprintName(payload.activeBlueprintRef)
        if (flatName.isBlank()) return
        // Fallback chain for owner kind: payload, then the parent session, then STATE. Owner id
        // and display name follow similar chains, ending at the parent's current state id or a
        // fixed label.
        val ownerKind = payload.activeOwnerKind.ifBlank {
            parentSession.metadata[StateTreeBlueprintKeys.OWNER_KIND].orEmpty().ifBlank { "STATE" }
        }
        val ownerId = payload.activeOwnerId.ifBlank {
            parentSession.metadata[StateTreeBlueprintKeys.CURRENT_STATE_ID].orEmpty()
        }
        val displayName = payload.activeBlueprintDisplayName.ifBlank {
            payload.activeSubGraphId.ifBlank { "子图" }
        }
        // Event metadata is inherited from the parent session so the subgraph keeps the parent's
        // event binding; a missing key becomes an empty string.
        val eventName = parentSession.metadata[StateTreeBlueprintKeys.EVENT_NAME].orEmpty()
        val eventMemberPorts = parentSession.metadata[StateTreeBlueprintKeys.EVENT_MEMBER_PORTS].orEmpty()
        // OWNER_KIND and SUBGRAPH_OWNER_KIND get the same value, as do CURRENT_STATE_ID and
        // SUBGRAPH_OWNER.
        val metadata = mapOf(
                StateTreeBlueprintKeys.TREE_ID to payload.treeId,
                StateTreeBlueprintKeys.REF to payload.activeBlueprintRef,
                StateTreeBlueprintKeys.CURRENT_STATE_ID to ownerId,
                StateTreeBlueprintKeys.STATE_IDS to editor.stateIdsForBlueprintPicker().joinToString("\n"),
                StateTreeBlueprintKeys.DISPLAY_NAME to displayName,
                StateTreeBlueprintKeys.SUBGRAPH_ID to payload.activeSubGraphId,
                StateTreeBlueprintKeys.SUBGRAPH_NODE_ID to payload.activeParentNodeId,
                StateTreeBlueprintKeys.OWNER_KIND to ownerKind,
                StateTreeBlueprintKeys.SUBGRAPH_OWNER_KIND to ownerKind,
                StateTreeBlueprintKeys.SUBGRAPH_OWNER to ownerId,
                StateTreeBlueprintKeys.EVENT_NAME to eventName,
                StateTreeBlueprintKeys.EVENT_MEMBER_PORTS to eventMemberPorts
            ) + (editor.animationGraphNavigationMetadata() ?: emptyMap())
        if (!BlueprintEditorClient.openMgmcBlueprint(
                parent = parentBlueprint,
                blueprintName = flatName,
                kind = StateTreeBlueprintKeys.KIND,
                initialJson = payload.activeBlueprintJson,
                metadata = metadata
            )
        ) {
            // The failure message names the subgraph id, which may be blank.
            Minecraft.getInstance().player?.sendSystemMessage(
                Component.translatable("screen.dbe_npc.state_tree.error.subgraph_open", payload.activeSubGraphId)
            )
        }
    }

    private fun updateActiveSubGraphSession(
        blueprintName: String,
        session: MgmcBlueprintEditorEntry,
        payload: S2CConfirmStateTreeBlueprintDraftPayload
    ) {
        // Without an active ref the session is left unchanged and no sidebar is refreshed.
        if (payload.activeBlueprintRef.isBlank()) return
        // Works on a mutable copy; only non-blank payload fields replace entries, so blank fields
        // keep the existing values.
        val metadata = session.metadata.toMutableMap()
        metadata[StateTreeBlueprintKeys.REF] = payload.activeBlueprintRef
        if (payload.activeBlueprintDisplayName.isNotBlank()) {
            metadata[StateTreeBlueprintKeys.DISPLAY_NAME] = payload.activeBlueprintDisplayName
        }
        if (payload.activeSubGraphId.isNotBlank()) {
            metadata[StateTreeBlueprintKeys.SUBGRAPH_ID] = payload.activeSubGraphId
        }
        if (payload.activeOwnerKind.isNotBlank()) {
            metadata[StateTreeBlueprintKeys.OWNER_KIND] = payload.activeOwnerKind
            metadata[StateTreeBlueprintKeys.SUBGRAPH_OWNER_KIND] = payload.activeOwnerKind
        }
        if (payload.activeOwnerId.isNotBlank()) {
            metadata[StateTreeBlueprintKeys.CURRENT_STATE_ID] = payload.activeOwnerId
            metadata[StateTreeBlueprintKeys.SUBGRAPH_OWNER] = payload.activeOwnerId
        }
        if (payload.activeParentNodeId.isNotBlank()) {
            metadata[StateTreeBlueprintKeys.SUBGRAPH_NODE_ID] = payload.activeParentNodeId
        }
        // Stored under the current screen name and also under the flat name of the new ref, so
        // later lookups by either name find the same metadata; both sidebars are then refreshed.
        MgmcBlueprintEditorSession.remember(blueprintName, session.kind, metadata)
        val activeName = flatStateTreeBlueprintName(payload.activeBlueprintRef)
        if (activeName.isNotBlank()) {
            MgmcBlueprintEditorSession.remember(activeName, session.kind, metadata)
            StateTreeSubGraphBlueprintSidebar.refresh(activeName)
        }
        StateTreeSubGraphBlueprintSidebar.refresh(blueprintName)
    }

    private fun loadParentBlueprintIfOpen(
        blueprint: BlueprintScreen,
        payload: S2CConfirmStateTreeBlueprintDraftPayload
    ) {
        // Only a direct parent that is a state tree blueprint for exactly parentRef is reloaded;
        // further ancestors are not touched.
        val parent = (blueprint.blueprintParent() as? BlueprintScreen) ?: return
        val parentSession = parent.stateTreeMgmcSessionFrom() ?: return
        if (parentSession.metadata[StateTreeBlueprintKeys.REF].orEmpty() == payload.parentRef) {
            parent.loadBlueprintScreen(payload.parentJson)
        }
    }

    /**
     * Reads the private blueprintName field by reflection; any failure gives an empty string, and
     * then no session lookup matches.
     */
    private fun BlueprintScreen.blueprintName(): String =
        runCatching {
            BlueprintScreen::class.java.getDeclaredField("blueprintName").apply { isAccessible = true }.get(this) as? String
        }.getOrNull().orEmpty()

    // Walks up through nested blueprint screens (at most 8 levels) to the owning state tree editor.
    private fun Screen?.stateTreeEditorFrom(): StateTreeEditorScreen? {
        // A BlueprintScreen whose parent cannot be read yields null here, which reaches the else
        // branch and ends the walk.
        var cursor: Screen? = this
        repeat(8) {
            when (val screen = cursor) {
                is StateTreeEditorScreen -> return screen
                is BlueprintScreen -> cursor = screen.blueprintParent()
                else -> return null
            }
        }
        return null
    }

    /**
     * Reads the private parent field by reflection; returns null when the field is missing,
     * unreadable or not a Screen.
     */
    private fun BlueprintScreen.blueprintParent(): Screen? =
        runCatching {
            BlueprintScreen::class.java.getDeclaredField("parent").apply { isAccessible = true }.get(this) as? Screen
        }.getOrNull()

    private fun BlueprintScreen.loadBlueprintScreen(json: String) {
        // Blank JSON is skipped so a missing payload field never clears the open graph.
        if (json.isBlank()) return
        // loadFromNetwork is called by reflection with -1 as its second argument; failures are
        // logged with the blueprint name and not rethrown, so the remaining reload steps still
        // run.
        runCatching {
            BlueprintScreen::class.java
                .getMethod("loadFromNetwork", String::class.java, Long::class.javaPrimitiveType)
                .invoke(this, json, -1L)
        }.onFailure { throwable ->
            DbeNpc.LOGGER.warn("state_tree.subgraph_draft load_blueprint_failed blueprint={}", blueprintName(), throwable)
        }
    }

    /**
     * The ref is trimmed before parsing; an unparsable ref gives an empty name, which callers
     * treat as "do not open or remember".
     */
    private fun flatStateTreeBlueprintName(refText: String): String {
        val ref = ResourceLocation.tryParse(refText.trim()) ?: return ""
        return StateTreeStorageService.flatGeneratedName(ref)
    }
}

/** Metadata keys of state tree sessions in the MGMC blueprint editor. */
private object StateTreeBlueprintKeys {
    /**
     * Same literal as the kind string used in openBlueprint and stateTreeMgmcSessionFrom, so
     * sessions created there pass the kind checks in the draft-confirmation path.
     */
    const val KIND = "state_tree"
    const val TREE_ID = "tree_id"
    /**
     * Stores the ref that applyBlueprintDraftToOpenScreen compares against parentRef and the
     * active refs to choose which screen to reload.
     */
    const val REF = "state_tree_ref"
    /**
     * Holds the owning state id, or a transition id when the owner is a transition.
     */
    const val CURRENT_STATE_ID = "current_state_id"
    const val STATE_IDS = "state_ids"
    const val DISPLAY_NAME = "display_name"
    const val SUBGRAPH_ID = "state_tree_subgraph_id"
    /**
     * Holds the parent node id of the active subgraph, taken from the confirmation payload.
     */
    const val SUBGRAPH_NODE_ID = "state_tree_subgraph_node_id"
    const val OWNER_KIND = "state_tree_owner_kind"
    /**
     * Always written with the same value as OWNER_KIND in this driver.
     */
    const val SUBGRAPH_OWNER_KIND = "state_tree_subgraph_owner_kind"
    const val SUBGRAPH_OWNER = "state_tree_subgraph_owner"
    const val EVENT_NAME = "state_tree_event_name"
    const val EVENT_MEMBER_PORTS = "state_tree_event_member_ports"
}
