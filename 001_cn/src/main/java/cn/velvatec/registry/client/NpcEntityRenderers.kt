/*
 * Subscribes to the renderer registration event on the mod bus and binds the blank NPC entity type
 * to BlankNpcRenderer, so register must run before that event fires.
 */
package cn.velvatec.registry.client

import cn.velvatec.npc.client.render.BlankNpcRenderer
import cn.velvatec.registry.NpcEntities
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.client.event.EntityRenderersEvent

object NpcEntityRenderers {
    fun register(modEventBus: IEventBus) {
        modEventBus.addListener(::onRegisterRenderers)
    }

    fun onRegisterRenderers(event: EntityRenderersEvent.RegisterRenderers) {
        event.registerEntityRenderer(NpcEntities.BLANK_NPC.get()) { BlankNpcRenderer(it) }
    }
}
