/*
 * A playback request with its layer, ordering, kind, weight and coverage scope.
 */
package cn.tallenia.spark_core.animation.parallel_graph.scheduling

data class PlaybackRequest(
    val id: Int,
    val layer: Int,
    val requested: Boolean,
    val keepAlive: Boolean,
    val order: Long,
    val kind: PlaybackRequestKind = PlaybackRequestKind.SUSTAINED,
    val weight: Float = 1f,
    val scope: PlaybackRequestScope = PlaybackRequestScope(),
) {
    /**
     * It must be requested or kept alive, and its weight must exceed the epsilon; weight 0 never
     * qualifies.
     */
    val isCandidate: Boolean
        get() = (requested || keepAlive) && weight > REQUEST_WEIGHT_EPSILON

    val isOneShot: Boolean
        get() = kind == PlaybackRequestKind.ONE_SHOT
}
