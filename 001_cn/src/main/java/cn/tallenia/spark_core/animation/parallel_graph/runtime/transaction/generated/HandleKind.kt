/*
 * Maps each handle family to an integer wire id from 1 to 9, and maps ids back.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

/**
 * 句柄族类型；wireId 为其线上编码值。
 */
enum class HandleKind(val wireId: Int) {
    Runtime(1),
    World(2),
    Instance(3),
    Continuation(4),
    Skeleton(5),
    ClipSet(6),
    ModelBinding(7),
    Graph(8),
    Error(9);

    companion object {
        fun fromWire(wireId: Int): HandleKind {
            // An id with no match, such as 0, makes error throw IllegalStateException.
            return entries.singleOrNull { it.wireId == wireId }
                ?: error("unknown HandleKind wire value $wireId")
        }
    }
}
