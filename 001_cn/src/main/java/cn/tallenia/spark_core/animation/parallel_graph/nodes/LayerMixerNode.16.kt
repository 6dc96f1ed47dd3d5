package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.parallel_graph.scheduling.PlaybackRequestKind
import cn.tallenia.spark_core.animation.parallel_graph.scheduling.PlaybackRequestScope

class LayerMixerNode : NodeInstance() {
    /**
     * Being private, these modes are seen only inside this node and are never exposed beyond it.
     */
    private enum class EntryWeightMode {
        FIXED,
        CONDITION,
        TRIGGER
    }

    /**
     * Each field is a read-only val, so changing a value means building a new intent with copy.
     * Equality compares every field, previousSession included.
     */
    private data class EntryPlaybackIntent(
        val index: Int,
        val layer: Int,
        val additive: Boolean,
        val poseConnected: Boolean,
        val mode: EntryWeightMode,
        val condition: String,
        val conditionSatisfied: Boolean,
        val requested: Boolean,
        val keepAlive: Boolean,
        val rawWeight: Float,
        val previousCondition: Boolean,
        val previousSession: EntryPlaybackSession,
        val actionCanKeepSession: Boolean,
        val actionNaturallyFinished: Boolean,
        val conditionOneShotConsumed: Boolean,
        val conditionStartBlockedByOneShot: Boolean,
        val conditionOneShotFinished: Boolean,
        val triggeredThisFrame: Boolean,
        val conditionStartsThisFrame: Boolean,
        val conditionReleasesThisFrame: Boolean,
        val order: Long,
        val kind: PlaybackRequestKind,
        val scope: PlaybackRequestScope,
        val targetWhenActive: Float,
        val restartRequested: Boolean,
        val releaseRequested: Boolean
    )

}
