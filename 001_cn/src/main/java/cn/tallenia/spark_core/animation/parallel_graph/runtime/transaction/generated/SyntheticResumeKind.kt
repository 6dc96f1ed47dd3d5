/*
 * Maps each resume kind to a wire integer, and fromWire throws on any unrecognized value instead
 * of defaulting.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

internal enum class SyntheticResumeKind(val wireId: Int) {
    CommitAck(0),
    HostQueryResult(1),
    RigPassResult(2);

    companion object {
        fun fromWire(wireId: Int): SyntheticResumeKind =
            entries.singleOrNull { it.wireId == wireId }
                ?: error("unknown SyntheticResumeKind wire value $wireId")
    }
}
