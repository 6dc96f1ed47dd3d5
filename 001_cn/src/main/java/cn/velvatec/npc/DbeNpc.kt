/*
 * Bootstraps the mod when the loader constructs it, running every registration from this one
 * constructor in a fixed order. It first installs runtime hooks and attaches deferred registers,
 * payloads and listeners to the mod event bus. Next it creates default local storage files, then
 * reloads the tag, weapon-type, input and action-route runtimes from them. Client-only renderers,
 * input bridges and a per-tick particle driver are added only on the physical client. Items,
 * creative tabs and blueprints come last on both sides, and the companion holds the mod id, logger
 * and object register shared with the rest of the mod.
 */
package cn.velvatec.npc

import cn.velvatec.action.input.ActionInputRouteRuntime
import cn.velvatec.animation.parallel_graph.DbeAnimationGameplayTagSource
import cn.velvatec.blueprint.DbeBlueprintBootstrap
import cn.velvatec.blueprint.client.mgmc.SparkMgmcAnimationNodeRegister
import cn.velvatec.input.client.InputMappingClientBridge
import cn.velvatec.input.runtime.InputMappingRuntime
import cn.velvatec.item.weapon.WeaponTypeMappingRuntime
import cn.velvatec.npc.ai.rotation.BlankNpcYawWriteDelegate
import cn.velvatec.npc.client.camera.CameraController
import cn.velvatec.npc.client.debug.NpcSearchDebugRenderer
import cn.velvatec.npc.client.input.PlayerStateTreeInputClientBridge
import cn.velvatec.npc.client.lockon.LockOnIndicatorRenderer
import cn.velvatec.npc.client.lockon.LockOnInteractionHandler
import cn.velvatec.npc.client.movement.CameraRelativeMovement
import cn.velvatec.npc.client.movement.PrecisionMovementClientApplier
import cn.velvatec.npc.command.NpcCommandRegister
import cn.velvatec.npc.control.action.ActionWindowGameplayFacingApplier
import cn.velvatec.npc.control.combat_spacing.CombatSpacingRootMotionWrapper
import cn.velvatec.npc.diagnostics.DbeRuntimeDiagnostics
import cn.velvatec.npc.event.NpcEventListeners
import cn.velvatec.npc.integration.rts.client.RtsNpcPlacementClient
import cn.velvatec.npc.network.NpcNetworkPayloads
import cn.velvatec.particle.client.AnimNotifyParticleBridge
import cn.velvatec.particle.client.ParticleEmitterManager
import cn.velvatec.particle.pack.BedrockClientEntityParticleModule
import cn.velvatec.particle.pack.ParticleModule
import cn.velvatec.registry.NpcAttachments
import cn.velvatec.registry.NpcCreativeTabs
import cn.velvatec.registry.NpcEntities
import cn.velvatec.registry.NpcItems
import cn.velvatec.registry.NpcMenus
import cn.velvatec.registry.client.DbeItemInHandModelRegister
import cn.velvatec.registry.client.NpcEntityRenderers
import cn.velvatec.registry.client.NpcScreens
import cn.velvatec.state_tree.pack.StateTreePackModuleRegister
import cn.velvatec.storage.action.ActionCategoryStorage
import cn.velvatec.storage.refresh.LocalStorageRuntimeRefreshHandlers
import cn.velvatec.storage.weapon.WeaponTypeMappingStorage
import cn.velvatec.tag.registry.GameplayTagRegistry
import cn.velvatec.ui.DbeWorkspaceUiClient
import cn.tallenia.spark_core.entry_builder.ObjectRegister
import cn.tallenia.spark_core.event.SparkPackageReaderRegisterEvent

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import net.minecraft.client.Minecraft
import net.neoforged.bus.api.IEventBus
import net.neoforged.fml.ModContainer
import net.neoforged.fml.common.Mod
import net.neoforged.fml.loading.FMLEnvironment
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.common.NeoForge

import org.slf4j.Logger
import org.slf4j.LoggerFactory

@Mod("dbe_npc")
class DbeNpc(modEventBus: IEventBus, modContainer: ModContainer) {

