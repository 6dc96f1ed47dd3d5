/*
 * Operator-only item that spawns a blank NPC where a block is clicked and opens an editor when a
 * BlankNpcEntity is clicked. All work happens on the logical server, while the client just returns
 * success so the hand animates. A block click creates the entity through BlankNpcSpawnService and
 * centres it on the block next to the clicked face, facing the player's yaw, before adding it to
 * the level. Using the item in the air does nothing.
 */
package cn.velvatec.item

import cn.velvatec.npc.ai.rotation.runtime.NpcRotationApi
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import cn.velvatec.npc.server.editor.NpcBasicEditorService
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

class NpcCreatorWandItem(properties: Properties = Properties()) : Item(properties) {
    override fun useOn(context: UseOnContext): InteractionResult {
        val level = context.level
        val player = context.player
        if (level.isClientSide) return InteractionResult.sidedSuccess(true)
        if (player !is ServerPlayer) return InteractionResult.PASS
        if (!player.hasPermissions(2)) {
            player.sendSystemMessage(Component.translatable("message.dbe_npc.error.op_required"))
            return InteractionResult.FAIL
        }

        // create may return null; the player is told and nothing is spawned.
        val npc = BlankNpcSpawnService.create(level) ?: run {
            player.sendSystemMessage(Component.translatable("message.dbe_npc.error.blank_npc_unavailable"))
            return InteractionResult.FAIL
        }
        val spawnPos = context.clickedPos.relative(context.clickedFace)
        // Adding 0.5 centres the NPC in x and z, e.g. spawnPos (10,65,5) becomes (10.5, 65.0,
        // 5.5); yaw copies the player's and pitch is 0.
        npc.moveTo(
            spawnPos.x + 0.5,
            spawnPos.y.toDouble(),
            spawnPos.z + 0.5,
            player.yRot,
            0.0f
        )
        // Yaw is also pushed through NpcRotationApi after moveTo, so that API starts from the same
        // facing as the entity.
        NpcRotationApi.setImmediateYaw(npc, player.yRot)
        // A false result means the level did not accept the entity, which is reported as FAIL.
        return if (level.addFreshEntity(npc)) {
            InteractionResult.SUCCESS
        } else {
            InteractionResult.FAIL
        }
    }

    override fun use(level: Level, player: Player, hand: InteractionHand): InteractionResultHolder<ItemStack> {
        // Air use always passes and leaves the stack unchanged.
        return InteractionResultHolder.pass(player.getItemInHand(hand))
    }

    override fun interactLivingEntity(
        stack: ItemStack,
        player: Player,
        target: LivingEntity,
        hand: InteractionHand
    ): InteractionResult {
        val level = player.level()
        if (level.isClientSide) return InteractionResult.SUCCESS
        val serverPlayer = player as? ServerPlayer ?: return InteractionResult.PASS
        if (target !is BlankNpcEntity) return InteractionResult.PASS
        if (!serverPlayer.hasPermissions(2)) {
            serverPlayer.sendSystemMessage(Component.translatable("message.dbe_npc.error.op_required"))
            return InteractionResult.FAIL
        }
        // The editor is opened by entity id; CONSUME then ends the interaction.
        NpcBasicEditorService.openEditor(serverPlayer, target.id)
        return InteractionResult.CONSUME
    }
}
