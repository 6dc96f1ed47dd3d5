/*
 * Groups a model index, an animation name, its OAnimation and the source file strings into one
 * value.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import cn.tallenia.spark_core.animation.anim.origin.OAnimation
import cn.tallenia.spark_core.animation.model.ModelIndex

internal data class AnimationEditorAsset(
    val modelIndex: ModelIndex,
    val animationName: String,
    val animation: OAnimation,
    val sourceFiles: List<String>,
)
