package cn.tallenia.spark_core

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import net.neoforged.bus.api.IEventBus
import net.neoforged.fml.ModContainer
import net.neoforged.fml.common.Mod

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * spark_core's entry point. It registers only what spark_core's own code defines and no other
 * part registers.
 */
@Mod("spark_core")
class SparkCore(modEventBus: IEventBus, modContainer: ModContainer) {

    companion object {
        const val MOD_ID: String = "spark_core"

        @JvmField
        val LOGGER: Logger = LoggerFactory.getLogger("Spark Core")

        @JvmStatic
        fun logger(suffix: String = ""): Logger {
            return LoggerFactory.getLogger("Spark Core/$suffix")
        }
    }
}
