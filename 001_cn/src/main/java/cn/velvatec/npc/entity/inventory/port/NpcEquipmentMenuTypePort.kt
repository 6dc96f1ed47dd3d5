package cn.velvatec.npc.entity.inventory.port

import cn.velvatec.npc.entity.inventory.NpcEquipmentMenu
import net.minecraft.world.inventory.MenuType

/** Hands the menu its registered type without the menu depending on the registry. */
fun interface NpcEquipmentMenuTypePort {
    /**
     * Read in the menu's constructor, so a port must be installed before any menu is built.
     */
    fun menuType(): MenuType<NpcEquipmentMenu>
}
