/*
 * Maps each packet kind to a fixed integer wire id. fromWire finds the matching entry by id and
 * throws IllegalStateException for an id with no match.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

enum class SyntheticPacketKind(val wireId: Int) {
    Step(1),
    Resume(2),
    Cancel(3),
    BatchResult(4),
    CancelResult(5);

    companion object {
        fun fromWire(wireId: Int): SyntheticPacketKind {
            return entries.singleOrNull { it.wireId == wireId }
                ?: error("unknown SyntheticPacketKind wire value $wireId")
        }

    }
}
