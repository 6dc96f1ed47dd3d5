package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

/* THIS FILE IS GENERATED. DO NOT EDIT BY HAND. */
@Suppress("EnumEntryName", "CanBeParameter", "MemberVisibilityCanBePrivate", "RedundantVisibilityModifier")
public enum class EffectTerminalState(public val wireId: Int) {
    Applied(0),
    AlreadyApplied(1),
    Rejected(2),
    Faulted(3),
    ;

    public companion object {
        public fun fromWire(wireId: Int): EffectTerminalState =
            checkNotNull(entries.singleOrNull { it.wireId == wireId }) { "unknown EffectTerminalState wire value $wireId" }
    }
}
