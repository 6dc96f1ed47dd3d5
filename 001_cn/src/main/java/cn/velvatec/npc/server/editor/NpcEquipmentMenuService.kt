/*
 * Opens the NPC equipment menu for an operator-level player, for the entity id the player sent.
 * Players without the permission get a translated error message. An id that doesn't match a
 * BlankNpcEntity in the player's level is logged and the request is dropped. Otherwise the menu is
 * built around the found entity.
 */
package cn.velvatec.npc.server.editor

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.inventory.NpcEquipmentMenu
import cn.velvatec.npc.network.editor.equipment.C2SOpenEquipmentMenu
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.SimpleMenuProvider
import net.neoforged.neoforge.network.handling.IPayloadContext

internal object NpcEquipmentMenuService {
    fun handle(payload: C2SOpenEquipmentMenu, context: IPayloadContext) {
        val player = context.player() as? ServerPlayer ?: return
        if (!player.hasPermissions(2)) {
            player.sendSystemMessage(Component.translatable("message.dbe_npc.error.op_required"))
            return
        }
        val entity = player.level().getEntity(payload.entityId) as? BlankNpcEntity
            ?: run {
                DbeNpc.LOGGER.warn("无法找到实体ID {} 或实体不是BlankNpcEntity", payload.entityId)
                return
            }
        // The trailing lambda writes the entity's numeric id into the extra buffer that is sent to
        // the client along with the menu.
        player.openMenu(
            SimpleMenuProvider(
                { containerId, playerInventory, _ ->
                    NpcEquipmentMenu(containerId, playerInventory, entity)
                },
                Component.translatable("npc.screen.equipment.title"),
            ),
        ) { buffer -> buffer.writeVarInt(entity.id) }
    }
}
