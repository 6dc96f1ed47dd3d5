package cn.tallenia.spark_core.pack.modules

/**
 * Where a module's entries are read: SYNCED entries also go to clients in the reload payload,
 * LOCAL_ONLY entries are read only from the packages on this side's disk.
 */
enum class ReadMode {
    SYNCED,
    /**
     * Never sent in the reload payload.
     */
    LOCAL_ONLY,
}
