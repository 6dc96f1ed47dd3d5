/*
 * Client-to-server request to copy a state tree document from a source id to a target id, always
 * answered with an S2CStateTreeOperationResultPayload. The codec writes the two ids as text in a
 * fixed order. On the server main thread, handle logs a trace and checks for permission level 2.
 * It then runs StateTreeAuthoringService.copy and folds either its result or any thrown error into
 * one reply sent through sendOperationResult.
 */
package cn.velvatec.npc.network.editor.state_tree

import cn.velvatec.npc.DbeNpc
import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

data class C2SCopyStateTreeDocumentPayload(
    val sourceTreeId: String,
    val targetTreeId: String
) : CustomPacketPayload {
    companion object {
        val TYPE: CustomPacketPayload.Type<C2SCopyStateTreeDocumentPayload> =
            CustomPacketPayload.Type(
                ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/copy")
            )
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SCopyStateTreeDocumentPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SCopyStateTreeDocumentPayload> {
                override fun encode(buf: RegistryFriendlyByteBuf, value: C2SCopyStateTreeDocumentPayload) {
                    // Source is written before target, and decode depends on this order because it
                    // fills the constructor positionally.
                    buf.writeText(value.sourceTreeId)
                    buf.writeText(value.targetTreeId)
                }

                // The first readText becomes sourceTreeId and the second becomes targetTreeId;
                // swapping either side silently reverses the copy direction.
                override fun decode(buf: RegistryFriendlyByteBuf): C2SCopyStateTreeDocumentPayload =
                    C2SCopyStateTreeDocumentPayload(
                        buf.readText(),
                        buf.readText()
                    )
            }

        fun handle(payload: C2SCopyStateTreeDocumentPayload, context: IPayloadContext) {
            context.enqueueWork {
                // If the sender is not a ServerPlayer, the work ends here without a log entry or
                // any reply.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                DbeNpc.LOGGER.info(
                    "state_tree.operation_trace server.recv operation={} player={} source={} target={}",
                    "copy",
                    player.name.string,
                    payload.sourceTreeId,
                    payload.targetTreeId
                )
                // Copying requires operator permission level 2
                if (!player.hasPermissions(2)) {
                    // A denied request still gets a reply, keyed by the target id, and the handler
                    // returns before the authoring service is touched.
                    sendOperationResult(
                        player,
                        S2CStateTreeOperationResultPayload.permissionDenied(
                            operation = "copy",
                            treeId = payload.targetTreeId,
                            sourceTreeId = payload.sourceTreeId
                        )
                    )
                    return@enqueueWork
                }

                // runCatching catches every Throwable from copy, so a failing copy turns into a
                // failure payload instead of escaping the queued work.
                val result = runCatching {
                    StateTreeAuthoringService.copy(payload.sourceTreeId, payload.targetTreeId)
                }.fold(
                    onSuccess = { saveResult ->
                        val treeId = saveResult.openResult.treeId.toString()
                        S2CStateTreeOperationResultPayload(
                            operation = "copy",
                            ok = true,
                            treeId = treeId,
                            sourceTreeId = payload.sourceTreeId,
                            displayName = saveResult.operationDisplayName(),
                            message = "已复制状态树：${saveResult.operationDisplayName()}"
                        )
                    },
                    onFailure = { throwable ->
                        S2CStateTreeOperationResultPayload.failure(
                            operation = "copy",
                            treeId = payload.targetTreeId,
                            sourceTreeId = payload.sourceTreeId,
                            message = throwable.message ?: throwable.javaClass.simpleName
                        )
                    }
                )
                // Both the success and failure outcomes go out through this single send, while the
                // permission branch has already sent its own reply and returned.
                sendOperationResult(player, result)
            }
        }
    }

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE
}
