package cn.velvatec.npc.client.gui.screen

import cn.velvatec.npc.entity.inventory.NpcEquipmentMenu
import cn.velvatec.ui.workspace.DbeWorkspaceScreen
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.player.Inventory

/**
 * Screen of the NPC equipment menu: one row of the NPC's six equipment slots above the player's
 * inventory and hotbar, laid out as the menu places its slots.
 */
class NpcEquipmentScreen(menu: NpcEquipmentMenu, inv: Inventory, title: Component) :
    AbstractContainerScreen<NpcEquipmentMenu>(menu, inv, title) {
    /**
     * The label row of the player's inventory sits 40 pixels below the panel's top, under the row
     * of NPC slots.
     */
    init {
        // Slots end with the hotbar at y 108, so the panel is 18 + 108 + 8 pixels high.
        imageHeight = 134
        inventoryLabelY = 40
    }

    override fun renderBg(guiGraphics: GuiGraphics, partialTick: Float, mouseX: Int, mouseY: Int) {
        // A flat opaque grey fill stands in for a background texture over the whole panel.
        guiGraphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFC6C6C6.toInt())
    }

    /** The menu is opened from the workspace's NPC page; closing it goes back there, on the same NPC. */
    override fun onClose() {
        // super.onClose() closes the container and clears the screen first, so setting the
        // workspace afterwards is not undone by it.
        super.onClose()
        val workspace = DbeWorkspaceScreen()
        minecraft?.setScreen(workspace)
        // This runs after setScreen, which has initialised the workspace, so the NPC page opens on
        // a ready screen.
        workspace.openNpcEntity(menu.npc.id)
    }
}
