/*
 * Defines the upper right panel's two tabs, each with a text key.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

/** 右侧上半区页签：Details / Preview Settings。 */
enum class RightTopTab(private val labelKey: String) {
    DETAILS("right_tab.details"),
    PREVIEW_SETTINGS("right_tab.preview");

    /**
     * Recomputed through aeText on each read.
     */
    val label: String get() = aeText(labelKey)
}
