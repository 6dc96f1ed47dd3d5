/*
 * Playback modes for a clip: repeat continuously or play a single time.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

enum class ClipPlaybackMode {
    /** 循环播放 */
    LOOP,

    /** 只播放一次 */
    ONCE
}
