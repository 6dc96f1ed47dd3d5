/*
 * Maps each instance error code to a fixed integer wire id and back. fromWire throws
 * IllegalStateException when no entry carries the given id.
 */
package cn.tallenia.spark_core.animation.parallel_graph.runtime.transaction.generated

enum class InstanceErrorCode(
    val wireId: Int,
) {
    None(0),
    BudgetExceeded(1),
    AllocationBudgetExceeded(2),
    AllocationFailed(3),
    CooperativeCancelled(4),
    CompilerBoundViolation(5),
    PanicPoisoned(6),
    RuntimeQuarantined(7)
    ;

    companion object {
        fun fromWire(wireId: Int): InstanceErrorCode =
            entries.singleOrNull { it.wireId == wireId }
                ?: error("unknown InstanceErrorCode wire value $wireId")
    }
}
