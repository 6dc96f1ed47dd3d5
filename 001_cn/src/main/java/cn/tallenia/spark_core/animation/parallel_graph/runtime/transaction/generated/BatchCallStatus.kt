package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

/* THIS FILE IS GENERATED. DO NOT EDIT BY HAND. */
@Suppress("EnumEntryName", "CanBeParameter", "MemberVisibilityCanBePrivate", "RedundantVisibilityModifier")
public enum class BatchCallStatus(public val wireId: Int) {
    BatchComplete(0),
    BatchHasPendingInstances(1),
    CapacityRequired(2),
    ProtocolError(3),
    InvariantFault(4),
    ;

    public companion object {
        public fun fromWire(wireId: Int): BatchCallStatus =
            checkNotNull(entries.singleOrNull { it.wireId == wireId }) { "unknown BatchCallStatus wire value $wireId" }
    }
}
