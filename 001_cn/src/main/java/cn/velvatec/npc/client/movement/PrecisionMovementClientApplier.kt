package cn.velvatec.npc.client.movement

import cn.velvatec.npc.control.movement.PrecisionMovement
import net.minecraft.client.Minecraft
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.common.NeoForge

/**
 * Advances the client-side precision movement tasks every client tick, resolving their entities in
 * the client level; leaving the world drops them.
 */
object PrecisionMovementClientApplier {
    fun register(modEventBus: IEventBus) {
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post::class.java, ::onClientTick)
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut::class.java, ::onLoggingOut)
    }

    private fun onClientTick(event: ClientTickEvent.Post) {
        // Without a level there is no update, and tasks wait for the next tick that has one.
        val level = Minecraft.getInstance().level ?: return
        PrecisionMovement.updateClientMovements(level::getEntity)
    }

    private fun onLoggingOut(event: ClientPlayerNetworkEvent.LoggingOut) {
        // This keeps tasks of the world being left from being advanced against entities of the
        // next one.
        PrecisionMovement.clearClientMovements()
    }
}
