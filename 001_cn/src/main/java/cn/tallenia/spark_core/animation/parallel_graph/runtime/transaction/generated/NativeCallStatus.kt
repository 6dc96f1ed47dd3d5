/*
 * Maps native status codes 0 through 10 to enum constants.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

enum class NativeCallStatus(val wireId: Int) {
    Ok(0),
    BufferTooSmall(1),
    InvalidArgument(2),
    Unsupported(3),
    WrongRuntime(4),
    WrongWorld(5),
    WrongKind(6),
    WrongThread(7),
    StaleHandle(8),
    Busy(9),
    InternalError(10);

    companion object {
        /**
         * singleOrNull returns null for an id with no match. error then throws
         * IllegalStateException naming that id.
         */
        fun fromWire(wireId: Int): NativeCallStatus {
            return NativeCallStatus.entries.singleOrNull { it.wireId == wireId }
                ?: error("unknown NativeCallStatus wire value $wireId")
        }
    }
}
