/*
 * Carries a client request to delete one state tree package by id and handles it on the server.
 * The handler runs as queued main-thread work and logs the request. It rejects players below
 * permission level 2 with a permission-denied result, and otherwise calls
 * StateTreeAuthoringService.deletePackage. Both the success and any thrown error become one
 * S2CStateTreeOperationResultPayload sent back to the player, so the client gets a reply unless
 * the sender is not a ServerPlayer.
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

data class C2SDeleteStateTreePackagePayload(
    val packageId: String
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SDeleteStateTreePackagePayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/delete_package"))
        /**
         * Built from the constructor and the packageId getter, so packageId is the only data this
         * payload carries between client and server.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SDeleteStateTreePackagePayload> =
            stringCodec(::C2SDeleteStateTreePackagePayload, C2SDeleteStateTreePackagePayload::packageId)

        fun handle(payload: C2SDeleteStateTreePackagePayload, context: IPayloadContext) {
            context.enqueueWork {
                // Only server-side players are handled; any other sender is dropped silently and
                // gets no result.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                // Logged before the permission check, so denied attempts also show up in the
                // operation trace.
                DbeNpc.LOGGER.info(
                    "state_tree.operation_trace server.recv operation={} player={} package={}",
                    "delete_package",
                    player.name.string,
                    payload.packageId
                )
                // Level 2 is the vanilla operator level. Players below it receive a
                // permission-denied result naming the operation and the requested package id, and
                // nothing is deleted.
                if (!player.hasPermissions(2)) {
                    sendOperationResult(
                        player,
                        S2CStateTreeOperationResultPayload.permissionDenied(
                            "delete_package",
                            payload.packageId
                        )
                    )
                    return@enqueueWork
                }

                // runCatching turns any exception from the deletion into a failure result, so the
                // error does not escape the queued task. The error text falls back to the
                // exception's simple class name, so a message-less IllegalStateException reports
                // "IllegalStateException". On success, the id and display name come from the
                // service's return value, not from the request.
                val result = runCatching { StateTreeAuthoringService.deletePackage(payload.packageId) }
                    .fold(
                        onSuccess = { deleted ->
                            S2CStateTreeOperationResultPayload(
                                "delete_package",
                                true,
                                "",
                                deleted.packageId,
                                deleted.packageDisplayName,
                                "已删除状态树包：${deleted.packageDisplayName}"
                            )
                        },
                        onFailure = { error ->
                            S2CStateTreeOperationResultPayload.failure(
                                "delete_package",
                                "",
                                payload.packageId,
                                error.message ?: error.javaClass.simpleName
                            )
                        }
                    )

                sendOperationResult(player, result)
            }
        }
    }
}
