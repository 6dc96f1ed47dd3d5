/*
 * Registers every custom network packet the NPC mod sends between client and server with NeoForge,
 * so each one has a wire format and a receiving handler before any connection opens. The register
 * entry point only subscribes a listener. The real work runs once, when NeoForge fires its
 * payload-registration event. The listener then opens one registrar per feature area, such as
 * editor, presets, RTS integration, camera, state tree editing and action runtime. On each
 * registrar it declares which payload types travel server-to-client and which travel
 * client-to-server.
 */
package cn.velvatec.npc.network

import cn.velvatec.action.runtime.sync.ActionHitStopPayload
import cn.velvatec.action.runtime.sync.ActionPlaybackClockSyncPayload
import cn.velvatec.action.runtime.sync.ActionSlotPlaybackRequestCancelSyncPayload
import cn.velvatec.action.runtime.sync.ActionSlotPlaybackRequestSyncPayload
import cn.velvatec.action.runtime.sync.ActionWindowCloseSyncPayload
import cn.velvatec.npc.network.action.C2SActionMappedInputPayload
import cn.velvatec.npc.network.action.S2CActionMappedInputResultPayload
import cn.velvatec.npc.network.camera.C2STargetLockSwitchPayload
import cn.velvatec.npc.network.camera.CameraControlSyncPayload
import cn.velvatec.npc.network.combat_spacing.S2CCombatSpacingSnapshotPayload
import cn.velvatec.npc.network.debug.C2SSetNpcSearchDebugPayload
import cn.velvatec.npc.network.debug.S2CNpcSearchRayDebugPayload
import cn.velvatec.npc.network.debug.S2CNpcSearchScoreDebugPayload
import cn.velvatec.npc.network.editor.animation.C2SSaveAnimationEditorDocumentPayload
import cn.velvatec.npc.network.editor.animation.S2CAnimationEditorSaveResultPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SCopyNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SCreateNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SDeleteNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SReloadNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SRenameNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SRequestNpcAnimationGraphListPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SResolveNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SRollbackNpcAnimationGraphTempFilesPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SSaveNpcAnimationGraphBlendSpacesPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SSaveNpcAnimationGraphConfigPayload
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphEditResultPayload
import cn.velvatec.npc.network.editor.animation_graph.S2CNpcAnimationGraphListPayload
import cn.velvatec.npc.network.editor.basic.C2SDeleteNpcPayload
import cn.velvatec.npc.network.editor.basic.C2SOpenNpcBasicEditorPayload
import cn.velvatec.npc.network.editor.basic.C2SSwitchNpcModelPayload
import cn.velvatec.npc.network.editor.basic.C2SUpdateNpcBasicSettingsPayload
import cn.velvatec.npc.network.editor.basic.S2CNpcModelSwitchResultPayload
import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload
import cn.velvatec.npc.network.editor.basic.S2CRefreshNpcBasicSettingsPayload
import cn.velvatec.npc.network.editor.binding.C2SUpdateNpcStateTreeBindingsPayload
import cn.velvatec.npc.network.editor.equipment.C2SOpenEquipmentMenu
import cn.velvatec.npc.network.editor.equipment.C2SSaveModelEquipmentBindingPayload
import cn.velvatec.npc.network.editor.equipment.S2CModelEquipmentBindingSaveResultPayload
import cn.velvatec.npc.network.editor.faction.C2SCreateFactionPayload
import cn.velvatec.npc.network.editor.faction.C2SDeleteFactionPayload
import cn.velvatec.npc.network.editor.faction.C2SRenameFactionPayload
import cn.velvatec.npc.network.editor.faction.C2SSetFactionRelationPayload
import cn.velvatec.npc.network.editor.faction.C2SSetNpcFactionPayload
import cn.velvatec.npc.network.editor.faction.S2CSyncFactionLibraryPayload
import cn.velvatec.npc.network.editor.player.C2SRequestPlayerWorkspaceSnapshotPayload
import cn.velvatec.npc.network.editor.player.C2SSwitchPlayerModelPayload
import cn.velvatec.npc.network.editor.player.C2SUnbindPlayerAnimationGraphPayload
import cn.velvatec.npc.network.editor.player.C2SUpdatePlayerBasicSettingsPayload
import cn.velvatec.npc.network.editor.player.C2SUpdatePlayerStateTreeBindingsPayload
import cn.velvatec.npc.network.editor.player.S2COpenPlayerBasicEditorPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerAnimationGraphUnbindResultPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerModelSwitchResultPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerStateTreeBindingsResultPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerWorkspaceSnapshotPayload
import cn.velvatec.npc.network.editor.state_tree.C2SConfirmStateTreeBlueprintDraftPayload
import cn.velvatec.npc.network.editor.state_tree.C2SCopyStateTreeDocumentPayload
import cn.velvatec.npc.network.editor.state_tree.C2SCopyStateTreePackagePayload
import cn.velvatec.npc.network.editor.state_tree.C2SCreateStateTreeDocumentPayload
import cn.velvatec.npc.network.editor.state_tree.C2SCreateStateTreePackagePayload
import cn.velvatec.npc.network.editor.state_tree.C2SDeleteStateTreeDocumentPayload
import cn.velvatec.npc.network.editor.state_tree.C2SDeleteStateTreePackagePayload
import cn.velvatec.npc.network.editor.state_tree.C2SDiscardStateTreeBlueprintDraftsPayload
import cn.velvatec.npc.network.editor.state_tree.C2SOpenStateTreeBlueprintPayload
import cn.velvatec.npc.network.editor.state_tree.C2SOpenStateTreeEditorPayload
import cn.velvatec.npc.network.editor.state_tree.C2SOpenStateTreeSubGraphPayload
import cn.velvatec.npc.network.editor.state_tree.C2SRenameStateTreeDisplayNamePayload
import cn.velvatec.npc.network.editor.state_tree.C2SRenameStateTreePackagePayload
import cn.velvatec.npc.network.editor.state_tree.C2SSaveStateTreeDocumentPayload
import cn.velvatec.npc.network.editor.state_tree.C2SSetDefaultStateTreePayload
import cn.velvatec.npc.network.editor.state_tree.S2CConfirmStateTreeBlueprintDraftPayload
import cn.velvatec.npc.network.editor.state_tree.S2COpenStateTreeBlueprintPayload
import cn.velvatec.npc.network.editor.state_tree.S2COpenStateTreeEditorPayload
import cn.velvatec.npc.network.editor.state_tree.S2CStateTreeOperationResultPayload
import cn.velvatec.npc.network.editor.state_tree.S2CStateTreeSaveResultPayload
import cn.velvatec.npc.network.movement.S2CStartPrecisionMovementPayload
import cn.velvatec.npc.network.preset.C2SCopyNpcTemplatePayload
import cn.velvatec.npc.network.preset.C2SDeleteNpcTemplatePayload
import cn.velvatec.npc.network.preset.C2SLoadNpcTemplatePayload
import cn.velvatec.npc.network.preset.C2SSaveNpcTemplatePayload
import cn.velvatec.npc.network.preset.S2CNpcTemplateOperationResultPayload
import cn.velvatec.npc.network.preset.S2COpenNpcCopyWandScreenPayload
import cn.velvatec.npc.network.rts.C2SRtsNpcManagePayload
import cn.velvatec.particle.network.ParticleEffectPlayPayload
import cn.velvatec.particle.network.ParticleEffectStopEmittingPayload
import cn.velvatec.particle.network.ParticleEffectStopPayload
import cn.velvatec.particle.network.ParticleEffectTransformPayload
import cn.velvatec.npc.network.rts.C2SRtsNpcPlacePayload
import cn.velvatec.npc.network.rts.S2CRtsNpcManageResultPayload
import cn.velvatec.npc.network.rts.S2CRtsNpcPlaceResultPayload
import cn.velvatec.npc.network.state_tree.C2SStateTreeInputKeyPayload
import cn.velvatec.npc.network.state_tree.S2CPerformCurrentPlayerJumpPayload
import cn.velvatec.npc.network.state_tree.S2CSetPlayerBlockOutlineSuppressedPayload
import cn.velvatec.npc.network.state_tree.S2CSetPlayerMovementSpeedTransitionPayload
import cn.velvatec.npc.network.state_tree.S2CSetVanillaPlayerJumpSuppressedPayload
import cn.velvatec.npc.network.state_tree.S2CSetVanillaPlayerLeftClickSuppressedPayload
import cn.velvatec.npc.network.ui.C2SApplyNpcUiSettingsPayload
import cn.velvatec.npc.network.ui.C2SRequestNpcUiSnapshotPayload
import cn.velvatec.npc.network.ui.C2SSyncNpcUiSettingsPayload
import cn.velvatec.npc.network.ui.S2CNpcUiRequestFailurePayload
import cn.velvatec.npc.network.ui.S2CNpcUiSnapshotPayload

