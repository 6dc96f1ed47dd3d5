/*
 * Defines the navigator's five tabs, each tied to a text key for its caption.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

/** Navigator 页签。 */
enum class NavigatorTab(private val labelKey: String) {
    SKELETON("navigator.skeleton"),
    ASSETS("navigator.assets"),
    NOTIFIES("navigator.notifies"),
    CURVES("navigator.curves"),
    ACTIONS("navigator.actions");

    /**
     * Resolved through aeText on every read, not cached.
     */
    val label: String get() = aeText(labelKey)
}
