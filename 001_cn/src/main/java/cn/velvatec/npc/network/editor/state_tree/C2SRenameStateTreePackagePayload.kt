/*
 * Carries a client request to rename a state tree package and applies it on the server. The three
 * text fields are serialized in a fixed order by the stream codec. The handler logs the request,
 * then checks operator permission. It then asks the authoring service to rename the package and
 * sends exactly one operation result back to the same player.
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
 * The package to rename, the id it should become, and the new display name, all sent as plain
 * text.
 */
data class C2SRenameStateTreePackagePayload(
    val packageId: String,
    val targetPackageId: String,
    val displayName: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SRenameStateTreePackagePayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/rename_package"))
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SRenameStateTreePackagePayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SRenameStateTreePackagePayload> {
                // The write order here must match the read order in decode, since the fields are
                // read back by position.
                override fun encode(buf: RegistryFriendlyByteBuf, value: C2SRenameStateTreePackagePayload) {
                    buf.writeText(value.packageId)
                    buf.writeText(value.targetPackageId)
                    buf.writeText(value.displayName)
                }

                override fun decode(buf: RegistryFriendlyByteBuf): C2SRenameStateTreePackagePayload {
                    return C2SRenameStateTreePackagePayload(
                        packageId = buf.readText(),
                        targetPackageId = buf.readText(),
                        displayName = buf.readText(),
                    )
                }
            }

        /**
         * Each branch below ends by sending exactly one result payload, so the editor always gets
         * an answer to a request it was allowed to make.
         */
        fun handle(payload: C2SRenameStateTreePackagePayload, context: IPayloadContext) {
            // The work runs through the context's work queue, so the player lookup and the service
            // call happen outside the network handler.
            context.enqueueWork {
                // If the sender is not a server player, the request is dropped with no log entry
                // and no reply.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                DbeNpc.LOGGER.info(
                    "state_tree.operation_trace server.recv operation={} player={} package={} targetPackage={} displayName={}",
                    "rename_package",
                    player.name.string,
                    payload.packageId,
                    payload.targetPackageId,
                    payload.displayName,
                )
                // Permission level 2 is required; lower-level players get a denial naming the
                // operation and the requested package.
                if (!player.hasPermissions(2)) {
                    player.sendOperationResult(
                        S2CStateTreeOperationResultPayload.permissionDenied(
                            "rename_package",
                            payload.packageId,
                        ),
                    )
                    return@enqueueWork
                }
                // Any exception from the service becomes a failure reply. The reply uses the
                // exception message, or the exception's simple class name when the message is
                // null.
                val packageResult = runCatching {
                    StateTreeAuthoringService.renamePackage(
                        payload.packageId,
                        payload.targetPackageId,
                        payload.displayName,
                    )
                }.getOrElse { throwable ->
                    player.sendOperationResult(
                        S2CStateTreeOperationResultPayload.failure(
                            "rename_package",
                            "",
                            payload.packageId,
                            throwable.message ?: throwable::class.java.simpleName,
                            payload.displayName,
                        ),
                    )
                    return@enqueueWork
                }
                // On success, the reply reports the new and old package ids and the resulting
                // display name. It also lists the renamed trees, with ids converted to strings,
                // including the keys of the display-name map.
                player.sendOperationResult(
                    S2CStateTreeOperationResultPayload(
                        operation = "rename_package",
                        ok = true,
                        treeId = packageResult.packageId,
                        sourceTreeId = packageResult.oldPackageId,
                        displayName = packageResult.packageDisplayName,
                        message = "\u5df2\u6539\u540d\u72b6\u6001\u6811\u5305\uff1a${packageResult.packageDisplayName}",
                        affectedTreeIds = packageResult.renamedTreeIds.map { it.toString() },
                        affectedTreeDisplayNames = packageResult.renamedTreeDisplayNames.mapKeys { (treeId, _) -> treeId.toString() },
                    ),
                )
            }
        }
    }
}
