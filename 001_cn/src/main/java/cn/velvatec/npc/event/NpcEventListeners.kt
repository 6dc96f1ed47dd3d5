/*
 * Registers the mod's game-bus listeners in one call. Objects passed to
 * NeoForge.EVENT_BUS.register are scanned for their own subscribed handlers. The level tick
 * listener runs after each level has ticked and passes only server levels on, so client levels
 * never advance precision movement here.
 */
package cn.velvatec.npc.event

import cn.velvatec.action.input.ActionDamageEventListener
import cn.velvatec.npc.ai.faction.lifecycle.NpcFactionSaveBridge
import cn.velvatec.npc.animation.parallel_graph.NpcAnimationInputPublisher
import cn.velvatec.npc.control.movement.PrecisionMovement
import cn.velvatec.npc.integration.state_tree.AnimNotifyStateTreeBridge
import cn.velvatec.npc.integration.state_tree.NpcCommonStateTreeBridge
import cn.velvatec.npc.integration.state_tree.NpcStateTreeLifecycle
import cn.velvatec.npc.integration.state_tree.PlayerCommonStateTreeBridge
import cn.velvatec.npc.player.PlayerAnimationGraphLifecycle
import cn.velvatec.npc.player.PlayerWeaponTagLifecycle
import cn.velvatec.npc.state_tree.NpcCombatStateTreeBridge
import cn.velvatec.npc.state_tree.NpcTargetStateTreeBridge
import net.neoforged.bus.api.IEventBus
import net.minecraft.server.level.ServerLevel
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.tick.LevelTickEvent

/**
 * Puts the game-bus listeners of NPCs and players on the bus: faction saving, state tree lifecycle and bridges,
 * animation input, player graph and weapon tags, action damage; each server level's tick advances its precision moves.
 */
object NpcEventListeners {
    fun register(modEventBus: IEventBus) {
        NeoForge.EVENT_BUS.register(NpcFactionSaveBridge)
        NeoForge.EVENT_BUS.register(NpcStateTreeLifecycle)
        NeoForge.EVENT_BUS.register(NpcCommonStateTreeBridge)
        NeoForge.EVENT_BUS.register(PlayerCommonStateTreeBridge)
        // These three bridges add their listeners through their own register methods instead of
        // being scanned as subscribers.
        AnimNotifyStateTreeBridge.register()
        NpcTargetStateTreeBridge.register()
        NpcCombatStateTreeBridge.register()
        NeoForge.EVENT_BUS.register(NpcAnimationInputPublisher)
        NeoForge.EVENT_BUS.register(PlayerAnimationGraphLifecycle)
        NeoForge.EVENT_BUS.register(PlayerWeaponTagLifecycle)
        NeoForge.EVENT_BUS.register(ActionDamageEventListener)
        // The cast skips client levels, whose movements the client tick applier advances instead.
        NeoForge.EVENT_BUS.addListener(LevelTickEvent.Post::class.java) { (it.level as? ServerLevel)?.let(PrecisionMovement::updateMovements) }
    }
}
