/*
 * Keeps the client's side of placing NPC templates and managing placed NPCs from an RTS-style
 * camera, and drives that camera for a workspace menu. A menu session moves through CLOSED, OPEN
 * and CLOSING. beginMenuCameraSession opens it, ensureMenuCamera captures the vanilla camera and
 * requests a toggle, beginMenuCameraRelease requests the toggle back, and finishMenuCameraSession
 * closes it. A tick listener feeds changes of the RTS controller's enabled flag to
 * onCameraStateApplied, which finishes pending closes and records an entity for a one-time eye
 * height restore. Placement and manage actions send the camera position and cursor ray with a
 * sequence id, and only the server result with the matching id is applied.
 */
package cn.velvatec.npc.integration.rts.client

import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.network.rts.C2SRtsNpcManagePayload
import cn.velvatec.npc.network.rts.C2SRtsNpcPlacePayload
import cn.velvatec.npc.network.rts.S2CRtsNpcManageResultPayload
import cn.velvatec.npc.network.rts.S2CRtsNpcPlaceResultPayload
import cn.velvatec.npc.network.ui.NpcEditableSettingsPayload
import cn.velvatec.ui.workspace.DbeWorkspaceScreen

import com.rtsbuilding.rtsbuilding.client.controller.ClientRtsController
import com.rtsbuilding.rtsbuilding.client.network.RtsClientPacketGateway
import com.rtsbuilding.rtsbuilding.client.rendering.util.RaycastHelper

import kotlin.jvm.JvmStatic

import net.minecraft.client.CameraType
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.AABB
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.network.PacketDistributor

/**
 * Client-side RTS NPC placement and management state.
 *
 * Placement and NPC copy/move/delete/save requests send the camera position and
 * the cursor ray to the server through [C2SRtsNpcPlacePayload] and
 * [C2SRtsNpcManagePayload].
 */
@OnlyIn(Dist.CLIENT)
object RtsNpcPlacementClient {

    /**
     * Reach of both the placement raycast and the NPC pick, in blocks: the segment runs from the
     * camera position to that position plus the normalized cursor ray scaled by this value.
     */
    private const val RAY_LENGTH = 256.0

    /**
     * Only OPEN lets ensureMenuCamera claim the camera; CLOSING lasts from the start of a release
     * until finishMenuCameraSession.
     */
    private enum class MenuCameraLifecycle {
        CLOSED,
        OPEN,
        CLOSING
    }

    /**
     * A blank id is stored as "default"; null means no template is selected, and a successful
     * placement result clears it.
     */
    private var pendingTemplateId: String? = null
    private var pendingSettingsOverride: NpcEditableSettingsPayload? = null
    /**
     * Positive while a placement request awaits its server result, 0 otherwise; while positive,
     * placeTemplateNow refuses to send another request.
     */
    private var pendingPlacementRequestId: Long = 0L
    private var placementRequestSequence: Long = 0L
    /**
     * Placement and manage ids come from separate counters; both start at 0, so the first id
     * issued is 1.
     */
    private var manageRequestSequence: Long = 0L
    /**
     * An entry leaves this map only when a result with the same id, action and entity arrives.
     */
    private val pendingManageRequests = linkedMapOf<Long, PendingManageRequest>()

    /**
     * Compared field by field with each result, so a reply whose action or entity differs from
     * what was sent is ignored.
     */
    private data class PendingManageRequest(
        val action: String,
        val entityId: Int
    )
    private var selectedNpcEntityId: Int? = null
    private var selectedNpcName: String = ""
    /**
     * Holds "move" or "copy" while that action waits for a target click; null otherwise.
     */
    private var pendingNpcAction: String? = null

    /** Whether the DBE menu session currently owns the RTS camera. */
    private var menuCameraOwner = false
    /**
     * Stops ensureMenuCamera from sending a second toggle before the controller reports the camera
     * as enabled.
     */
    private var menuCameraOpenRequested = false
    /**
     * Stays true from a close request until the tick listener sees the RTS camera turn off, even
     * past finishMenuCameraSession.
     */
    private var menuCameraClosePending = false
    private var menuCameraLifecycle = MenuCameraLifecycle.CLOSED

