package cn.velvatec.npc.client.gui.screen.animation_editor

/** How timeline times are shown: seconds, frame numbers, or both. */
enum class AnimationEditorTimeDisplayFormat(private val labelKey: String) {
    SECONDS("time_format.seconds"),
    FRAMES("time_format.frames"),
    SECONDS_AND_FRAMES("time_format.seconds_frames");

    /**
     * Resolved through aeText on every read; the enum keeps only the key, never the translated
     * text.
     */
    val label: String get() = aeText(labelKey)
}
