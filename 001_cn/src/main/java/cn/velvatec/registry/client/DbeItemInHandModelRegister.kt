/*
 * Adds the dbe_npc iron_warhammer model as an in-hand item model when ItemInHandModelRegisterEvent
 * fires on the bus passed to register.
 */
package cn.velvatec.registry.client

import cn.tallenia.spark_core.event.ItemInHandModelRegisterEvent
import net.minecraft.resources.ResourceLocation
import net.neoforged.bus.api.IEventBus

object DbeItemInHandModelRegister {
    private fun registerModels(event: ItemInHandModelRegisterEvent) {
        event.addInHandModel(ResourceLocation.fromNamespaceAndPath("dbe_npc", "iron_warhammer"))
    }

    fun register(bus: IEventBus) {
        bus.addListener(::registerModels)
    }
}
