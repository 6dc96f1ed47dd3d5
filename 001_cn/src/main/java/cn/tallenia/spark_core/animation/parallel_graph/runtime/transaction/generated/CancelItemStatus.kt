package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

/* THIS FILE IS GENERATED. DO NOT EDIT BY HAND. */
@Suppress("EnumEntryName", "CanBeParameter", "MemberVisibilityCanBePrivate", "RedundantVisibilityModifier")
public enum class CancelItemStatus(public val wireId: Int) {
    CancelledPreCommit(0),
    FaultedPostCommit(1),
    AlreadyTerminal(2),
    StaleHandle(3),
    WrongRuntime(4),
    WrongWorld(5),
    WrongKind(6),
    ;

    public companion object {
        public fun fromWire(wireId: Int): CancelItemStatus =
            checkNotNull(entries.singleOrNull { it.wireId == wireId }) { "unknown CancelItemStatus wire value $wireId" }
    }
}
