/*
 * Maps the two previous-reference kinds to integer wire ids and back.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

enum class SyntheticPreviousRefKind(val wireId: Int) {
    Genesis(0),
    AckRef(1);

    companion object {
        fun fromWire(wireId: Int): SyntheticPreviousRefKind {
            // singleOrNull also returns null when no entry matches, which turns an unknown id into
            // an error.
            return entries.singleOrNull { it.wireId == wireId }
                ?: error("unknown SyntheticPreviousRefKind wire value $wireId")
        }
    }
}
