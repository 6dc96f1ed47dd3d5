/*
 * Handles a player's request to save their own state-tree bindings and replies with a result
 * payload carrying the stored list. A request with missing permission or a foreign entity id still
 * gets a reply, with ok=false and the saved bindings left untouched. A request whose context
 * player is not a server player is dropped without a reply.
 */
package cn.velvatec.npc.server.editor

import cn.velvatec.npc.network.editor.player.C2SUpdatePlayerStateTreeBindingsPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerStateTreeBindingsResultPayload
import cn.velvatec.npc.player.PlayerStateTreeBindingService
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

object PlayerBindingEditorService {

    fun handleStateTrees(payload: C2SUpdatePlayerStateTreeBindingsPayload, context: IPayloadContext) {
        val player = context.player() as? ServerPlayer ?: return
        if (!player.hasPermissions(2)) {
            sendResult(player, payload.entityId, false, "需要OP权限")
            return
        }
        if (player.id != payload.entityId) {
            sendResult(player, payload.entityId, false, "玩家编辑器只能修改自己")
            return
        }
        // The success message reports the saved and missing counts taken from the service's
        // result.
        val result = PlayerStateTreeBindingService.saveStateTrees(player, payload.stateTrees)
        sendResult(
            player,
            player.id,
            true,
            "状态树绑定已保存：${result.savedCount} 个，缺失 ${result.missingCount} 个"
        )
    }

    /**
     * The reply re-reads the saved state trees after any save, so the client always sees the
     * stored list. After a rejection, that list is the unchanged previous one.
     */
    private fun sendResult(player: ServerPlayer, entityId: Int, ok: Boolean, message: String) {
        PacketDistributor.sendToPlayer(
            player,
            S2CPlayerStateTreeBindingsResultPayload(
                entityId,
                ok,
                message,
                PlayerStateTreeBindingService.savedStateTrees(player)
            )
        )
    }
}
