package cn.tallenia.spark_core.util

/**
 * A listener registration; [dispose] removes the listener again.
 */
fun interface Subscription {
    /**
     * For onEvent subscriptions, a second call removes nothing further.
     */
    fun dispose()
}
