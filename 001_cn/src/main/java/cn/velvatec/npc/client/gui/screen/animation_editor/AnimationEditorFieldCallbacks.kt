/*
 * Bundles five String-taking callbacks, one for each of the editor's search inputs, so they can be
 * passed around as a single value.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

internal data class AnimationEditorFieldCallbacks(
    val assetSearchChanged: (String) -> Unit,
    val notifyNameSearchChanged: (String) -> Unit,
    val curveSearchChanged: (String) -> Unit,
    val timelineSearchChanged: (String) -> Unit,
    val skeletonSearchChanged: (String) -> Unit,
)
