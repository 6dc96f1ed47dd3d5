/*
 * Receives a client request to change a state tree's display name and answers it on the server
 * with an S2CStateTreeOperationResultPayload tagged rename_tree. On the wire, the treeId text and
 * the displayName text come first, then requestId as a fixed eight-byte long. The sub-graph open
 * payload sends its id as a variable-length value instead. handle runs through enqueueWork and
 * refuses players below permission level 2. Otherwise it calls
 * StateTreeAuthoringService.renameDisplayName and turns the result, or the exception, into one
 * reply that carries the same requestId.
 */
package cn.velvatec.npc.network.editor.state_tree

import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

data class C2SRenameStateTreeDisplayNamePayload(
    val treeId: String,
    val displayName: String,
    val requestId: Long,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<C2SRenameStateTreeDisplayNamePayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/rename_display_name"),
        )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SRenameStateTreeDisplayNamePayload> = object :
            StreamCodec<RegistryFriendlyByteBuf, C2SRenameStateTreeDisplayNamePayload> {
            // Reads the fields in the same order that encode writes them: treeId, displayName,
            // requestId.
            override fun decode(buf: RegistryFriendlyByteBuf): C2SRenameStateTreeDisplayNamePayload =
                C2SRenameStateTreeDisplayNamePayload(
                    treeId = readText(buf),
                    displayName = readText(buf),
                    requestId = buf.readLong(),
                )

            override fun encode(buf: RegistryFriendlyByteBuf, value: C2SRenameStateTreeDisplayNamePayload) {
                writeText(buf, value.treeId)
                writeText(buf, value.displayName)
                // writeLong always uses eight bytes, so decode must use readLong here rather than
                // the VAR_LONG codec.
                buf.writeLong(value.requestId)
            }
        }

        fun handle(payload: C2SRenameStateTreeDisplayNamePayload, context: IPayloadContext) {
            context.enqueueWork {
                // Senders that are not a ServerPlayer are dropped silently and get no rename_tree
                // reply.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                if (!player.hasPermissions(2)) {
                    // Denied requests still get a rename_tree result carrying the client's treeId
                    // and requestId, so the pending request can be matched and closed.
                    player.sendOperationResult(
                        S2CStateTreeOperationResultPayload.permissionDenied(
                            operation = "rename_tree",
                            treeId = payload.treeId,
                            requestId = payload.requestId,
                        ),
                    )
                    return@enqueueWork
                }
                // Any exception thrown by the rename becomes a failure payload instead of escaping
                // the queued work.
                val payloadResult = runCatching {
                    StateTreeAuthoringService.renameDisplayName(payload.treeId, payload.displayName)
                }.fold(
                    onSuccess = { descriptor ->
                        S2CStateTreeOperationResultPayload(
                            operation = "rename_tree",
                            ok = true,
                            treeId = descriptor.treeId.toString(),
                            sourceTreeId = payload.treeId,
                            displayName = descriptor.displayName,
                            message = descriptor.message,
                            requestId = payload.requestId,
                        )
                    },
                    onFailure = { error ->
                        S2CStateTreeOperationResultPayload.failure(
                            operation = "rename_tree",
                            treeId = payload.treeId,
                            sourceTreeId = payload.treeId,
                            message = error.message ?: error.javaClass.simpleName,
                            displayName = payload.displayName,
                            requestId = payload.requestId,
                        )
                    },
                )
                // On success, treeId comes from the returned descriptor while sourceTreeId keeps
                // the id the client sent. On failure, the sent id fills both fields and the
                // requested displayName is echoed back. The message falls back to the exception's
                // simple class name.
                player.sendOperationResult(payloadResult)
            }
        }
    }
}
