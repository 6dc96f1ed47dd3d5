/*
 * Holds the GUI projection and model-view matrices that the preview saves before drawing and puts
 * back afterwards.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import org.joml.Matrix4f

internal data class AnimationEditorPreviewRenderState(
    val projection: Matrix4f,
    val modelView: Matrix4f,
)
