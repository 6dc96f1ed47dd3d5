/*
 * Sets up the mod when it loads, which happens once. The constructor attaches listeners to the mod
 * bus for payloads, pack modules, the debug server and game tests, and registers singleton
 * listener objects on the game bus. Client-only hooks and the debug commands are added only on a
 * client. The work in each listener runs later, when its event fires, so nothing is registered
 * before the loader reaches that stage.
 */
package cn.tallenia.spark_core

import cn.tallenia.spark_core.animation.anim.AnimApplier
import cn.tallenia.spark_core.animation.parallel_graph.debug.server.DebugServerInit
import cn.tallenia.spark_core.animation.parallel_graph.debug.sync.BlendSpaceOpenScreenPayload
import cn.tallenia.spark_core.animation.parallel_graph.debug.sync.IKOverrideSyncPayload
import cn.tallenia.spark_core.animation.parallel_graph.debug.sync.IKPoleOverrideSyncPayload
import cn.tallenia.spark_core.animation.parallel_graph.debug.sync.IKTraceSettingsSyncPayload
import cn.tallenia.spark_core.animation.parallel_graph.debug.sync.PreviewControlPayload
import cn.tallenia.spark_core.animation.parallel_graph.player.PlayerInputSyncPayload
import cn.tallenia.spark_core.animation.parallel_graph.sync.AnimGraphSyncPayload
import cn.tallenia.spark_core.animation.sync.ModelIndexSyncPayload
import cn.tallenia.spark_core.command.SparkDebugCommand
import cn.tallenia.spark_core.debug.taint.TaintTickApplier
import cn.tallenia.spark_core.entity.EntityHeightOverride
import cn.tallenia.spark_core.entity.EntityHeightOverridePayload
import cn.tallenia.spark_core.gametest.StairMeshRestoreIkGameTests
import cn.tallenia.spark_core.gas.AbilitySystemComponent
import cn.tallenia.spark_core.gas.presets.StepTargetAbilityApplier
import cn.tallenia.spark_core.gas.sync.HitboxWindowDebugSyncPayload
import cn.tallenia.spark_core.item.network.ModelSwitchPayload
import cn.tallenia.spark_core.pack.SparkPackLoader
import cn.tallenia.spark_core.pack.SparkPackModuleRegister
import cn.tallenia.spark_core.pack.sync.SparkPackageReloadPayload
import cn.tallenia.spark_core.physics.level.PhysicsLevelHooks
import cn.tallenia.spark_core.physics.model.OModelCollisionBinder
import cn.tallenia.spark_core.registry.client.SparkClientEventRegister
import cn.tallenia.spark_core.sound.payload.ImmediateSoundPayload
import cn.tallenia.spark_core.visual_effect.trail.BladeTrailPayload

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import net.neoforged.bus.api.IEventBus
import net.neoforged.fml.ModContainer
import net.neoforged.fml.common.Mod
import net.neoforged.fml.loading.FMLEnvironment
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.RegisterCommandsEvent
import net.neoforged.neoforge.event.RegisterGameTestsEvent
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * spark_core's entry point. It registers only what spark_core's own code defines and no other
 * part registers.
 */
@Mod("spark_core")
class SparkCore(modEventBus: IEventBus, modContainer: ModContainer) {

    /**
     * Each addListener call only records a callback. registerPayloads and registerGameTests run
     * when the loader later fires their events, not during this constructor.
     */
    init {
        // Payloads can only be registered while RegisterPayloadHandlersEvent fires, so they are
        // registered from a listener on the mod bus.
        modEventBus.addListener(::registerPayloads)
        SparkPackModuleRegister.register(modEventBus)
        SparkPackLoader.register()
        // The debug server setup is handed the same mod bus, so it can attach its own listeners in
        // the same way.
        DebugServerInit.register(modEventBus)
        modEventBus.addListener(::registerGameTests)
        // Game-bus listeners of spark_core that do not register themselves.
        NeoForge.EVENT_BUS.register(AbilitySystemComponent)
        // Passing an object instance registers that instance's @SubscribeEvent methods. In
        // AnimApplier these are onPhysicsEntityTick and onEntityJoinLevel, which are instance
        // methods of the Kotlin object. Its @JvmStatic dispatchPhysicsEntityTick has no annotation
        // and is not registered.
        NeoForge.EVENT_BUS.register(TaintTickApplier)
        NeoForge.EVENT_BUS.register(EntityHeightOverride)
        NeoForge.EVENT_BUS.register(AnimApplier)
        NeoForge.EVENT_BUS.register(PhysicsLevelHooks)
        NeoForge.EVENT_BUS.register(OModelCollisionBinder)
        NeoForge.EVENT_BUS.register(StepTargetAbilityApplier)
        // Client-only listeners and the debug commands, which read client state: a dedicated server
        // never loads these classes.
        if (FMLEnvironment.dist.isClient) {
            SparkClientEventRegister.register(modEventBus)
            // This listener goes on the game bus, where RegisterCommandsEvent fires. Game tests go
            // on the mod bus instead, because RegisterGameTestsEvent fires there.
            NeoForge.EVENT_BUS.addListener(::registerDebugCommands)
        }
    }

