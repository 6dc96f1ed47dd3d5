/*
 * Bundles an instance snapshot with its asset, animation sequence and model index for sampling.
 */
package cn.velvatec.action.runtime

import cn.velvatec.action.asset.ActionAsset
import cn.tallenia.spark_core.animation.model.ModelIndex

data class ActionPlaybackSamplingSnapshot(
    val instance: ActionPlaybackInstanceSnapshot,
    val asset: ActionAsset,
    val animationSequence: ActionAnimationSequence,
    val modelIndex: ModelIndex,
)
