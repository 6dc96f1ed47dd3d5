/*
 * Operator-only item that sends its user a packet opening an NPC copy screen. It handles clicking
 * a block, using the item in the air and clicking an entity. Each path does its work only on the
 * logical server, gates on checkPermission and then calls openScreen. A block click supplies the
 * block touching the clicked face as spawn position. A click on a BlankNpcEntity supplies that
 * entity's id and a file id suggested from its name. The other paths pass -1 and no spawn
 * position.
 */
package cn.velvatec.item

import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.network.preset.S2COpenNpcCopyWandScreenPayload
import cn.velvatec.npc.network.preset.npcTemplateOptions
import cn.velvatec.npc.server.preset.NpcLocalFileService
import net.minecraft.core.BlockPos
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.InteractionResultHolder
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.Item
import net.minecraft.world.item.Item.Properties
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.context.UseOnContext
import net.minecraft.world.level.Level
import net.neoforged.neoforge.network.PacketDistributor

class NpcCopyWandItem(properties: Properties = Properties()) : Item(properties) {

    override fun useOn(context: UseOnContext): InteractionResult {
        val level = context.level
        // On the client, report success so the hand swings; nothing is sent from here.
        if (level.isClientSide) return InteractionResult.sidedSuccess(true)

        // context.player can be null, so anything that is not a ServerPlayer passes and leaves the
        // click to other handlers.
        val player = context.player as? ServerPlayer ?: return InteractionResult.PASS
        if (!checkPermission(player)) return InteractionResult.FAIL

        // Spawn position is the neighbour across the clicked face, e.g. clicking the top of the
        // block at (10,64,5) gives (10,65,5).
        openScreen(player, targetEntityId = -1, spawnPos = context.clickedPos.relative(context.clickedFace))
        return InteractionResult.SUCCESS
    }

    override fun use(level: Level, player: Player, hand: InteractionHand): InteractionResultHolder<ItemStack> {
        val stack = player.getItemInHand(hand)
        if (level.isClientSide) return InteractionResultHolder.sidedSuccess(stack, true)

        val serverPlayer = player as? ServerPlayer ?: return InteractionResultHolder.pass(stack)
        if (!checkPermission(serverPlayer)) return InteractionResultHolder.fail(stack)

        openScreen(serverPlayer, targetEntityId = -1, spawnPos = null)
        return InteractionResultHolder.success(stack)
    }

    override fun interactLivingEntity(stack: ItemStack, player: Player, target: LivingEntity, hand: InteractionHand): InteractionResult {
        val level = player.level()
        // Client side only reports success; the server decides whether a screen opens.
        if (level.isClientSide) return InteractionResult.SUCCESS

        val serverPlayer = player as? ServerPlayer ?: return InteractionResult.PASS
        // Targets other than BlankNpcEntity pass, so normal entity interaction goes on.
        if (target !is BlankNpcEntity) return InteractionResult.PASS
        if (!checkPermission(serverPlayer)) return InteractionResult.FAIL

        // The custom name is used if set, otherwise the entity's default name, and either is run
        // through NpcLocalFileService.cleanFileId before being suggested.
        openScreen(serverPlayer, targetEntityId = target.id, spawnPos = null, suggestedId = NpcLocalFileService.cleanFileId(target.customName?.string ?: target.name.string))
        // CONSUME marks the interaction handled on the server so it goes no further.
        return InteractionResult.CONSUME
    }

    /**
     * Sends one payload to this player only; suggestedId falls back to "default" when no entity
     * name applies, and npcTemplateOptions() is built fresh on each call.
     */
    private fun openScreen(player: ServerPlayer, targetEntityId: Int, spawnPos: BlockPos?, suggestedId: String = "default") {
        PacketDistributor.sendToPlayer(
            player,
            S2COpenNpcCopyWandScreenPayload(targetEntityId, spawnPos, suggestedId, npcTemplateOptions())
        )
    }

    private fun checkPermission(player: ServerPlayer): Boolean {
        // Level 2 or higher passes silently; otherwise the player gets a translated error and the
        // caller returns a failing result.
        if (player.hasPermissions(2)) return true
        player.sendSystemMessage(Component.translatable("message.dbe_npc.error.op_required"))
        return false
    }
}
