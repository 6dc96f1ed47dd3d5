package cn.tallenia.spark_core.event

import cn.tallenia.spark_core.pack.modules.SparkPackModule
import net.neoforged.bus.api.Event

/**
 * Posted before packages are read, so mods add the modules that read their package folders.
 */
class SparkPackageReaderRegisterEvent : Event() {
    /**
     * A list, so registering one module twice keeps both entries, in registration order.
     */
    val modules: MutableList<SparkPackModule> = mutableListOf()

    fun register(module: SparkPackModule) {
        modules += module
    }
}
