/*
 * Handles a client's request to mark or unmark a state tree as a package default. handle logs the
 * request and refuses players below permission level 2. It then calls
 * StateTreeAuthoringService.setDefaultStateTree and turns either its result or any thrown error
 * into one S2CStateTreeOperationResultPayload for the sender. The two fields travel as a UTF
 * string and a boolean.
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

/**
 * Client-to-server request to mark one state tree as a default of its package (enabled) or to clear
 * that mark. The reply is an operation result "set_default" / "clear_default" whose sourceTreeId is
 * the package id and whose affectedTreeIds / defaultTreeIds hold the package's defaults afterwards.
 */
data class C2SSetDefaultStateTreePayload(
    val treeId: String,
    val enabled: Boolean,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SSetDefaultStateTreePayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/set_default"))

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SSetDefaultStateTreePayload> = StreamCodec.of(
            { buf, value -> buf.writeUtf(value.treeId); buf.writeBoolean(value.enabled) },
            { buf -> C2SSetDefaultStateTreePayload(buf.readUtf(), buf.readBoolean()) },
        )

        fun handle(payload: C2SSetDefaultStateTreePayload, context: IPayloadContext) {
            context.enqueueWork {
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                // This operation name is reused in the log line, the permission refusal and both
                // outcomes. For example, enabled=false gives "clear_default" in all of them.
                val operation = if (payload.enabled) "set_default" else "clear_default"
                // Logged before the permission check, so refused attempts appear in the log too.
                DbeNpc.LOGGER.info(
                    "state_tree.operation_trace server.recv operation={} player={} tree={}",
                    operation,
                    player.name.string,
                    payload.treeId
                )
                // Permission level 2 is checked before the service runs, so a denied request
                // changes nothing but still gets a reply.
                if (!player.hasPermissions(2)) {
                    sendOperationResult(player, S2CStateTreeOperationResultPayload.permissionDenied(operation, payload.treeId))
                    return@enqueueWork
                }
                // runCatching turns any exception from the service into the failure branch, so the
                // sender always gets a reply. On success, the package's defaults after the change
                // fill both affectedTreeIds and defaultTreeIds. On failure, the tree id is echoed
                // as sent, the package id is empty, and the message falls back to the exception's
                // class name when it has no message.
                val result = runCatching { StateTreeAuthoringService.setDefaultStateTree(payload.treeId, payload.enabled) }
                    .fold(
                        onSuccess = { changed ->
                            val defaults = changed.defaultTreeIds.map(ResourceLocation::toString)
                            S2CStateTreeOperationResultPayload(
                                operation,
                                true,
                                changed.treeId.toString(),
                                changed.packageId,
                                changed.packageDisplayName,
                                if (changed.enabled) "已设为默认状态树：${changed.treeId}" else "已取消默认状态树：${changed.treeId}",
                                affectedTreeIds = defaults,
                                defaultTreeIds = defaults,
                            )
                        },
                        onFailure = { error ->
                            S2CStateTreeOperationResultPayload.failure(
                                operation,
                                payload.treeId,
                                "",
                                error.message ?: error.javaClass.simpleName
                            )
                        }
                    )
                // A single send covers both outcomes, and the result goes only to the requesting
                // player.
                sendOperationResult(player, result)
            }
        }
    }
}
