/*
 * Forwards IK solve debug samples to one runtime-bound sink, dropping them while none is bound.
 */
package cn.tallenia.spark_core.animation.ik

object IkSolveDebugBridge {
    @Volatile
    private var sink: IkSolveDebugSink? = null

    fun bind(clientSink: IkSolveDebugSink) {
        sink = clientSink
    }

    fun record(sample: IkSolveDebugSample) {
        sink?.record(sample)
    }
}
