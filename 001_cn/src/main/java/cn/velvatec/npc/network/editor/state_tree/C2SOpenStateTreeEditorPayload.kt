/*
 * Handles a client request to open the state tree editor, where the request carries only a tree id
 * string. On the game thread, the handler requires operator permission level 2 and asks the
 * authoring service to resolve the id to an existing tree. When that succeeds, it sends back an
 * S2COpenStateTreeEditorPayload built from opening that tree. A refusal or an unresolved id is
 * reported as a chat system message, and no payload is sent.
 */
package cn.velvatec.npc.network.editor.state_tree

import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

data class C2SOpenStateTreeEditorPayload(
    val treeId: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<C2SOpenStateTreeEditorPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/open")
        )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SOpenStateTreeEditorPayload> =
            stringCodec(
                ::C2SOpenStateTreeEditorPayload,
                C2SOpenStateTreeEditorPayload::treeId,
            )

        fun handle(payload: C2SOpenStateTreeEditorPayload, context: IPayloadContext) {
            context.enqueueWork {
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                // Unlike the blueprint request, a denial here is a chat message rather than a
                // reply payload.
                if (!player.hasPermissions(2)) {
                    player.sendSystemMessage(Component.literal("State tree editor requires permission level 2."))
                    return@enqueueWork
                }

                // The resolved id, not the raw request string, is what gets opened. A null result
                // means no existing tree matched, and the player gets a translatable message
                // instead.
                val resolvedTreeId = StateTreeAuthoringService.resolveExistingTree(payload.treeId)
                if (resolvedTreeId == null) {
                    player.sendSystemMessage(
                        Component.translatable("screen.dbe_npc.state_tree.error.missing_reselect")
                    )
                    return@enqueueWork
                }

                val response = S2COpenStateTreeEditorPayload.from(
                    StateTreeAuthoringService.open(resolvedTreeId.toString())
                )
                PacketDistributor.sendToPlayer(player, response)
            }
        }
    }
}