    init {
        DbeRuntimeDiagnostics.suppressCommonsScxmlLogs()
        BlankNpcYawWriteDelegate.register()
        CombatSpacingRootMotionWrapper.register()
        ActionWindowGameplayFacingApplier.register()
        // Attaches the companion's shared ObjectRegister to the mod bus, so entries placed in
        // REGISTER by other code are registered with the game through it.
        REGISTER.register(modEventBus)
        NpcAttachments.register(modEventBus)
        NpcCommandRegister.register()
        NpcEventListeners.register(modEventBus)
        NpcEntities.register(modEventBus)
        NpcMenus.register(modEventBus)
        NpcNetworkPayloads.register(modEventBus)
        StateTreePackModuleRegister.register(modEventBus)
        // Particle definitions and the client entity files' particle aliases are read from the packs.
        modEventBus.addListener(SparkPackageReaderRegisterEvent::class.java) {
            it.register(ParticleModule())
            it.register(BedrockClientEntityParticleModule())
        }

        LocalStorageRuntimeRefreshHandlers.register()
        // ensureDefaults returns a Kotlin Result, so a failure is only logged here and mod
        // construction carries on; it runs before the reloads below.
        ActionCategoryStorage().ensureDefaults().onFailure {
            LOGGER.error("Action 分类本地文件初始化失败。", it)
        }
        WeaponTypeMappingStorage.ensureDefaults().onFailure {
            LOGGER.error("武器类型本地文件初始化失败。", it)
        }
        GameplayTagRegistry.reloadFromLocalPacks()
        // A failed weapon-type reload is logged, and construction continues with the input and
        // action-route reloads after it.
        WeaponTypeMappingRuntime.reload().onFailure {
            LOGGER.error("武器类型映射加载失败。", it)
        }
        DbeAnimationGameplayTagSource.register()
        InputMappingRuntime.reload()
        ActionInputRouteRuntime.reload()

        // Everything in this block references client-only classes, so it runs only on the physical
        // client and is skipped on a dedicated server.
        if (FMLEnvironment.dist.isClient) {
            DbeItemInHandModelRegister.register(modEventBus)
            NpcEntityRenderers.register(modEventBus)
            NpcScreens.register(modEventBus)
            PlayerStateTreeInputClientBridge.register(modEventBus)
            InputMappingClientBridge.register(modEventBus)
            PrecisionMovementClientApplier.register(modEventBus)
            CameraRelativeMovement.register(modEventBus)
            LockOnInteractionHandler.register(modEventBus)
            LockOnIndicatorRenderer.register(modEventBus)
            NpcSearchDebugRenderer.register(modEventBus)
            CameraController.register(modEventBus)
            DbeWorkspaceUiClient.register(modEventBus)
            RtsNpcPlacementClient.register(modEventBus)
            SparkMgmcAnimationNodeRegister.register()
            AnimNotifyParticleBridge.register()
            // The client's particle emitters advance one game tick (1/20 s) each client tick.
            NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post::class.java) {
                // The level is null while no world is loaded, for example on the title screen, so
                // no emitter ticks then.
                Minecraft.getInstance().level?.let { level -> ParticleEmitterManager.getInstance().tick(level, 0.05f) }
            }
        }
        // These three run on both sides after the client block, so on a client they come after all
        // the client registrations.
        NpcItems.register()
        NpcCreativeTabs.register()
        DbeBlueprintBootstrap.register()
    }

    companion object {
        const val MOD_ID: String = "dbe_npc"

        @JvmField
        val LOGGER: Logger = LoggerFactory.getLogger("DBE NPC")

        @JvmField
        val REGISTER: ObjectRegister = ObjectRegister(MOD_ID)

        /**
         * Builds a child logger named "DBE NPC/" plus the suffix. For example, "Ai" gives "DBE
         * NPC/Ai", and the default empty suffix gives "DBE NPC/", which is a different name from
         * LOGGER's "DBE NPC".
         */
        @JvmStatic
        fun logger(suffix: String = ""): Logger {
            return LoggerFactory.getLogger("DBE NPC/$suffix")
        }
    }
}
