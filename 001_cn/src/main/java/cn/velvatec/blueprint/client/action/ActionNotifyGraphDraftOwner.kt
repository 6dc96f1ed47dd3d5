package cn.velvatec.blueprint.client.action

/**
 * A screen that holds the unsaved notify sub-graphs of an action and takes the graph edited in the
 * MGMC editor back as a draft when that editor saves or closes.
 */
interface ActionNotifyGraphDraftOwner {
    /** Keeps [graphJson] as the draft of the notify graph edited under [blueprintName]; false when it is refused. */
    fun acceptActionNotifyGraphDraft(blueprintName: String, metadata: Map<String, String>, graphJson: String): Boolean
}
