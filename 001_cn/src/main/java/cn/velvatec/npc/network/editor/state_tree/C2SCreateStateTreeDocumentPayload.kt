/*
 * Handles the client's request to create a new state tree document under a given id. The payload
 * holds a single tree id string whose codec comes from the shared stringCodec helper. handle runs
 * on the main thread, drops senders that are not server players, logs the request, requires
 * permission level 2, and then calls StateTreeAuthoringService.create. Success or failure is
 * reported back as an S2CStateTreeOperationResultPayload for the "create" operation via
 * sendOperationResult.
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

data class C2SCreateStateTreeDocumentPayload(
    val treeId: String
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SCreateStateTreeDocumentPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/create")
        )

        /**
         * Built from the constructor and the treeId accessor, so the wire format is that one
         * string.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SCreateStateTreeDocumentPayload> = stringCodec(
            ::C2SCreateStateTreeDocumentPayload,
            C2SCreateStateTreeDocumentPayload::treeId
        )

        fun handle(payload: C2SCreateStateTreeDocumentPayload, context: IPayloadContext) {
            context.enqueueWork {
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                // The trace is logged before the permission check, so refused requests still
                // appear in it.
                DbeNpc.LOGGER.info(
                    "state_tree.operation_trace server.recv operation={} player={} tree={}",
                    "create",
                    player.name.string,
                    payload.treeId
                )
                // Below level 2 the player gets a permission-denied result for the requested id,
                // and create is never called.
                if (!player.hasPermissions(2)) {
                    sendOperationResult(
                        player,
                        S2CStateTreeOperationResultPayload.permissionDenied(
                            operation = "create",
                            treeId = payload.treeId
                        )
                    )
                    return@enqueueWork
                }
                // Exceptions from create are captured so that a failure result reaches the client
                // instead of escaping the queued task.
                val saveResult = runCatching { StateTreeAuthoringService.create(payload.treeId) }
                // The success reply reports the id from the service's open result rather than the
                // requested string, along with its operation display name. The failure reply
                // echoes the requested id and uses the exception message, or the class simple name
                // when the message is null. Creation has no source tree, so sourceTreeId is empty
                // in both cases.
                val response = saveResult.fold(
                    onSuccess = { save: StateTreeAuthoringService.SaveResult ->
                        S2CStateTreeOperationResultPayload(
                            operation = "create",
                            ok = true,
                            treeId = save.openResult.treeId.toString(),
                            sourceTreeId = "",
                            displayName = save.operationDisplayName(),
                            message = "已创建状态树：${save.operationDisplayName()}"
                        )
                    },
                    onFailure = { throwable ->
                        S2CStateTreeOperationResultPayload.failure(
                            operation = "create",
                            treeId = payload.treeId,
                            sourceTreeId = "",
                            message = throwable.message ?: throwable.javaClass.simpleName
                        )
                    }
                )
                sendOperationResult(player, response)
            }
        }
    }
}
