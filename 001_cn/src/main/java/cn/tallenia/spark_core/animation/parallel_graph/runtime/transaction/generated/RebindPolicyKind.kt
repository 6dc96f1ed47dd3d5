/*
 * Maps each rebind policy to its integer wire id and back.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

/**
 * IDL SHA-256: a891853f4b347d21554a7780236a134dc19ea017a1ac3eb711c64fbda3c68b7d
 * ABI layout: layout 1 / major 1 / minor 1
 */
enum class RebindPolicyKind(val wireId: Int) {
    Preserve(0),
    Migrate(1),
    Reset(2);

    companion object {
        /**
         * Any id without exactly one match, such as 3, throws IllegalStateException.
         */
        fun fromWire(wireId: Int): RebindPolicyKind = entries.singleOrNull { it.wireId == wireId }
            ?: error("unknown RebindPolicyKind wire value $wireId")
    }
}
