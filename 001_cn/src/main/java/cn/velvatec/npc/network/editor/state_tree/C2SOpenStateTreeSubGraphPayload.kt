/*
 * Receives a client request to create or open a sub-graph of a state tree and answers it on the
 * server. The codec writes requestId as a variable-length long and then four text fields. Decode
 * reads them back in the same order, so encode and decode must change together. handle runs its
 * work through enqueueWork, checks for permission level 2 and calls
 * StateTreeAuthoringService.createOrOpenSubGraph. For a server player it sends one
 * S2COpenStateTreeBlueprintPayload with the same requestId, whether the request succeeded, failed
 * or was denied.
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

data class C2SOpenStateTreeSubGraphPayload(
    val requestId: Long,
    val treeId: String,
    val ownerKind: String,
    val ownerId: String,
    val subGraphId: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * The channel id is in the dbe_npc namespace, and both sides must register this same path
         * for the payload to be routed to this codec and handler.
         */
        val TYPE = CustomPacketPayload.Type<C2SOpenStateTreeSubGraphPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/open_subgraph"),
        )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SOpenStateTreeSubGraphPayload> = object :
            StreamCodec<RegistryFriendlyByteBuf, C2SOpenStateTreeSubGraphPayload> {
            // Named arguments fill the fields, but the order of the read calls is what must match
            // encode: requestId, treeId, ownerKind, ownerId, subGraphId.
            override fun decode(buf: RegistryFriendlyByteBuf): C2SOpenStateTreeSubGraphPayload =
                C2SOpenStateTreeSubGraphPayload(
                    requestId = ByteBufCodecs.VAR_LONG.decode(buf),
                    treeId = readText(buf),
                    ownerKind = readText(buf),
                    ownerId = readText(buf),
                    subGraphId = readText(buf),
                )

            override fun encode(buf: RegistryFriendlyByteBuf, value: C2SOpenStateTreeSubGraphPayload) {
                // VAR_LONG spends fewer bytes on small ids, so a requestId of 5 takes one byte,
                // while a negative id takes the full ten bytes.
                ByteBufCodecs.VAR_LONG.encode(buf, value.requestId)
                writeText(buf, value.treeId)
                writeText(buf, value.ownerKind)
                writeText(buf, value.ownerId)
                writeText(buf, value.subGraphId)
            }
        }

        fun handle(payload: C2SOpenStateTreeSubGraphPayload, context: IPayloadContext) {
            context.enqueueWork {
                // Payloads whose sender is not a ServerPlayer are dropped without a reply, so the
                // request gets no answer.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                // Denied requests still get a reply echoing requestId and treeId, with ok
                // false and empty sub-graph data, so the client can match and close the request.
                if (!player.hasPermissions(2)) {
                    PacketDistributor.sendToPlayer(
                        player,
                        S2COpenStateTreeBlueprintPayload(
                            requestId = payload.requestId,
                            treeId = payload.treeId,
                            documentJson = "",
                            ok = false,
                            message = "State tree editor requires permission level 2.",
                            blueprintRef = "",
                            blueprintName = "",
                            blueprintDisplayName = "",
                        ),
                    )
                    return@enqueueWork
                }
                // runCatching turns any exception from the service into a failure reply instead of
                // letting it escape the queued task. The client's four strings are passed to the
                // service unchanged.
                val payloadResult = runCatching {
                    StateTreeAuthoringService.createOrOpenSubGraph(
                        rawTreeId = payload.treeId,
                        rawOwnerKind = payload.ownerKind,
                        ownerId = payload.ownerId,
                        subGraphId = payload.subGraphId,
                    )
                }.fold(
                    onSuccess = { opened ->
                        S2COpenStateTreeBlueprintPayload.from(opened, payload.requestId)
                    },
                    onFailure = { error ->
                        S2COpenStateTreeBlueprintPayload(
                            requestId = payload.requestId,
                            treeId = payload.treeId,
                            documentJson = "",
                            ok = false,
                            message = error.message ?: error.javaClass.simpleName,
                            blueprintRef = "",
                            blueprintName = "",
                            blueprintDisplayName = "",
                        )
                    },
                )
                // This path sends exactly one reply. It is either the opened blueprint built by
                // from with the original requestId, or the failure payload, whose message falls
                // back to the exception's simple class name when it has no message.
                PacketDistributor.sendToPlayer(player, payloadResult)
            }
        }
    }
}
