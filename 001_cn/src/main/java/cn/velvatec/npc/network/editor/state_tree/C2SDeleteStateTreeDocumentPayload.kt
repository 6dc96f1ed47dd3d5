/*
 * Defines a client-to-server request to delete one state tree document by id. After the permission
 * check, the handler resolves the tree's display name, runs the delete, and turns a true result, a
 * false result, or a thrown error into one operation-result reply.
 */
package cn.velvatec.npc.network.editor.state_tree

import cn.velvatec.npc.DbeNpc
import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

data class C2SDeleteStateTreeDocumentPayload(val treeId: String) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SDeleteStateTreeDocumentPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/delete")
        )

        /**
         * Built from the constructor and the treeId getter by the shared stringCodec helper, so
         * the payload's only field is the tree id string.
         */
        val STREAM_CODEC = stringCodec(::C2SDeleteStateTreeDocumentPayload, C2SDeleteStateTreeDocumentPayload::treeId)

        fun handle(payload: C2SDeleteStateTreeDocumentPayload, context: IPayloadContext) {
            context.enqueueWork {
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                DbeNpc.LOGGER.info(
                    "state_tree.operation_trace server.recv operation={} player={} tree={}",
                    "delete",
                    player.name.string,
                    payload.treeId
                )
                // Uses the same operator-level gate as package creation; denied requests never
                // reach the delete call.
                if (!player.hasPermissions(2)) {
                    sendOperationResult(player, S2CStateTreeOperationResultPayload.permissionDenied("delete", payload.treeId))
                    return@enqueueWork
                }
                // Resolved before the delete runs, so every reply below can still name the tree,
                // even one that was just removed.
                val displayName = StateTreeAuthoringService.displayNameForMessage(payload.treeId)
                val result = runCatching { StateTreeAuthoringService.delete(payload.treeId) }.fold(
                    onSuccess = { deleted ->
                        if (deleted) {
                            // The reply echoes the normalized form of the requested id, so the
                            // client receives the canonical id rather than the raw string it sent.
                            S2CStateTreeOperationResultPayload(
                                operation = "delete",
                                ok = true,
                                treeId = StateTreeAuthoringService.normalizeTreeId(payload.treeId).toString(),
                                sourceTreeId = "",
                                displayName = displayName,
                                message = "已删除状态树：$displayName"
                            )
                        } else {
                            // A false return means nothing was deleted. The positional arguments
                            // are operation, treeId, sourceTreeId, message, displayName, matching
                            // the named call used for package creation.
                            S2CStateTreeOperationResultPayload.failure("delete", payload.treeId, "", "状态树不存在：$displayName", displayName)
                        }
                    },
                    onFailure = { error ->
                        S2CStateTreeOperationResultPayload.failure("delete", payload.treeId, "", error.message ?: error::class.java.simpleName, displayName)
                    }
                )
                sendOperationResult(player, result)
            }
        }
    }
}
