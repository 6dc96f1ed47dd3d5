package cn.tallenia.spark_core.gas

/** Numbers one activation of an ability on a component; [NONE] stands for any or no activation. */
data class AbilityActivationId(val value: Long) {
    /**
     * The component counts activation ids from 1, so NONE never names a real activation.
     */
    companion object {
        @JvmField
        val NONE = AbilityActivationId(0L)
    }
}
