package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.parallel_graph.scheduling.PlaybackRequestKind
import cn.tallenia.spark_core.animation.parallel_graph.scheduling.PlaybackRequestScope

class LayerMixerNode : NodeInstance() {

    /**
     * Every field has a default, so EntryPlaybackSession() is an inactive, invisible SUSTAINED
     * session with sequence 0; data-class copy() can change single fields from it.
     */
    private data class EntryPlaybackSession(
        val active: Boolean = false,
        val visible: Boolean = false,
        val restartThisFrame: Boolean = false,
        val releaseRequested: Boolean = false,
        val sequence: Long = 0L,
        val kind: PlaybackRequestKind = PlaybackRequestKind.SUSTAINED,
        val scope: PlaybackRequestScope = PlaybackRequestScope(),
        val releaseReason: String = ""
    )

    /**
     * previousPose and visualOutput may be null, so readers must handle snapshots without them;
     * source falls back to "unspecified".
     */
    private data class EntryPoseSnapshot(
        val pose: PoseData,
        val previousPose: PoseData?,
        val rootMotion: RootMotionData,
        val sequence: Long,
        val inertial: Boolean,
        val source: String = "unspecified",
        val visualOutput: NodeOutput? = null
    )

    private enum class EntryWeightMode {
        FIXED,
        CONDITION,
        TRIGGER
    }

    private enum class RootMotionSourceMode {
        BASE,
        ROOT_BONE,
        BLEND,
        NONE
    }

    /**
     * The weight is not range-checked here.
     */
    private data class WeightedTransform(
        val transform: KeyAnimData,
        val weight: Float
    )
}
