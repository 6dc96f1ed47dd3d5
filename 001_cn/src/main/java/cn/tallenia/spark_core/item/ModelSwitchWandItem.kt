/*
 * Defines the model switch wand. Using it opens the model picker only on the client, and on both
 * sides it reports success without changing the held stack. The companion lists the loaded models
 * in a stable order.
 */
package cn.tallenia.spark_core.item

import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.item.client.ModelSwitchScreen
import net.minecraft.client.Minecraft
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResultHolder
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.Level

/** A wand whose use opens the model switch screen on the client. */
class ModelSwitchWandItem(properties: Properties) : Item(properties) {
    override fun use(level: Level, player: Player, hand: InteractionHand): InteractionResultHolder<ItemStack> {
        if (level.isClientSide) {
            Minecraft.getInstance().setScreen(ModelSwitchScreen(player))
        }
        // sidedSuccess gives SUCCESS on the client, which swings the arm, and CONSUME on the
        // server.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide)
    }

    /**
     * Sorting by the id's string form gives the same order on every call, whatever the map's own
     * iteration order.
     */
    companion object {
        /** Every loaded model, in id order. */
        fun getAvailableModels(): List<ModelIndex> = OModel.ORIGINS.keys.sortedBy { it.toString() }
    }
}
