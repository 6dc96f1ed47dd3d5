/*
 * Lists the preview camera choices: one free perspective view and six fixed axis-aligned views,
 * each with a translated label.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

enum class AnimationEditorPreviewProjection(private val labelKey: String) {
    PERSPECTIVE("preview_projection.perspective"),
    FRONT("preview_projection.front"),
    BACK("preview_projection.back"),
    LEFT("preview_projection.left"),
    RIGHT("preview_projection.right"),
    TOP("preview_projection.top"),
    BOTTOM("preview_projection.bottom");

    /**
     * AnimationEditorPreviewScene.viewRotation maps every non-PERSPECTIVE entry to a fixed yaw and
     * pitch, and beginRender gives those entries an orthographic projection.
     */
    val label: String get() = aeText(labelKey)
}
