package cn.velvatec.blueprint.client.notification

import cn.velvatec.blueprint.client.MgmcBlueprintEditorSession
import cn.velvatec.npc.DbeNpc
import cn.velvatec.storage.notification.NotificationLibraryStorage
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen

/**
 * The graph of a notification library entry open in the MGMC editor: a blueprint editor session of
 * kind [KIND] whose metadata names the pack ([KEY_PACK_ID], "default" when absent) and the entry
 * ([KEY_NOTIFICATION_ID]). Saving writes the graph as the entry's draft and commits it.
 */
object NotificationLibraryGraphEditorSession {
    const val KIND = "notification_library_graph"
    const val KEY_PACK_ID = "pack_id"
    const val KEY_NOTIFICATION_ID = "notification_id"

    @JvmStatic
    fun isSession(blueprintName: String?): Boolean = MgmcBlueprintEditorSession.get(blueprintName)?.kind == KIND

    @JvmStatic
    fun save(blueprintName: String, graphJson: String): Boolean {
        val entry = MgmcBlueprintEditorSession.get(blueprintName)?.takeIf { it.kind == KIND } ?: return false
        val id = entry.metadata[KEY_NOTIFICATION_ID].orEmpty()
        // Without a notification id there is no entry to write to, so the save fails before any
        // storage is touched.
        if (id.isBlank()) return false
        // A missing or blank pack id falls back to the "default" pack.
        val storage = NotificationLibraryStorage(entry.metadata[KEY_PACK_ID].orEmpty().ifBlank { "default" })
        // The commit runs only when the draft write reports ok. A failed draft result is logged
        // and gives false; a draft that is not ok gives false without a commit.
        return storage.writeGraphDraft(id, graphJson)
            .map { written -> written.ok && storage.commit(id).ok }
            .onFailure { DbeNpc.LOGGER.error("Notification graph save failed: {}", id, it) }
            .getOrDefault(false)
    }

    /**
     * Leaving the editor: unsaved changes are saved first, and only when that works (or there was
     * nothing to save) the session ends and [parent] is shown again. False leaves the editor open.
     */
    @JvmStatic
    fun requestClose(screen: Screen, parent: Screen?, blueprintName: String, graphJson: String, dirty: Boolean): Boolean {
        if (!isSession(blueprintName)) return false
        // A clean editor closes without writing; a failed save keeps both the session and the
        // screen.
        if (dirty && !save(blueprintName, graphJson)) return false
        MgmcBlueprintEditorSession.forget(blueprintName)
        val minecraft = Minecraft.getInstance()
        // The parent is shown only while this editor is still the current screen, so a screen
        // opened in the meantime is not replaced.
        if (minecraft.screen === screen) minecraft.setScreen(parent)
        return true
    }
}
