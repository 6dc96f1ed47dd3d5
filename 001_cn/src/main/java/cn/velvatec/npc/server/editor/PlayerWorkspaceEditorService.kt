/*
 * Answers a client's request for the player's editor workspace by sending a snapshot payload back
 * to that same player. The request id is echoed so the client can match the reply. Players without
 * permission get a failed payload with no workspace data. For everyone else the data comes from
 * PlayerBasicEditorService.openPayload.
 */
package cn.velvatec.npc.server.editor

import cn.velvatec.npc.network.editor.player.C2SRequestPlayerWorkspaceSnapshotPayload
import cn.velvatec.npc.network.editor.player.S2CPlayerWorkspaceSnapshotPayload

import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

object PlayerWorkspaceEditorService {

    fun handleSnapshotRequest(payload: C2SRequestPlayerWorkspaceSnapshotPayload, context: IPayloadContext) {
        // Requests with no server-side player are dropped silently, and no reply is sent.
        val player = context.player() as? ServerPlayer ?: return
        // A denied reply still carries the player's entity id, with ok set to false and empty
        // strings and lists in place of workspace data.
        if (!player.hasPermissions(2)) {
            PacketDistributor.sendToPlayer(
                player,
                S2CPlayerWorkspaceSnapshotPayload(
                    requestId = payload.requestId,
                    ok = false,
                    message = "需要OP权限",
                    entityId = player.id,
                    currentModelIndex = "",
                    models = emptyList(),
                    stateTreeBindings = emptyList(),
                    availableStateTrees = emptyList(),
                    currentAnimationGraphBlueprintName = "",
                    currentAnimationGraphId = "",
                )
            )
            return
        }

        // This line runs only after the permission check has returned early for denied players, so
        // a snapshot is never built for them.
        val snapshot = PlayerBasicEditorService.openPayload(player)
        PacketDistributor.sendToPlayer(
            player,
            S2CPlayerWorkspaceSnapshotPayload(
                requestId = payload.requestId,
                ok = true,
                message = "玩家数据已刷新",
                entityId = snapshot.entityId,
                currentModelIndex = snapshot.currentModelIndex,
                models = snapshot.models,
                stateTreeBindings = snapshot.stateTreeBindings,
                availableStateTrees = snapshot.availableStateTreeOptions,
                currentAnimationGraphBlueprintName = snapshot.currentAnimationGraphBlueprintName,
                currentAnimationGraphId = snapshot.currentAnimationGraphId,
            )
        )
    }
}
