/*
 * Carries a client request to throw away the generated blueprint drafts of one state tree and
 * performs that rollback on the server. The handler runs as queued main-thread work. It ignores
 * senders that are not server players or lack permission level 2. It then rolls back by the
 * sender's UUID and the normalized tree id. Unlike the delete request, it sends no result to the
 * client; a failure is only written to the log.
 */
package cn.velvatec.npc.network.editor.state_tree

import cn.velvatec.npc.DbeNpc
import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import cn.velvatec.storage.state_tree.StateTreeGeneratedBlueprintDrafts
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

data class C2SDiscardStateTreeBlueprintDraftsPayload(
    val treeId: String
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SDiscardStateTreeBlueprintDraftsPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/discard_blueprint_drafts"))
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SDiscardStateTreeBlueprintDraftsPayload> =
            stringCodec(
                ::C2SDiscardStateTreeBlueprintDraftsPayload,
                C2SDiscardStateTreeBlueprintDraftsPayload::treeId
            )

        fun handle(payload: C2SDiscardStateTreeBlueprintDraftsPayload, context: IPayloadContext) {
            context.enqueueWork {
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                // This rejection returns silently, unlike the delete handler, which answers with a
                // permission-denied result.
                if (!player.hasPermissions(2)) return@enqueueWork
                runCatching {
                    // The tree id goes through normalizeTreeId before the rollback, while the
                    // warning below logs the raw id as received. Any exception from normalizing or
                    // rolling back is caught here and logged with the player name.
                    StateTreeGeneratedBlueprintDrafts.rollback(
                        player.uuid,
                        StateTreeAuthoringService.normalizeTreeId(payload.treeId)
                    )
                }.onFailure { error ->
                    DbeNpc.LOGGER.warn(
                        "state_tree.subgraph_draft rollback_failed player={} tree={}",
                        player.gameProfile.name,
                        payload.treeId,
                        error
                    )
                }
            }
        }
    }
}
