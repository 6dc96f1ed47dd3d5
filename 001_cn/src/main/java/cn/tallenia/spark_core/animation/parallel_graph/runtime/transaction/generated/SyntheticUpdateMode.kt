/*
 * Maps each update mode to its numeric wire value and back.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

enum class SyntheticUpdateMode(val wireId: Int) {
    Advance(0),
    Reuse(1);

    companion object {
        /**
         * Any value other than 0 or 1 throws IllegalStateException instead of falling back to a
         * default.
         */
        fun fromWire(wireId: Int): SyntheticUpdateMode = entries.singleOrNull { it.wireId == wireId }
            ?: error("unknown SyntheticUpdateMode wire value $wireId")
    }
}
