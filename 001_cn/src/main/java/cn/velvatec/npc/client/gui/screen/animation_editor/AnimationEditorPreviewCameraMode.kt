/*
 * Preview camera modes, each holding a translation key; label runs aeText on every read instead of
 * caching the result.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal enum class AnimationEditorPreviewCameraMode(private val labelKey: String) {
    FREE("preview_camera.free"),
    ORBIT_BOUNDS("preview_camera.orbit_bounds"),
    ORBIT_ROOT("preview_camera.orbit_root"),
    ORBIT_BONE("preview_camera.orbit_bone");

    val label: String get() = aeText(labelKey)
}