import kotlin.jvm.JvmStatic

import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent

/**
 * NPC 模组网络负载的注册入口。
 */
object NpcNetworkPayloads {

    @JvmStatic
    fun register(bus: IEventBus) {
        // Only subscribes. Nothing is registered until the event fires. Calling register a second
        // time adds a second listener, and every payload type below would then be registered
        // twice.
        bus.addListener(::onRegisterPayloads)
    }

    /**
     * Each call below pairs a payload's TYPE (its id), its STREAM_CODEC (how it is written to and
     * read from the buffer) and the method NeoForge invokes with the decoded payload and its
     * context. playToClient declares a payload the server sends and the client handles.
     * playToServer declares the reverse. No executesOn call appears, so every handler here keeps
     * the registrar's default thread.
     */
    private fun onRegisterPayloads(event: RegisterPayloadHandlersEvent) {
        // The string given to event.registrar is the NeoForge network version for every payload
        // registered through that registrar. Client and server must agree on it during connection
        // negotiation. None of these registrars is made optional, so each payload is required.
        // Changing one of these strings on only one side of a connection makes that connection
        // fail.
        val editorRegistrar = event.registrar("editor")
        // The editor registrar groups several editors on one version: NPC basic settings, player
        // settings and workspace, factions, model switching, animation graph unbinding and
        // equipment binding. A change to any one of these payload formats should go with a change
        // to the "editor" string.
        editorRegistrar.playToClient(
            S2COpenNpcBasicEditorPayload.TYPE,
            S2COpenNpcBasicEditorPayload.STREAM_CODEC,
            S2COpenNpcBasicEditorPayload::handle
        )
        // Client-bound, like the editor open payload above it. The handler referenced here runs on
        // the client only.
        editorRegistrar.playToClient(
            S2CRefreshNpcBasicSettingsPayload.TYPE,
            S2CRefreshNpcBasicSettingsPayload.STREAM_CODEC,
            S2CRefreshNpcBasicSettingsPayload::handle
        )
        editorRegistrar.playToClient(
            S2COpenPlayerBasicEditorPayload.TYPE,
            S2COpenPlayerBasicEditorPayload.STREAM_CODEC,
            S2COpenPlayerBasicEditorPayload::handle
        )
        // Client-bound snapshot. The matching client-bound request,
        // C2SRequestPlayerWorkspaceSnapshotPayload, is registered further down on this same
        // registrar, so both directions share the "editor" version.
        editorRegistrar.playToClient(
            S2CPlayerWorkspaceSnapshotPayload.TYPE,
            S2CPlayerWorkspaceSnapshotPayload.STREAM_CODEC,
            S2CPlayerWorkspaceSnapshotPayload::handle
        )
        editorRegistrar.playToClient(
            S2CPlayerStateTreeBindingsResultPayload.TYPE,
            S2CPlayerStateTreeBindingsResultPayload.STREAM_CODEC,
            S2CPlayerStateTreeBindingsResultPayload::handle
        )
        // The faction library sync is client-bound. The faction edits that may lead to it, such as
        // create, delete, rename, set relation and set NPC faction, are registered as server-bound
        // further down under the same version.
        editorRegistrar.playToClient(
            S2CSyncFactionLibraryPayload.TYPE,
            S2CSyncFactionLibraryPayload.STREAM_CODEC,
            S2CSyncFactionLibraryPayload::handle
        )
        // From here the server-bound editor payloads begin. Their handlers run on the server
        // whenever any connected client sends them, so each handler receives whatever the client's
        // codec produced.
        editorRegistrar.playToServer(
            C2SOpenNpcBasicEditorPayload.TYPE,
            C2SOpenNpcBasicEditorPayload.STREAM_CODEC,
            C2SOpenNpcBasicEditorPayload::handle
        )
        editorRegistrar.playToServer(
            C2SUpdateNpcBasicSettingsPayload.TYPE,
            C2SUpdateNpcBasicSettingsPayload.STREAM_CODEC,
            C2SUpdateNpcBasicSettingsPayload::handle
        )
        editorRegistrar.playToServer(
            C2SUpdatePlayerBasicSettingsPayload.TYPE,
            C2SUpdatePlayerBasicSettingsPayload.STREAM_CODEC,
            C2SUpdatePlayerBasicSettingsPayload::handle
        )
        // Player state tree binding updates go server-bound. The client-bound
        // S2CPlayerStateTreeBindingsResultPayload registered earlier is their counterpart in name,
        // under the same version.
        editorRegistrar.playToServer(
            C2SUpdatePlayerStateTreeBindingsPayload.TYPE,
            C2SUpdatePlayerStateTreeBindingsPayload.STREAM_CODEC,
            C2SUpdatePlayerStateTreeBindingsPayload::handle
        )
        editorRegistrar.playToServer(
            C2SRequestPlayerWorkspaceSnapshotPayload.TYPE,
            C2SRequestPlayerWorkspaceSnapshotPayload.STREAM_CODEC,
            C2SRequestPlayerWorkspaceSnapshotPayload::handle
        )
        // Server-bound deletion request. The handler is the only place that decides what the
        // incoming payload is allowed to remove.
        editorRegistrar.playToServer(
            C2SDeleteNpcPayload.TYPE,
            C2SDeleteNpcPayload.STREAM_CODEC,
            C2SDeleteNpcPayload::handle
        )
        // The five faction payloads here all use the editor registrar and its version, not a
        // registrar of their own.
        editorRegistrar.playToServer(
            C2SSetNpcFactionPayload.TYPE,
            C2SSetNpcFactionPayload.STREAM_CODEC,
            C2SSetNpcFactionPayload::handle
        )
        editorRegistrar.playToServer(
            C2SSetFactionRelationPayload.TYPE,
            C2SSetFactionRelationPayload.STREAM_CODEC,
            C2SSetFactionRelationPayload::handle
        )
        editorRegistrar.playToServer(
            C2SCreateFactionPayload.TYPE,
            C2SCreateFactionPayload.STREAM_CODEC,
            C2SCreateFactionPayload::handle
        )
        editorRegistrar.playToServer(
            C2SDeleteFactionPayload.TYPE,
            C2SDeleteFactionPayload.STREAM_CODEC,
            C2SDeleteFactionPayload::handle
        )
        editorRegistrar.playToServer(
            C2SRenameFactionPayload.TYPE,
            C2SRenameFactionPayload.STREAM_CODEC,
            C2SRenameFactionPayload::handle
        )
        // NPC state tree binding updates go server-bound. Unlike the player variant, no result
        // payload for them is registered in this method.
        editorRegistrar.playToServer(
            C2SUpdateNpcStateTreeBindingsPayload.TYPE,
            C2SUpdateNpcStateTreeBindingsPayload.STREAM_CODEC,
            C2SUpdateNpcStateTreeBindingsPayload::handle
        )
        // The model switch requests for NPCs and players, and the animation graph unbind request,
        // are server-bound. Each has a client-bound result type registered just below.
        editorRegistrar.playToServer(
            C2SSwitchNpcModelPayload.TYPE,
            C2SSwitchNpcModelPayload.STREAM_CODEC,
            C2SSwitchNpcModelPayload::handle
        )
        editorRegistrar.playToServer(
            C2SSwitchPlayerModelPayload.TYPE,
            C2SSwitchPlayerModelPayload.STREAM_CODEC,
            C2SSwitchPlayerModelPayload::handle
        )
        editorRegistrar.playToServer(
            C2SUnbindPlayerAnimationGraphPayload.TYPE,
            C2SUnbindPlayerAnimationGraphPayload.STREAM_CODEC,
            C2SUnbindPlayerAnimationGraphPayload::handle
        )
        // Client-bound result payloads for the three requests above. Registration order within a
        // registrar does not tie a result to its request. Only the handlers' own code does that.
        editorRegistrar.playToClient(
            S2CNpcModelSwitchResultPayload.TYPE,
            S2CNpcModelSwitchResultPayload.STREAM_CODEC,
            S2CNpcModelSwitchResultPayload::handle
        )
        editorRegistrar.playToClient(
            S2CPlayerModelSwitchResultPayload.TYPE,
            S2CPlayerModelSwitchResultPayload.STREAM_CODEC,
            S2CPlayerModelSwitchResultPayload::handle
        )
        editorRegistrar.playToClient(
            S2CPlayerAnimationGraphUnbindResultPayload.TYPE,
            S2CPlayerAnimationGraphUnbindResultPayload.STREAM_CODEC,
            S2CPlayerAnimationGraphUnbindResultPayload::handle
        )
        // Equipment binding: the save request and the open-menu request are server-bound, and the
        // save result is client-bound. C2SOpenEquipmentMenu lacks the Payload suffix but is
        // registered the same way as every other type.
        editorRegistrar.playToServer(
            C2SSaveModelEquipmentBindingPayload.TYPE,
            C2SSaveModelEquipmentBindingPayload.STREAM_CODEC,
            C2SSaveModelEquipmentBindingPayload::handle
        )
        editorRegistrar.playToServer(
            C2SOpenEquipmentMenu.TYPE,
            C2SOpenEquipmentMenu.STREAM_CODEC,
            C2SOpenEquipmentMenu::handle
        )
        editorRegistrar.playToClient(
            S2CModelEquipmentBindingSaveResultPayload.TYPE,
            S2CModelEquipmentBindingSaveResultPayload.STREAM_CODEC,
            S2CModelEquipmentBindingSaveResultPayload::handle
        )

        // The preset registrar covers NPC templates: save, load, delete and copy go server-bound,
        // while the copy-wand screen opener and the shared operation result go client-bound.
        val presetRegistrar = event.registrar("preset")
        presetRegistrar.playToClient(
            S2COpenNpcCopyWandScreenPayload.TYPE,
            S2COpenNpcCopyWandScreenPayload.STREAM_CODEC,
            S2COpenNpcCopyWandScreenPayload::handle
        )
        // The four template operations (save, load, delete, copy) have no result type of their
        // own. They share the single client-bound S2CNpcTemplateOperationResultPayload registered
        // after them.
        presetRegistrar.playToServer(
            C2SSaveNpcTemplatePayload.TYPE,
            C2SSaveNpcTemplatePayload.STREAM_CODEC,
            C2SSaveNpcTemplatePayload::handle
        )
        presetRegistrar.playToServer(
            C2SLoadNpcTemplatePayload.TYPE,
            C2SLoadNpcTemplatePayload.STREAM_CODEC,
            C2SLoadNpcTemplatePayload::handle
        )
        presetRegistrar.playToServer(
            C2SDeleteNpcTemplatePayload.TYPE,
            C2SDeleteNpcTemplatePayload.STREAM_CODEC,
            C2SDeleteNpcTemplatePayload::handle
        )
        presetRegistrar.playToServer(
            C2SCopyNpcTemplatePayload.TYPE,
            C2SCopyNpcTemplatePayload.STREAM_CODEC,
            C2SCopyNpcTemplatePayload::handle
        )
        presetRegistrar.playToClient(
            S2CNpcTemplateOperationResultPayload.TYPE,
            S2CNpcTemplateOperationResultPayload.STREAM_CODEC,
            S2CNpcTemplateOperationResultPayload::handle
        )

        // The RTS integration registrar has two requests, placing and managing NPCs. Each has its
        // own client-bound result type, registered right after both requests.
        val rtsIntegrationRegistrar = event.registrar("rts_integration")
        rtsIntegrationRegistrar.playToServer(
            C2SRtsNpcPlacePayload.TYPE,
            C2SRtsNpcPlacePayload.STREAM_CODEC,
            C2SRtsNpcPlacePayload::handle
        )
        rtsIntegrationRegistrar.playToServer(
            C2SRtsNpcManagePayload.TYPE,
            C2SRtsNpcManagePayload.STREAM_CODEC,
            C2SRtsNpcManagePayload::handle
        )
        rtsIntegrationRegistrar.playToClient(
            S2CRtsNpcManageResultPayload.TYPE,
            S2CRtsNpcManageResultPayload.STREAM_CODEC,
            S2CRtsNpcManageResultPayload::handle
        )
        rtsIntegrationRegistrar.playToClient(
            S2CRtsNpcPlaceResultPayload.TYPE,
            S2CRtsNpcPlaceResultPayload.STREAM_CODEC,
            S2CRtsNpcPlaceResultPayload::handle
        )

        // The npc_ui registrar separates requesting a snapshot, applying settings and syncing
        // settings into three server-bound types. The client-bound side has two types: a snapshot
        // reply and a failure reply.
        val npcUiRegistrar = event.registrar("npc_ui")
        npcUiRegistrar.playToServer(
            C2SRequestNpcUiSnapshotPayload.TYPE,
            C2SRequestNpcUiSnapshotPayload.STREAM_CODEC,
            C2SRequestNpcUiSnapshotPayload::handle
        )
        npcUiRegistrar.playToServer(
            C2SApplyNpcUiSettingsPayload.TYPE,
            C2SApplyNpcUiSettingsPayload.STREAM_CODEC,
            C2SApplyNpcUiSettingsPayload::handle
        )
        npcUiRegistrar.playToServer(
            C2SSyncNpcUiSettingsPayload.TYPE,
            C2SSyncNpcUiSettingsPayload.STREAM_CODEC,
            C2SSyncNpcUiSettingsPayload::handle
        )
        npcUiRegistrar.playToClient(
            S2CNpcUiSnapshotPayload.TYPE,
            S2CNpcUiSnapshotPayload.STREAM_CODEC,
            S2CNpcUiSnapshotPayload::handle
        )
        // A separate failure payload lets the client tell a refused UI request apart from a
        // snapshot reply by type alone, without inspecting fields.
        npcUiRegistrar.playToClient(
            S2CNpcUiRequestFailurePayload.TYPE,
            S2CNpcUiRequestFailurePayload.STREAM_CODEC,
            S2CNpcUiRequestFailurePayload::handle
        )

        // The camera registrar holds a client-bound camera control sync and a server-bound target
        // lock switch, so the camera state flows in both directions under one version.
        val cameraRegistrar = event.registrar("camera")
        cameraRegistrar.playToClient(
            CameraControlSyncPayload.TYPE,
            CameraControlSyncPayload.STREAM_CODEC,
            CameraControlSyncPayload::handle
        )
        cameraRegistrar.playToServer(
            C2STargetLockSwitchPayload.TYPE,
            C2STargetLockSwitchPayload.STREAM_CODEC,
            C2STargetLockSwitchPayload::handle
        )

        // Movement and combat spacing each get a registrar holding a single client-bound payload.
        // Their version strings can therefore be changed without affecting any other group.
        val movementRegistrar = event.registrar("movement")
        movementRegistrar.playToClient(
            S2CStartPrecisionMovementPayload.TYPE,
            S2CStartPrecisionMovementPayload.STREAM_CODEC,
            S2CStartPrecisionMovementPayload::handle
        )

        // The combat spacing snapshot is client-bound only. No client message in this method asks
        // for it.
        val combatSpacingRegistrar = event.registrar("combat_spacing")
        combatSpacingRegistrar.playToClient(
            S2CCombatSpacingSnapshotPayload.TYPE,
            S2CCombatSpacingSnapshotPayload.STREAM_CODEC,
            S2CCombatSpacingSnapshotPayload::handle
        )

        // The state_tree_editor registrar is the largest group. It holds state tree document and
        // package management, blueprint drafts, sub-graphs and also every animation graph payload.
        // Any format change in either area should go with a new "state_tree_editor" string.
        val stateTreeEditorRegistrar = event.registrar("state_tree_editor")
        // The document and package operations from here to the set-default call are server-bound.
        // Their outcomes come back on the two client-bound types registered right after them.
        stateTreeEditorRegistrar.playToServer(
            C2SOpenStateTreeEditorPayload.TYPE,
            C2SOpenStateTreeEditorPayload.STREAM_CODEC,
            C2SOpenStateTreeEditorPayload::handle
        )
        stateTreeEditorRegistrar.playToServer(
            C2SCreateStateTreeDocumentPayload.TYPE,
            C2SCreateStateTreeDocumentPayload.STREAM_CODEC,
            C2SCreateStateTreeDocumentPayload::handle
        )
        stateTreeEditorRegistrar.playToServer(
            C2SCreateStateTreePackagePayload.TYPE,
            C2SCreateStateTreePackagePayload.STREAM_CODEC,
            C2SCreateStateTreePackagePayload::handle
        )
        stateTreeEditorRegistrar.playToServer(
            C2SCopyStateTreeDocumentPayload.TYPE,
            C2SCopyStateTreeDocumentPayload.STREAM_CODEC,
            C2SCopyStateTreeDocumentPayload::handle
        )
        stateTreeEditorRegistrar.playToServer(
            C2SCopyStateTreePackagePayload.TYPE,
            C2SCopyStateTreePackagePayload.STREAM_CODEC,
            C2SCopyStateTreePackagePayload::handle
        )
        stateTreeEditorRegistrar.playToServer(
            C2SRenameStateTreePackagePayload.TYPE,
            C2SRenameStateTreePackagePayload.STREAM_CODEC,
            C2SRenameStateTreePackagePayload::handle
        )
        stateTreeEditorRegistrar.playToServer(
            C2SRenameStateTreeDisplayNamePayload.TYPE,
            C2SRenameStateTreeDisplayNamePayload.STREAM_CODEC,
            C2SRenameStateTreeDisplayNamePayload::handle
        )
        stateTreeEditorRegistrar.playToServer(
            C2SDeleteStateTreePackagePayload.TYPE,
            C2SDeleteStateTreePackagePayload.STREAM_CODEC,
            C2SDeleteStateTreePackagePayload::handle
        )
        stateTreeEditorRegistrar.playToServer(
            C2SDeleteStateTreeDocumentPayload.TYPE,
            C2SDeleteStateTreeDocumentPayload.STREAM_CODEC,
            C2SDeleteStateTreeDocumentPayload::handle
        )
        stateTreeEditorRegistrar.playToServer(
            C2SSetDefaultStateTreePayload.TYPE,
            C2SSetDefaultStateTreePayload.STREAM_CODEC,
            C2SSetDefaultStateTreePayload::handle
        )
        // The editor open reply and the generic operation result are the client-bound counterparts
        // of the create, copy, rename, delete and set-default requests above.
        stateTreeEditorRegistrar.playToClient(
            S2COpenStateTreeEditorPayload.TYPE,
            S2COpenStateTreeEditorPayload.STREAM_CODEC,
            S2COpenStateTreeEditorPayload::handle
        )
        stateTreeEditorRegistrar.playToClient(
            S2CStateTreeOperationResultPayload.TYPE,
            S2CStateTreeOperationResultPayload.STREAM_CODEC,
            S2CStateTreeOperationResultPayload::handle
        )
        // Saving and the two blueprint-draft actions are server-bound. Save results and draft
        // confirmations each come back on their own client-bound type, registered below.
        stateTreeEditorRegistrar.playToServer(
            C2SSaveStateTreeDocumentPayload.TYPE,
            C2SSaveStateTreeDocumentPayload.STREAM_CODEC,
            C2SSaveStateTreeDocumentPayload::handle
        )
        stateTreeEditorRegistrar.playToServer(
            C2SConfirmStateTreeBlueprintDraftPayload.TYPE,
            C2SConfirmStateTreeBlueprintDraftPayload.STREAM_CODEC,
            C2SConfirmStateTreeBlueprintDraftPayload::handle
        )
        stateTreeEditorRegistrar.playToServer(
            C2SDiscardStateTreeBlueprintDraftsPayload.TYPE,
            C2SDiscardStateTreeBlueprintDraftsPayload.STREAM_CODEC,
            C2SDiscardStateTreeBlueprintDraftsPayload::handle
        )
        stateTreeEditorRegistrar.playToClient(
            S2CStateTreeSaveResultPayload.TYPE,
            S2CStateTreeSaveResultPayload.STREAM_CODEC,
            S2CStateTreeSaveResultPayload::handle
        )
        // The draft confirmation has both a server-bound (C2S) and a client-bound (S2C) type. They
        // are distinct TYPEs, so both can live on one registrar.
        stateTreeEditorRegistrar.playToClient(
            S2CConfirmStateTreeBlueprintDraftPayload.TYPE,
            S2CConfirmStateTreeBlueprintDraftPayload.STREAM_CODEC,
            S2CConfirmStateTreeBlueprintDraftPayload::handle
        )
        // Opening a blueprint and opening a sub-graph are both server-bound, yet only one
        // client-bound open type, S2COpenStateTreeBlueprintPayload, follows them in this method.
        stateTreeEditorRegistrar.playToServer(
            C2SOpenStateTreeBlueprintPayload.TYPE,
            C2SOpenStateTreeBlueprintPayload.STREAM_CODEC,
            C2SOpenStateTreeBlueprintPayload::handle
        )
        stateTreeEditorRegistrar.playToServer(
            C2SOpenStateTreeSubGraphPayload.TYPE,
            C2SOpenStateTreeSubGraphPayload.STREAM_CODEC,
            C2SOpenStateTreeSubGraphPayload::handle
        )
        stateTreeEditorRegistrar.playToClient(
            S2COpenStateTreeBlueprintPayload.TYPE,
            S2COpenStateTreeBlueprintPayload.STREAM_CODEC,
            S2COpenStateTreeBlueprintPayload::handle
        )
        // The animation graph operations are registered on the state tree editor registrar, not on
        // the animation_editor one. They are version-locked together with state tree editing.
        stateTreeEditorRegistrar.playToServer(
            C2SCreateNpcAnimationGraphPayload.TYPE,
            C2SCreateNpcAnimationGraphPayload.STREAM_CODEC,
            C2SCreateNpcAnimationGraphPayload::handle
        )
        stateTreeEditorRegistrar.playToServer(
            C2SCopyNpcAnimationGraphPayload.TYPE,
            C2SCopyNpcAnimationGraphPayload.STREAM_CODEC,
            C2SCopyNpcAnimationGraphPayload::handle
        )
        stateTreeEditorRegistrar.playToServer(
            C2SDeleteNpcAnimationGraphPayload.TYPE,
            C2SDeleteNpcAnimationGraphPayload.STREAM_CODEC,
            C2SDeleteNpcAnimationGraphPayload::handle
        )
        stateTreeEditorRegistrar.playToServer(
            C2SResolveNpcAnimationGraphPayload.TYPE,
            C2SResolveNpcAnimationGraphPayload.STREAM_CODEC,
            C2SResolveNpcAnimationGraphPayload::handle
        )
        // The rollback of temporary files and the reload request are server-bound like the other
        // graph edits. What they touch on disk is decided only by their handlers.
        stateTreeEditorRegistrar.playToServer(
            C2SRollbackNpcAnimationGraphTempFilesPayload.TYPE,
            C2SRollbackNpcAnimationGraphTempFilesPayload.STREAM_CODEC,
            C2SRollbackNpcAnimationGraphTempFilesPayload::handle
        )
        stateTreeEditorRegistrar.playToServer(
            C2SReloadNpcAnimationGraphPayload.TYPE,
            C2SReloadNpcAnimationGraphPayload.STREAM_CODEC,
            C2SReloadNpcAnimationGraphPayload::handle
        )
        stateTreeEditorRegistrar.playToServer(
            C2SRenameNpcAnimationGraphPayload.TYPE,
            C2SRenameNpcAnimationGraphPayload.STREAM_CODEC,
            C2SRenameNpcAnimationGraphPayload::handle
        )
        stateTreeEditorRegistrar.playToServer(
            C2SSaveNpcAnimationGraphConfigPayload.TYPE,
            C2SSaveNpcAnimationGraphConfigPayload.STREAM_CODEC,
            C2SSaveNpcAnimationGraphConfigPayload::handle
        )
        stateTreeEditorRegistrar.playToServer(
            C2SSaveNpcAnimationGraphBlendSpacesPayload.TYPE,
            C2SSaveNpcAnimationGraphBlendSpacesPayload.STREAM_CODEC,
            C2SSaveNpcAnimationGraphBlendSpacesPayload::handle
        )
        // The graph list request is server-bound. Its reply, S2CNpcAnimationGraphListPayload, and
        // a general edit result for the graph operations above are the two client-bound types that
        // follow.
        stateTreeEditorRegistrar.playToServer(
            C2SRequestNpcAnimationGraphListPayload.TYPE,
            C2SRequestNpcAnimationGraphListPayload.STREAM_CODEC,
            C2SRequestNpcAnimationGraphListPayload::handle
        )
        stateTreeEditorRegistrar.playToClient(
            S2CNpcAnimationGraphListPayload.TYPE,
            S2CNpcAnimationGraphListPayload.STREAM_CODEC,
            S2CNpcAnimationGraphListPayload::handle
        )
        stateTreeEditorRegistrar.playToClient(
            S2CNpcAnimationGraphEditResultPayload.TYPE,
            S2CNpcAnimationGraphEditResultPayload.STREAM_CODEC,
            S2CNpcAnimationGraphEditResultPayload::handle
        )

        // The animation_editor registrar holds only a document save request and its result, so its
        // version is independent of the state tree and graph editors.
        val animationEditorRegistrar = event.registrar("animation_editor")
        animationEditorRegistrar.playToServer(
            C2SSaveAnimationEditorDocumentPayload.TYPE,
            C2SSaveAnimationEditorDocumentPayload.STREAM_CODEC,
            C2SSaveAnimationEditorDocumentPayload::handle
        )
        animationEditorRegistrar.playToClient(
            S2CAnimationEditorSaveResultPayload.TYPE,
            S2CAnimationEditorSaveResultPayload.STREAM_CODEC,
            S2CAnimationEditorSaveResultPayload::handle
        )

        // The action_runtime registrar carries mapped input from client to server and its result
        // back. Its remaining types are all client-bound playback synchronisation: hit stop, slot
        // playback requests and cancels, playback clock and window close.
        val actionRuntimeRegistrar = event.registrar("action_runtime")
        actionRuntimeRegistrar.playToServer(
            C2SActionMappedInputPayload.TYPE,
            C2SActionMappedInputPayload.STREAM_CODEC,
            C2SActionMappedInputPayload::handle
        )
        actionRuntimeRegistrar.playToClient(
            S2CActionMappedInputResultPayload.TYPE,
            S2CActionMappedInputResultPayload.STREAM_CODEC,
            S2CActionMappedInputResultPayload::handle
        )
        actionRuntimeRegistrar.playToClient(
            ActionHitStopPayload.TYPE,
            ActionHitStopPayload.STREAM_CODEC,
            ActionHitStopPayload::handle
        )
        // These four action sync payloads bind handleInClient rather than handle. The method name
        // differs, but each reference must still fit the same handler shape of payload plus
        // context that playToClient expects.
        actionRuntimeRegistrar.playToClient(
            ActionSlotPlaybackRequestSyncPayload.TYPE,
            ActionSlotPlaybackRequestSyncPayload.STREAM_CODEC,
            ActionSlotPlaybackRequestSyncPayload::handleInClient
        )
        actionRuntimeRegistrar.playToClient(
            ActionSlotPlaybackRequestCancelSyncPayload.TYPE,
            ActionSlotPlaybackRequestCancelSyncPayload.STREAM_CODEC,
            ActionSlotPlaybackRequestCancelSyncPayload::handleInClient
        )
        actionRuntimeRegistrar.playToClient(
            ActionPlaybackClockSyncPayload.TYPE,
            ActionPlaybackClockSyncPayload.STREAM_CODEC,
            ActionPlaybackClockSyncPayload::handleInClient
        )
        actionRuntimeRegistrar.playToClient(
            ActionWindowCloseSyncPayload.TYPE,
            ActionWindowCloseSyncPayload.STREAM_CODEC,
            ActionWindowCloseSyncPayload::handleInClient
        )

        // Particle effects the server plays (action particle windows) reach the clients near them.
        val particleRegistrar = event.registrar("particle")
        // All four particle payloads are client-bound and use handleInClient. The client can only
        // play, stop, stop emitting or move an effect when the server says so, because no particle
        // request is registered server-bound.
        particleRegistrar.playToClient(ParticleEffectPlayPayload.TYPE, ParticleEffectPlayPayload.STREAM_CODEC, ParticleEffectPlayPayload::handleInClient)
        particleRegistrar.playToClient(ParticleEffectStopPayload.TYPE, ParticleEffectStopPayload.STREAM_CODEC, ParticleEffectStopPayload::handleInClient)
        particleRegistrar.playToClient(ParticleEffectStopEmittingPayload.TYPE, ParticleEffectStopEmittingPayload.STREAM_CODEC, ParticleEffectStopEmittingPayload::handleInClient)
        particleRegistrar.playToClient(ParticleEffectTransformPayload.TYPE, ParticleEffectTransformPayload.STREAM_CODEC, ParticleEffectTransformPayload::handleInClient)

        // The state tree runtime registrar takes one server-bound input key message. The server
        // uses its client-bound payloads to switch client-side behaviour on the player, such as
        // jump and left-click suppression, a forced jump, block outline suppression and a movement
        // speed transition.
        val stateTreeRuntimeRegistrar = event.registrar("state_tree_runtime")
        stateTreeRuntimeRegistrar.playToServer(
            C2SStateTreeInputKeyPayload.TYPE,
            C2SStateTreeInputKeyPayload.STREAM_CODEC,
            C2SStateTreeInputKeyPayload::handle
        )
        // The suppression payloads are client-bound toggles. Whatever state they set lives on the
        // client until another payload of the same type changes it.
        stateTreeRuntimeRegistrar.playToClient(
            S2CSetVanillaPlayerJumpSuppressedPayload.TYPE,
            S2CSetVanillaPlayerJumpSuppressedPayload.STREAM_CODEC,
            S2CSetVanillaPlayerJumpSuppressedPayload::handle
        )
        stateTreeRuntimeRegistrar.playToClient(
            S2CSetVanillaPlayerLeftClickSuppressedPayload.TYPE,
            S2CSetVanillaPlayerLeftClickSuppressedPayload.STREAM_CODEC,
            S2CSetVanillaPlayerLeftClickSuppressedPayload::handle
        )
        stateTreeRuntimeRegistrar.playToClient(
            S2CPerformCurrentPlayerJumpPayload.TYPE,
            S2CPerformCurrentPlayerJumpPayload.STREAM_CODEC,
            S2CPerformCurrentPlayerJumpPayload::handle
        )
        stateTreeRuntimeRegistrar.playToClient(
            S2CSetPlayerBlockOutlineSuppressedPayload.TYPE,
            S2CSetPlayerBlockOutlineSuppressedPayload.STREAM_CODEC,
            S2CSetPlayerBlockOutlineSuppressedPayload::handle
        )
        stateTreeRuntimeRegistrar.playToClient(
            S2CSetPlayerMovementSpeedTransitionPayload.TYPE,
            S2CSetPlayerMovementSpeedTransitionPayload.STREAM_CODEC,
            S2CSetPlayerMovementSpeedTransitionPayload::handle
        )

        // The search_debug registrar lets a client turn NPC search debugging on or off with a
        // server-bound message. The server then sends ray and score debug data back on two
        // client-bound types.
        val debugRegistrar = event.registrar("search_debug")
        debugRegistrar.playToServer(
            C2SSetNpcSearchDebugPayload.TYPE,
            C2SSetNpcSearchDebugPayload.STREAM_CODEC,
            C2SSetNpcSearchDebugPayload::handle
        )
        // The ray and score debug payloads are registered whether or not debugging is on. Only the
        // server's own sending code decides when they are actually sent.
        debugRegistrar.playToClient(
            S2CNpcSearchRayDebugPayload.TYPE,
            S2CNpcSearchRayDebugPayload.STREAM_CODEC,
            S2CNpcSearchRayDebugPayload::handle
        )
        debugRegistrar.playToClient(
            S2CNpcSearchScoreDebugPayload.TYPE,
            S2CNpcSearchScoreDebugPayload.STREAM_CODEC,
            S2CNpcSearchScoreDebugPayload::handle
        )
    }
}
