/*
 * Two document tabs; label calls aeText with the tab's key on every read.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal enum class DocumentTab(private val labelKey: String) {
    TIMELINE("document_tab.timeline"),
    FIND_REPLACE("document_tab.find");

    val label: String get() = aeText(labelKey)
}
