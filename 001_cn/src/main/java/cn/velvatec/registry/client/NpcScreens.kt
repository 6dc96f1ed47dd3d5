/*
 * Binds the NPC equipment menu type to NpcEquipmentScreen when the menu-screen registration event
 * fires. The factory casts each menu to NpcEquipmentMenu, so it relies on that menu type producing
 * that class.
 */
package cn.velvatec.registry.client

import cn.velvatec.npc.client.gui.screen.NpcEquipmentScreen
import cn.velvatec.npc.entity.inventory.NpcEquipmentMenu
import cn.velvatec.registry.NpcMenus
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent

object NpcScreens {
    @JvmStatic
    fun register(modBus: IEventBus) {
        modBus.addListener(::onRegisterMenuScreens)
    }

    private fun onRegisterMenuScreens(event: RegisterMenuScreensEvent) {
        event.register(NpcMenus.NPC_EQUIPMENT.get()) { menu, inv, title ->
            NpcEquipmentScreen(menu as NpcEquipmentMenu, inv, title)
        }
    }
}
