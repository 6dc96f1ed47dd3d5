/*
 * Immutable summary of one animation asset: its name, model index, length and loop mode, plus
 * counts of bones, curves, timeline keys, notifies, markers, script keys and tracks.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import cn.tallenia.spark_core.animation.anim.origin.Loop
import cn.tallenia.spark_core.animation.model.ModelIndex

internal data class AnimationEditorAssetSummary(
    val animationName: String,
    val modelIndex: ModelIndex,
    val length: Float,
    val loop: Loop,
    val boneCount: Int,
    val curveCount: Int,
    val timelineKeyCount: Int,
    val notifyCount: Int,
    val notifyStateCount: Int,
    val syncMarkerCount: Int,
    val managedNotifyNameCount: Int,
    val scriptKeyCount: Int,
    val trackCount: Int
)
