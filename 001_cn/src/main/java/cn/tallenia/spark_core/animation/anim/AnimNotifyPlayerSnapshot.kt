/*
 * Holds one player's animation state for notify handling as an immutable value: the animation and
 * node, raw and sampled time, play rate, trigger weight against its threshold, and the notifies
 * with their context.
 */
package cn.tallenia.spark_core.animation.anim

import cn.tallenia.spark_core.animation.anim.origin.AnimIndex
import cn.tallenia.spark_core.animation.anim.origin.Loop
import cn.tallenia.spark_core.animation.parallel_graph.integration.AnimNotifyContext

/**
 * As a data class it compares by value. Callers may omit both owner instances, which default to
 * null, and generateNotifies, which defaults to true.
 */
data class AnimNotifyPlayerSnapshot(
    val playerKey: String,
    val source: AnimNotifyDispatchSource,
    val animIndex: AnimIndex,
    val animationLength: Float,
    val loop: Loop,
    val requestToken: String?,
    val rawTime: Float,
    val sampleTime: Float,
    val playRate: Float,
    val triggerWeight: Float,
    val triggerWeightThreshold: Float,
    val sampleSource: String?,
    val nodeId: String,
    val active: Boolean,
    val notifies: List<AnimNotify>,
    val notifyContext: AnimNotifyContext?,
    val publishedGameTime: Long,
    val ownerInstance: AnimInstance? = null,
    val syncOwnerInstance: AnimInstance? = null,
    val generateNotifies: Boolean = true,
)
