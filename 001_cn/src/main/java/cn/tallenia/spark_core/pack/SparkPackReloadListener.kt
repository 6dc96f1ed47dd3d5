package cn.tallenia.spark_core.pack

/** Called after every package content load, with the side that loaded. */
fun interface SparkPackReloadListener {
    /**
     * Exceptions thrown here are logged by SparkPackReloadHooks and do not stop other listeners.
     */
    fun onReload(isClientSide: Boolean)
}
