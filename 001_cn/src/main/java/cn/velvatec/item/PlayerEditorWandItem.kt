/*
 * Item that opens the player editor for anyone who uses it, with no permission check, and adds one
 * translated tooltip line.
 */
package cn.velvatec.item

import cn.velvatec.npc.server.editor.PlayerBasicEditorService
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResultHolder
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.Item
import net.minecraft.world.item.Item.Properties
import net.minecraft.world.item.Item.TooltipContext
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.TooltipFlag
import net.minecraft.world.level.Level

class PlayerEditorWandItem(properties: Properties = Properties()) : Item(properties) {

    override fun use(level: Level, player: Player, usedHand: InteractionHand): InteractionResultHolder<ItemStack> {
        val stack = player.getItemInHand(usedHand)
        // The editor opens only on the server and only for ServerPlayer instances.
        if (!level.isClientSide && player is ServerPlayer) {
            PlayerBasicEditorService.openEditor(player)
        }
        // Every use succeeds: SUCCESS on the client for the swing, CONSUME on the server.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide)
    }

    override fun appendHoverText(
        stack: ItemStack,
        context: TooltipContext,
        tooltipComponents: MutableList<Component>,
        tooltipFlag: TooltipFlag
    ) {
        // The custom line is added before the superclass appends its own entries.
        tooltipComponents.add(Component.translatable("item.dbe_npc.player_editor.tooltip"))
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag)
    }
}
