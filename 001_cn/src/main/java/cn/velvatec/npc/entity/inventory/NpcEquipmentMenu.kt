/*
 * Builds a container menu that shows six NPC equipment slots above the player's main inventory and
 * hotbar. The equipment slots read and write the NPC directly through a Container view, so there
 * is no copy to sync back. Shift-click moves stacks between the two groups. The menu stays open
 * only while the NPC is alive, not removed and within eight blocks of the player.
 */
package cn.velvatec.npc.entity.inventory

import cn.velvatec.npc.entity.inventory.port.NpcEquipmentMenuTypePorts
import net.minecraft.world.Container
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.player.Inventory
import net.minecraft.world.entity.player.Player
import net.minecraft.world.inventory.AbstractContainerMenu
import net.minecraft.world.inventory.Slot
import net.minecraft.world.item.ItemStack

/**
 * NPC 装备界面：前 6 格是 NPC 的装备槽（主手、副手、头、胸、腿、脚），之后是玩家背包（27 格）与快捷栏（9 格）。
 */
class NpcEquipmentMenu(
    containerId: Int,
    playerInventory: Inventory,
    val npc: Mob,
) : AbstractContainerMenu(NpcEquipmentMenuTypePorts.runtime().menuType(), containerId) {

    /** NPC 装备槽的容器视图：读写直接作用在 NPC 身上。 */
    private val equipment = object : Container {
        override fun getContainerSize(): Int = EQUIPMENT_SLOTS.size

        // Indexes outside the six slots read as empty; setItem ignores them.
        override fun getItem(slot: Int): ItemStack = EQUIPMENT_SLOTS.getOrNull(slot)?.let(npc::getItemBySlot) ?: ItemStack.EMPTY

        override fun setItem(slot: Int, stack: ItemStack) {
            EQUIPMENT_SLOTS.getOrNull(slot)?.let { npc.setItemSlot(it, stack) }
        }

        override fun removeItem(slot: Int, count: Int): ItemStack {
            val current = getItem(slot)
            if (current.isEmpty) return ItemStack.EMPTY
            // split shrinks the current stack in place, and writing it back leaves the remainder
            // on the NPC; taking 3 from 5 leaves 2 in the slot.
            val taken = current.split(count)
            setItem(slot, current)
            return taken
        }

        override fun isEmpty(): Boolean = EQUIPMENT_SLOTS.all { npc.getItemBySlot(it).isEmpty }

        override fun removeItemNoUpdate(slot: Int): ItemStack {
            val current = getItem(slot)
            setItem(slot, ItemStack.EMPTY)
            return current
        }

        override fun setChanged() {}

        override fun clearContent() {
            EQUIPMENT_SLOTS.forEach { npc.setItemSlot(it, ItemStack.EMPTY) }
        }

        override fun stillValid(player: Player): Boolean = npc.isAlive && !npc.isRemoved
    }

    init {
        // Slots are added in this order: 0 to 5 are equipment, 6 to 32 the main inventory and 33
        // to 41 the hotbar; quickMoveStack relies on the equipment slots coming first.
        EQUIPMENT_SLOTS.forEachIndexed { index, _ -> addSlot(Slot(equipment, index, 8 + index * 18, 18)) }
        for (row in 0 until 3) {
            for (column in 0 until 9) {
                // The main inventory starts at player inventory index 9; row 1, column 2 is index
                // 20, drawn at x 44, y 68.
                addSlot(Slot(playerInventory, 9 + row * 9 + column, 8 + column * 18, 50 + row * 18))
            }
        }
        for (column in 0 until 9) {
            addSlot(Slot(playerInventory, column, 8 + column * 18, 108))
        }
    }

    override fun stillValid(player: Player): Boolean = equipment.stillValid(player) && player.distanceToSqr(npc) <= MAX_DISTANCE_SQR

    /** 装备槽的物品移入玩家背包；玩家背包的物品移入装备槽。 */
    override fun quickMoveStack(player: Player, index: Int): ItemStack {
        val slot = slots.getOrNull(index) ?: return ItemStack.EMPTY
        if (!slot.hasItem()) return ItemStack.EMPTY
        val stack = slot.item
        val original = stack.copy()
        // Equipment stacks go to the player slots searching from the end, so the hotbar is tried
        // first; player stacks try the equipment slots from the front.
        val moved = if (index < EQUIPMENT_SLOTS.size) {
            moveItemStackTo(stack, EQUIPMENT_SLOTS.size, slots.size, true)
        } else {
            moveItemStackTo(stack, 0, EQUIPMENT_SLOTS.size, false)
        }
        if (!moved) return ItemStack.EMPTY
        slot.set(if (stack.isEmpty) ItemStack.EMPTY else stack)
        return original
    }

    companion object {
        val EQUIPMENT_SLOTS: List<EquipmentSlot> = listOf(
            EquipmentSlot.MAINHAND,
            EquipmentSlot.OFFHAND,
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET,
        )

        /**
         * Eight blocks, squared.
         */
        private const val MAX_DISTANCE_SQR = 64.0
    }
}
