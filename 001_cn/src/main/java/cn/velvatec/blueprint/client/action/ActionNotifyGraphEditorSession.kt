package cn.velvatec.blueprint.client.action

import cn.velvatec.blueprint.client.MgmcBlueprintEditorSession

/**
 * An action notify sub-graph open in the MGMC editor: a blueprint editor session of kind
 * [KIND]. Its graph is not written to storage from here; saving hands it to the screen that owns
 * the action's drafts.
 */
object ActionNotifyGraphEditorSession {
    const val KIND = "action_notify_graph"

    @JvmStatic
    fun isSession(blueprintName: String?): Boolean = MgmcBlueprintEditorSession.get(blueprintName)?.kind == KIND

    /** Hands the graph to [owner] as a draft; without an owner, or for another session, nothing is kept. */
    @JvmStatic
    fun save(blueprintName: String, graphJson: String, owner: ActionNotifyGraphDraftOwner?): Boolean {
        // The kind check keeps a session of another kind from being handed to the notify draft
        // owner.
        val entry = MgmcBlueprintEditorSession.get(blueprintName)?.takeIf { it.kind == KIND } ?: return false
        return owner?.acceptActionNotifyGraphDraft(entry.blueprintName, entry.metadata, graphJson) ?: false
    }

    /** Saves as [save] does and ends the session when the draft was kept. */
    @JvmStatic
    fun saveAndClose(blueprintName: String, graphJson: String, owner: ActionNotifyGraphDraftOwner?): Boolean {
        val saved = save(blueprintName, graphJson, owner)
        // Only a kept draft ends the session; a refused or ownerless save leaves the session open.
        if (saved) MgmcBlueprintEditorSession.forget(blueprintName)
        return saved
    }

    @JvmStatic
    fun closeWithoutSave(blueprintName: String) {
        // A session of another kind is left alone.
        if (isSession(blueprintName)) MgmcBlueprintEditorSession.forget(blueprintName)
    }
}
