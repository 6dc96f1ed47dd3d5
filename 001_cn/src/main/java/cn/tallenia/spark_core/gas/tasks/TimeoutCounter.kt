package cn.tallenia.spark_core.gas.tasks

// A negative tick count means the timeout is disabled.
internal class TimeoutCounter(private var remainingTicks: Int) {
    val enabled: Boolean
        get() = remainingTicks >= 0

    val expiredImmediately: Boolean
        get() = remainingTicks == 0

    /**
     * Returns true once the count reaches zero; with 3 ticks, the third call returns true.
     */
    fun tick(): Boolean {
        // A disabled counter never counts down.
        if (remainingTicks < 0) return false
        remainingTicks--
        return remainingTicks <= 0
    }
}
