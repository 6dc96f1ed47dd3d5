package cn.tallenia.spark_core

import cn.tallenia.spark_core.animation.parallel_graph.player.PlayerInputSyncPayload
import cn.tallenia.spark_core.debug.taint.TaintTickApplier
import cn.tallenia.spark_core.entity.EntityHeightOverride
import cn.tallenia.spark_core.entity.EntityHeightOverridePayload
import cn.tallenia.spark_core.gas.AbilitySystemComponent
import cn.tallenia.spark_core.pack.SparkPackLoader
import cn.tallenia.spark_core.pack.sync.SparkPackageReloadPayload
import cn.tallenia.spark_core.sound.payload.ImmediateSoundPayload

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import net.neoforged.bus.api.IEventBus
import net.neoforged.fml.ModContainer
import net.neoforged.fml.common.Mod
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * spark_core's entry point. It registers only what spark_core's own code defines and no other
 * part registers.
 */
@Mod("spark_core")
class SparkCore(modEventBus: IEventBus, modContainer: ModContainer) {

    init {
        // Payloads can only be registered while RegisterPayloadHandlersEvent fires, so they are
        // registered from a listener on the mod bus.
        modEventBus.addListener(::registerPayloads)
        SparkPackLoader.register()
        // Game-bus listeners of spark_core that do not register themselves.
        NeoForge.EVENT_BUS.register(AbilitySystemComponent)
        NeoForge.EVENT_BUS.register(TaintTickApplier)
        NeoForge.EVENT_BUS.register(EntityHeightOverride)
    }

    /**
     * spark_core's own payloads (namespace "spark_core"). playToClient handlers run on the client
     * and only the server sends those payloads; playToServer is the reverse.
     */
    private fun registerPayloads(event: RegisterPayloadHandlersEvent) {
        val registrar = event.registrar("1")
        registrar.playToClient(
            SparkPackageReloadPayload.TYPE,
            SparkPackageReloadPayload.STREAM_CODEC,
            SparkPackageReloadPayload::handleInClient
        )
        registrar.playToClient(
            EntityHeightOverridePayload.TYPE,
            EntityHeightOverridePayload.STREAM_CODEC,
            EntityHeightOverridePayload::handleInClient
        )
        registrar.playToClient(
            ImmediateSoundPayload.TYPE,
            ImmediateSoundPayload.STREAM_CODEC,
            ImmediateSoundPayload::handler
        )
        registrar.playToServer(
            PlayerInputSyncPayload.TYPE,
            PlayerInputSyncPayload.STREAM_CODEC,
            PlayerInputSyncPayload::handleInServer
        )
    }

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