    /** Vanilla camera state to restore after DBE returns control to the player. */
    private var returnCameraType: CameraType? = null
    private var returnCameraEntity: Entity? = null
    /**
     * Set by onCameraStateApplied and cleared by consumeCameraEyeHeightRestore, or when a session
     * ends with no restore in flight.
     */
    private var pendingCameraEyeHeightEntity: Entity? = null

    /** The RTS camera state last applied on this client. */
    private var appliedCameraEnabled = false

    /**
     * Adds a listener on the NeoForge game bus that runs after every client tick.
     */
    @JvmStatic
    fun register(modEventBus: IEventBus) {
        // The RTS camera state answering a toggle is applied by the RTS client; each tick passes a change on.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post::class.java) {
            val enabled = ClientRtsController.get().isEnabled
            // Only a change is forwarded, so onCameraStateApplied runs once per transition, on the
            // first tick the controller reports the new value.
            if (enabled != appliedCameraEnabled) {
                appliedCameraEnabled = enabled
                onCameraStateApplied(enabled)
            }
        }
    }

    @JvmStatic
    fun isMenuCameraOwner(): Boolean = menuCameraOwner

    @JvmStatic
    fun shouldKeepEmbeddedScreen(): Boolean {
        // Stays true after CLOSED while a requested close has not yet taken effect, so the screen
        // outlives the session until the camera is back.
        return menuCameraLifecycle != MenuCameraLifecycle.CLOSED || menuCameraClosePending
    }

    @JvmStatic
    fun beginMenuCameraSession() {
        // Ownership is not granted here; it comes only from ensureMenuCamera.
        menuCameraLifecycle = MenuCameraLifecycle.OPEN
        menuCameraOwner = false
        menuCameraOpenRequested = false
        menuCameraClosePending = false
        returnCameraType = null
        returnCameraEntity = null
        pendingCameraEyeHeightEntity = null
    }

    @JvmStatic
    fun finishMenuCameraSession() {
        // A restore is still in flight when the session was CLOSING and the camera has not yet
        // turned off or the eye-height record is unconsumed. In that case the pending flag and the
        // captured camera are kept, so the tick listener and the restore checks can finish after
        // the session is marked CLOSED.
        val cameraRestoreInFlight = menuCameraLifecycle == MenuCameraLifecycle.CLOSING &&
            (menuCameraClosePending || ClientRtsController.get().isEnabled || pendingCameraEyeHeightEntity != null)
        menuCameraLifecycle = MenuCameraLifecycle.CLOSED
        menuCameraOwner = false
        menuCameraOpenRequested = false
        if (!cameraRestoreInFlight) {
            menuCameraClosePending = false
            returnCameraType = null
            returnCameraEntity = null
            pendingCameraEyeHeightEntity = null
        }
    }

    @JvmStatic
    fun ensureMenuCamera() {
        // Ownership is marked on every OPEN call. The vanilla camera is captured and a toggle sent
        // only once, and not at all when the RTS camera is already on; then the captured values
        // stay null and isMenuCameraRenderRestored skips those comparisons.
        if (menuCameraLifecycle != MenuCameraLifecycle.OPEN) return
        menuCameraOwner = true
        if (menuCameraOpenRequested || ClientRtsController.get().isEnabled) return

        val minecraft = Minecraft.getInstance()
        returnCameraType = minecraft.options.cameraType
        returnCameraEntity = minecraft.cameraEntity
        menuCameraOpenRequested = true
        RtsClientPacketGateway.sendToggleCamera(false)
    }

    @JvmStatic
    fun releaseMenuCamera() {
        beginMenuCameraRelease()
    }

    @JvmStatic
    fun beginMenuCameraRelease(): Boolean {
        // A repeated call while CLOSING only reports whether the close is still unfinished; from
        // CLOSED nothing happens and false is returned.
        if (menuCameraLifecycle == MenuCameraLifecycle.CLOSING) {
            return menuCameraClosePending || ClientRtsController.get().isEnabled
        }
        if (menuCameraLifecycle == MenuCameraLifecycle.CLOSED) return false

        // A toggle is sent only if this session owned the camera and either requested it or sees
        // it enabled. Example: owner true, no open request, controller enabled gives true. A
        // session that never claimed the camera leaves the RTS camera as it is.
        val shouldClose = menuCameraOwner && (menuCameraOpenRequested || ClientRtsController.get().isEnabled)
        menuCameraLifecycle = MenuCameraLifecycle.CLOSING
        menuCameraOwner = false
        menuCameraOpenRequested = false
        if (shouldClose) {
            menuCameraClosePending = true
            RtsClientPacketGateway.sendToggleCamera(false)
        }
        return shouldClose
    }

    @JvmStatic
    fun isMenuCameraClosePending(): Boolean = menuCameraClosePending

    /**
     * True once the menu is closing, the RTS camera is off and the vanilla camera
     * type and camera entity match the state captured when the menu opened it.
     */
    @JvmStatic
    fun isMenuCameraRenderRestored(): Boolean {
        if (menuCameraLifecycle != MenuCameraLifecycle.CLOSING) return false
        if (menuCameraClosePending || ClientRtsController.get().isEnabled) return false
        val minecraft = Minecraft.getInstance()
        val expectedType = returnCameraType
        val expectedEntity = returnCameraEntity
        if (expectedType != null && minecraft.options.cameraType != expectedType) return false
        if (expectedEntity != null && minecraft.cameraEntity !== expectedEntity) return false
        // Last check: the renderer's main camera must follow the same entity instance as the
        // client's camera entity.
        return minecraft.gameRenderer.mainCamera.entity === minecraft.cameraEntity
    }

    @JvmStatic
    fun onCameraStateApplied(enabled: Boolean) {
        // Turning on while OPEN and owned records the current camera entity for one eye height
        // restore. Turning off while a close is pending ends the close and records the entity
        // again.
        if (enabled && menuCameraLifecycle == MenuCameraLifecycle.OPEN && menuCameraOwner) {
            // Remember the camera entity so its eye height restore is consumed once.
            pendingCameraEyeHeightEntity = Minecraft.getInstance().cameraEntity
            return
        }

        // The requested close has now been applied.
        if (menuCameraClosePending && !enabled) {
            pendingCameraEyeHeightEntity = Minecraft.getInstance().cameraEntity
            menuCameraClosePending = false
        }
    }

    /**
     * Returns true once for the camera entity recorded when the camera state was
     * last applied, then clears that record.
     */
    @JvmStatic
    fun consumeCameraEyeHeightRestore(cameraEntity: Entity): Boolean {
        // Compared by identity, so only the exact entity instance recorded earlier matches.
        if (pendingCameraEyeHeightEntity !== cameraEntity) return false
        pendingCameraEyeHeightEntity = null
        return true
    }

    @JvmStatic
    fun selectMenuTemplate(templateId: String, settingsOverride: NpcEditableSettingsPayload?) {
        pendingTemplateId = templateId.ifBlank { "default" }
        pendingSettingsOverride = settingsOverride
        // Resetting the outstanding id allows placing the new selection at once; a late result for
        // the old id then fails the match in applyPlacementResult.
        pendingPlacementRequestId = 0L
    }

    @JvmStatic
    fun clearMenuTemplate() {
        pendingTemplateId = null
        pendingSettingsOverride = null
        pendingPlacementRequestId = 0L
    }

    @JvmStatic
    fun selectedTemplateId(): String = when {
        // The marker id and the no-selection case map to fixed display labels; any other id is
        // shown as is.
        pendingTemplateId == "__new_npc__" -> "新 NPC"
        pendingTemplateId == null -> "未选择"
        else -> pendingTemplateId ?: "未选择"
    }

    @JvmStatic
    fun hasSelectedTemplate(): Boolean = pendingTemplateId != null

    @JvmStatic
    fun hasSelectedNpc(): Boolean = selectedNpcEntityId != null

    @JvmStatic
    fun selectedNpcName(): String = selectedNpcName.ifBlank { "未选择" }

    /**
     * -1 means nothing is selected, the same value npcEntityIdFromCursor returns on a miss.
     */
    @JvmStatic
    fun selectedNpcEntityId(): Int = selectedNpcEntityId ?: -1

    @JvmStatic
    fun pendingNpcActionLabel(): String = when (pendingNpcAction) {
        "move" -> "拖动"
        "copy" -> "复制"
        else -> ""
    }

    @JvmStatic
    fun selectNpcFromCursor(): Boolean {
        val entityId = npcEntityIdFromCursor()
        // selectNpc runs only for a positive id; on a miss the player has already been told.
        return entityId > 0 && selectNpc(entityId)
    }

    @JvmStatic
    fun npcEntityIdFromCursor(): Int {
        val minecraft = Minecraft.getInstance()
        val player = minecraft.player
        val npc = findNpcUnderCursor()
        if (npc == null) {
            player?.displayClientMessage(Component.translatable("message.dbe_npc.placement.no_target_npc"), false)
            return -1
        }
        return npc.id
    }

    @JvmStatic
    fun selectNpc(entityId: Int): Boolean {
        val minecraft = Minecraft.getInstance()
        // The id must resolve in the client level to a living BlankNpcEntity.
        val npc = minecraft.level?.getEntity(entityId) as? BlankNpcEntity
        if (npc == null || !npc.isAlive) {
            minecraft.player?.displayClientMessage(Component.translatable("message.dbe_npc.placement.selected_missing"), false)
            return false
        }
        selectedNpcEntityId = npc.id
        selectedNpcName = npc.displayName?.string ?: npc.name.string
        // Clearing the armed action stops a move or copy from carrying over to a newly selected
        // NPC.
        pendingNpcAction = null
        return true
    }

    @JvmStatic
    fun runSelectedNpcAction(action: String): Boolean {
        val entityId = selectedNpcEntityId
        val player = Minecraft.getInstance().player
        if (entityId == null) {
            player?.displayClientMessage(Component.translatable("message.dbe_npc.placement.select_npc_first"), false)
            return false
        }
        // save and delete are sent at once; move and copy only arm pendingNpcAction for
        // applyPendingNpcActionFromCursor, and any other action returns false without a message.
        return when (action) {
            "save", "delete" -> sendManageAction(action, entityId)
            "move", "copy" -> {
                pendingNpcAction = action
                player?.displayClientMessage(Component.translatable("message.dbe_npc.placement.click_target"), false)
                true
            }
            else -> false
        }
    }

    @JvmStatic
    fun applyPendingNpcActionFromCursor(): Boolean {
        val action = pendingNpcAction ?: return false
        val entityId = selectedNpcEntityId
        val player = Minecraft.getInstance().player
        if (entityId == null) {
            pendingNpcAction = null
            player?.displayClientMessage(Component.translatable("message.dbe_npc.placement.select_npc_first"), false)
            return false
        }
        // Cleared before sending, so one click uses the armed action once; the request carries the
        // current camera position and cursor ray.
        pendingNpcAction = null
        return sendManageAction(action, entityId)
    }

    @JvmStatic
    fun placeSelectedFromMenu(): Boolean {
        val templateId = pendingTemplateId
        val player = Minecraft.getInstance().player
        if (templateId == null) {
            player?.displayClientMessage(Component.translatable("message.dbe_npc.placement.select_from_page"), false)
            return false
        }
        return placeTemplateNow(templateId, pendingSettingsOverride)
    }

    @JvmStatic
    fun beginPlacement(templateId: String, settingsOverride: NpcEditableSettingsPayload?) {
        val minecraft = Minecraft.getInstance()
        val player = minecraft.player ?: return
        // Stores the selection like selectMenuTemplate but needs a player and sends nothing to the
        // server.
        pendingTemplateId = templateId.ifBlank { "default" }
        pendingSettingsOverride = settingsOverride
        pendingPlacementRequestId = 0L
        player.displayClientMessage(Component.translatable("message.dbe_npc.placement.return_to_window"), false)
    }

    private fun placeTemplateNow(templateId: String, settingsOverride: NpcEditableSettingsPayload?): Boolean {
        val minecraft = Minecraft.getInstance()
        val player = minecraft.player ?: return false
        val level = minecraft.level ?: return false
        // Only one placement request is outstanding at a time.
        if (pendingPlacementRequestId > 0L) {
            player.displayClientMessage(Component.translatable("message.dbe_npc.placement.placing"), false)
            return false
        }
        val ray = RaycastHelper.computeCursorRayDirection(minecraft).normalize()
        val cameraPos = minecraft.gameRenderer.mainCamera.position
        val target = cameraPos.add(ray.scale(RAY_LENGTH))
        // The block hit is only a client-side check: it must exist and lie inside the world
        // border, but the packet carries just the camera position and ray direction.
        val hit = RaycastHelper.raycastBlockFromCursor(minecraft, cameraPos, target, false)
        if (hit == null || hit.blockPos == null || !level.worldBorder.isWithinBounds(hit.blockPos)) {
            player.displayClientMessage(Component.translatable("message.dbe_npc.placement.no_position"), false)
            return false
        }
        val requestId = nextPlacementRequestId()
        PacketDistributor.sendToServer(C2SRtsNpcPlacePayload(
            templateId,
            cameraPos.x,
            cameraPos.y,
            cameraPos.z,
            ray.x,
            ray.y,
            ray.z,
            settingsOverride,
            requestId
        ))
        // Recorded after the packet is handed over; applyPlacementResult matches results against
        // it.
        pendingPlacementRequestId = requestId
        return true
    }

    @JvmStatic
    fun applyPlacementResult(payload: S2CRtsNpcPlaceResultPayload) {
        // Ids of 0 or below and any id other than the outstanding one are ignored.
        if (payload.requestId <= 0L || payload.requestId != pendingPlacementRequestId) return
        pendingPlacementRequestId = 0L
        Minecraft.getInstance().player?.displayClientMessage(Component.literal(payload.message), false)
        // The template is cleared only on success, so a failed placement can be retried with the
        // same selection.
        if (payload.ok) {
            pendingTemplateId = null
            pendingSettingsOverride = null
        }
    }

    @JvmStatic
    fun applyManageResult(payload: S2CRtsNpcManageResultPayload) {
        val pending = pendingManageRequests[payload.requestId]
        // Id, action and entity must all match the stored request before the message is shown.
        if (payload.requestId <= 0L || pending == null || pending.action != payload.action || pending.entityId != payload.entityId) return
        pendingManageRequests.remove(payload.requestId)
        val minecraft = Minecraft.getInstance()
        minecraft.player?.displayClientMessage(Component.literal(payload.message), false)
        // Only a successful delete changes the selection: the NPC is deselected if selected, and
        // an open workspace screen drops it.
        if (!payload.ok || payload.action != "delete") return
        if (selectedNpcEntityId == payload.entityId) {
            selectedNpcEntityId = null
            selectedNpcName = ""
            pendingNpcAction = null
        }
        (minecraft.screen as? DbeWorkspaceScreen)?.applyPlacedNpcDeleted(payload.entityId)
    }

    private fun nextPlacementRequestId(): Long {
        placementRequestSequence += 1L
        // If the counter wraps past Long.MAX_VALUE to a negative value, it restarts at 1, so ids
        // stay positive; results with ids of 0 or below are rejected.
        if (placementRequestSequence <= 0L) placementRequestSequence = 1L
        return placementRequestSequence
    }

    private fun nextManageRequestId(): Long {
        manageRequestSequence += 1L
        if (manageRequestSequence <= 0L) manageRequestSequence = 1L
        return manageRequestSequence
    }

    private fun sendManageAction(action: String, entityId: Int): Boolean {
        val minecraft = Minecraft.getInstance()
        val player = minecraft.player ?: return false
        val ray = RaycastHelper.computeCursorRayDirection(minecraft).normalize()
        val cameraPos = minecraft.gameRenderer.mainCamera.position
        val requestId = nextManageRequestId()
        // Registered before the packet is sent so applyManageResult can find it. Unlike placement,
        // no hit is required, and several manage requests may be outstanding.
        pendingManageRequests[requestId] = PendingManageRequest(action, entityId)
        PacketDistributor.sendToServer(C2SRtsNpcManagePayload(
            action,
            entityId,
            cameraPos.x,
            cameraPos.y,
            cameraPos.z,
            ray.x,
            ray.y,
            ray.z,
            requestId
        ))
        return true
    }

    private fun findNpcUnderCursor(): BlankNpcEntity? {
        val minecraft = Minecraft.getInstance()
        val level = minecraft.level ?: return null
        val cameraPos = minecraft.gameRenderer.mainCamera.position
        val ray = RaycastHelper.computeCursorRayDirection(minecraft).normalize()
        val target = cameraPos.add(ray.scale(RAY_LENGTH))
        // Candidates are first limited to the box spanning the ray segment, grown by 1 block on
        // each side.
        val searchBox = AABB(cameraPos, target).inflate(1.0)
        return level.getEntitiesOfClass(BlankNpcEntity::class.java, searchBox) { it.isAlive }
            .mapNotNull { npc ->
                val hit = npc.boundingBox.inflate(0.35).clip(cameraPos, target).orElse(null) ?: return@mapNotNull null
                npc to cameraPos.distanceToSqr(hit)
            }
            .minByOrNull { it.second }
            ?.first
    }
}
