package cn.velvatec.npc.client.gui

import cn.velvatec.npc.client.gui.screen.NpcBasicEditorScreen
import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload
import cn.velvatec.npc.network.editor.basic.S2CRefreshNpcBasicSettingsPayload
import cn.velvatec.npc.network.editor.player.S2COpenPlayerBasicEditorPayload
import net.minecraft.client.Minecraft
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Client side of the basic editor payloads, run on the client main thread: opens the editor, or
 * hands the new values to the editor already open on the same target.
 */
object NpcBasicEditorClient {
    fun openEditor(payload: S2COpenNpcBasicEditorPayload, context: IPayloadContext) {
        open(BasicEditorOpenSnapshot.npc(payload))
    }

    fun openPlayerEditor(payload: S2COpenPlayerBasicEditorPayload, context: IPayloadContext) {
        open(BasicEditorOpenSnapshot.player(payload))
    }

    /**
     * Goes to whichever basic editor is open; the screen itself drops payloads for another entity.
     */
    fun applyBasicSettingsSnapshot(payload: S2CRefreshNpcBasicSettingsPayload, context: IPayloadContext) {
        (Minecraft.getInstance().screen as? NpcBasicEditorScreen)?.applyBasicSettings(payload)
    }

    private fun open(snapshot: BasicEditorOpenSnapshot) {
        val minecraft = Minecraft.getInstance()
        val current = minecraft.screen as? NpcBasicEditorScreen
        // Reusing the open screen keeps its current view and status, but applySnapshot still
        // replaces every draft. Any other target gets a new screen.
        if (current != null && current.entityId == snapshot.entityId && current.targetKind == snapshot.targetKind) {
            current.applySnapshot(snapshot)
        } else {
            minecraft.setScreen(NpcBasicEditorScreen(snapshot))
        }
    }
}
