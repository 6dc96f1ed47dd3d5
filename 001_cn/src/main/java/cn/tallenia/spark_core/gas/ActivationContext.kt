package cn.tallenia.spark_core.gas

/** What an activation was asked with; subclasses carry the data of one kind of request. */
open class ActivationContext {
    companion object {
        /**
         * One shared instance for activations asked with no data.
         */
        @JvmField
        val EMPTY = ActivationContext()
    }
}
