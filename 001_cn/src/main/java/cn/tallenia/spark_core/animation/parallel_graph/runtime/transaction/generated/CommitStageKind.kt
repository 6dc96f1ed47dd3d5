package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

/* THIS FILE IS GENERATED. DO NOT EDIT BY HAND. */
@Suppress("EnumEntryName", "CanBeParameter", "MemberVisibilityCanBePrivate", "RedundantVisibilityModifier")
public enum class CommitStageKind(public val wireId: Int) {
    PrePoseControl(0),
    RigPassInput(1),
    Finalize(2),
    ;

    public companion object {
        public fun fromWire(wireId: Int): CommitStageKind =
            checkNotNull(entries.singleOrNull { it.wireId == wireId }) { "unknown CommitStageKind wire value $wireId" }
    }
}
