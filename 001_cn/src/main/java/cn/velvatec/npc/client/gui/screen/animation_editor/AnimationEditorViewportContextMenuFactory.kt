/*
 * Builds the viewport's right-click menu from an AnimationEditorDocument. The Show submenu has one
 * toggle per preview show flag, and the camera, LOD, speed and turn table entries follow flat.
 * Each label embeds the document's current value, and each click goes to the Host.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

/** Builds the viewport's right-click menu: show flags, LOD, the default camera, playback speed, turn table. */
internal class AnimationEditorViewportContextMenuFactory(
    private val host: Host,
) {
    /**
     * The document is read once, when the list is built, so the speed label shows the
     * playbackSpeed of that moment even after the host cycles it.
     */
    fun actions(document: AnimationEditorDocument): List<ContextAction> = listOf(
        ContextAction(
            aeText("viewport.menu.show"),
            children = AnimationEditorPreviewShowFlag.entries.map { flag ->
                ContextAction(aeText("status.flag", flag.label, AnimationEditorI18n.onOff(document.isPreviewShowFlagEnabled(flag)))) { host.toggleShowFlag(flag) }
            },
        ),
        ContextAction(aeText("status.lod_mode", document.previewLodMode.label)) { host.cycleLodMode() },
        ContextAction(aeText("viewport.menu.save_camera")) { host.saveDefaultCamera() },
        ContextAction(aeText("viewport.menu.jump_camera")) { host.jumpDefaultCamera() },
        ContextAction(aeText("viewport.menu.clear_camera")) { host.clearDefaultCamera() },
        ContextAction(aeText("viewport.menu.speed", document.playbackSpeed)) { host.cyclePlaybackSpeedPreset() },
        ContextAction(aeText("viewport.menu.turn", AnimationEditorI18n.onOff(document.previewTurnTable))) { host.toggleTurnTable() },
    )

    /**
     * The cycle and toggle methods take no argument, so the next value is chosen by the
     * implementation, not by this menu.
     */
    interface Host {
        fun toggleShowFlag(flag: AnimationEditorPreviewShowFlag)
        fun cycleLodMode()
        fun saveDefaultCamera()
        fun jumpDefaultCamera()
        fun clearDefaultCamera()
        fun cyclePlaybackSpeedPreset()
        fun toggleTurnTable()
    }
}
