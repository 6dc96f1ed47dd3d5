/*
 * Handles a client request to create or open a blueprint for one element of a state tree, tagged
 * with a request id that every reply built here echoes back. The codec writes the request id as a
 * variable-length long, then four text fields in a fixed order, and decode reads them back in that
 * same order. The handler runs on the game thread, checks operator permission level 2 and calls
 * the authoring service. It answers the sending player with an S2COpenStateTreeBlueprintPayload,
 * built either from the service result or from an error message.
 */
package cn.velvatec.npc.network.editor.state_tree

import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * The server never interprets requestId; it only copies it into each reply so the client can pair
 * responses with requests.
 */
data class C2SOpenStateTreeBlueprintPayload(
    val requestId: Long,
    val treeId: String,
    val elementKind: String,
    val elementId: String,
    val documentJson: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<C2SOpenStateTreeBlueprintPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/open_blueprint")
        )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SOpenStateTreeBlueprintPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SOpenStateTreeBlueprintPayload> {
                override fun encode(buf: RegistryFriendlyByteBuf, value: C2SOpenStateTreeBlueprintPayload) {
                    // The order of fields written here must match the order decode reads them in,
                    // or every later field shifts.
                    ByteBufCodecs.VAR_LONG.encode(buf, value.requestId)
                    writeText(buf, value.treeId)
                    writeText(buf, value.elementKind)
                    writeText(buf, value.elementId)
                    writeText(buf, value.documentJson)
                }

                override fun decode(buf: RegistryFriendlyByteBuf): C2SOpenStateTreeBlueprintPayload =
                    C2SOpenStateTreeBlueprintPayload(
                        requestId = ByteBufCodecs.VAR_LONG.decode(buf),
                        treeId = readText(buf),
                        elementKind = readText(buf),
                        elementId = readText(buf),
                        documentJson = readText(buf),
                    )
            }

        /**
         * enqueueWork defers the body to the main server thread, so the player and the authoring
         * service are touched only from there.
         */
        fun handle(payload: C2SOpenStateTreeBlueprintPayload, context: IPayloadContext) {
            context.enqueueWork {
                // A sender that is not a ServerPlayer gets no reply at all.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                // A refusal still returns a reply that carries the request id and the treeId, with
                // the text in the fifth argument and the remaining fields empty or false.
                if (!player.hasPermissions(2)) {
                    PacketDistributor.sendToPlayer(
                        player,
                        S2COpenStateTreeBlueprintPayload(
                            payload.requestId,
                            payload.treeId,
                            "",
                            false,
                            "State tree editor requires permission level 2.",
                            "",
                            "",
                            "",
                            "",
                            false,
                            emptyList(),
                        )
                    )
                    return@enqueueWork
                }

                // runCatching catches any throwable from the service. The failure reply then uses
                // the exception's message, or its simple class name when the message is null.
                val response = runCatching {
                    StateTreeAuthoringService.createOrOpenBlueprint(
                        payload.treeId,
                        payload.elementKind,
                        payload.elementId,
                        payload.documentJson,
                        false,
                    )
                }.fold(
                    onSuccess = { S2COpenStateTreeBlueprintPayload.from(it, payload.requestId) },
                    onFailure = {
                        S2COpenStateTreeBlueprintPayload(
                            payload.requestId,
                            payload.treeId,
                            "",
                            false,
                            it.message ?: it.javaClass.simpleName,
                            "",
                            "",
                            "",
                            "",
                            false,
                            emptyList(),
                        )
                    },
                )
                // Both the success reply and the failure reply leave through this single send.
                PacketDistributor.sendToPlayer(player, response)
            }
        }
    }
}
