/*
 * Maps each instance status to a fixed integer wire id and back. fromWire throws
 * IllegalStateException when no entry carries the given id.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

enum class InstanceStatus(
    val wireId: Int,
) {
    Complete(0),
    NeedsHostCommit(1),
    NeedsHostQueries(2),
    NeedsRigPass(3),
    Faulted(4),
    StaleTick(5),
    ProtocolError(6)
    ;

    companion object {
        fun fromWire(wireId: Int): InstanceStatus =
            entries.singleOrNull { it.wireId == wireId }
                ?: error("unknown InstanceStatus wire value $wireId")
    }
}