    private fun registerDebugCommands(event: RegisterCommandsEvent) {
        // Builds the command tree on the dispatcher the event supplies.
        SparkDebugCommand.register(event.dispatcher)
    }

    private fun registerGameTests(event: RegisterGameTestsEvent) {
        // The class itself is passed, not an instance; its test methods are found from that class.
        event.register(StairMeshRestoreIkGameTests::class.java)
    }

    /**
     * spark_core's own payloads (namespace "spark_core"). playToClient handlers run on the client
     * and only the server sends those payloads; playToServer is the reverse.
     */
    private fun registerPayloads(event: RegisterPayloadHandlersEvent) {
        // NeoForge compares this version string between the two sides when they connect, so it
        // covers every payload registered below.
        val registrar = event.registrar("1")
        // Each call ties a payload TYPE to the STREAM_CODEC that writes and reads its bytes, and
        // to the handler that gets the decoded payload. The direction in the call's name decides
        // which side runs that handler.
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
        registrar.playToClient(
            AnimGraphSyncPayload.TYPE,
            AnimGraphSyncPayload.STREAM_CODEC,
            AnimGraphSyncPayload::handleInClient
        )
        registrar.playToClient(
            ModelIndexSyncPayload.TYPE,
            ModelIndexSyncPayload.STREAM_CODEC,
            ModelIndexSyncPayload::handleInClient
        )
        registrar.playToClient(
            BladeTrailPayload.TYPE,
            BladeTrailPayload.STREAM_CODEC,
            BladeTrailPayload::handleInClient
        )
        registrar.playToClient(
            HitboxWindowDebugSyncPayload.TYPE,
            HitboxWindowDebugSyncPayload.STREAM_CODEC,
            HitboxWindowDebugSyncPayload::handleInClient
        )
        registrar.playToClient(
            BlendSpaceOpenScreenPayload.TYPE,
            BlendSpaceOpenScreenPayload.STREAM_CODEC,
            BlendSpaceOpenScreenPayload::handleInClient
        )
        // The handler methods are passed by reference, so names such as handleOnServer or handler
        // only have to match the payload class's own functions.
        registrar.playToServer(
            ModelSwitchPayload.TYPE,
            ModelSwitchPayload.STREAM_CODEC,
            ModelSwitchPayload::handleOnServer
        )
        registrar.playToServer(
            PreviewControlPayload.TYPE,
            PreviewControlPayload.STREAM_CODEC,
            PreviewControlPayload::handleInServer
        )
        registrar.playToServer(
            IKOverrideSyncPayload.TYPE,
            IKOverrideSyncPayload.STREAM_CODEC,
            IKOverrideSyncPayload::handleInServer
        )
        registrar.playToServer(
            IKPoleOverrideSyncPayload.TYPE,
            IKPoleOverrideSyncPayload.STREAM_CODEC,
            IKPoleOverrideSyncPayload::handleInServer
        )
        registrar.playToServer(
            IKTraceSettingsSyncPayload.TYPE,
            IKTraceSettingsSyncPayload.STREAM_CODEC,
            IKTraceSettingsSyncPayload::handleInServer
        )
    }

    companion object {
        const val MOD_ID: String = "spark_core"

        @JvmField
        val LOGGER: Logger = LoggerFactory.getLogger("Spark Core")

        @JvmStatic
        fun logger(suffix: String = ""): Logger {
            // The name is built by appending the suffix, so logger("pack") gives "Spark
            // Core/pack". The default empty suffix gives "Spark Core/", which is a different
            // logger name from LOGGER's "Spark Core".
            return LoggerFactory.getLogger("Spark Core/$suffix")
        }
    }
}
