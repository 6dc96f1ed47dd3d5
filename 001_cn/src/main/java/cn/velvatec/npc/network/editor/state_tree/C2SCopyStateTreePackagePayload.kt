/*
 * Defines the client-to-server request to copy one state tree package into another and the
 * server-side handling of it. The stream codec carries two strings, the source package id and then
 * the target package id. handle runs its work on the server's queue, resolves the sending
 * ServerPlayer, logs the request, requires permission level 2, and calls
 * StateTreeAuthoringService.copyPackage. The outcome is turned into an
 * S2CStateTreeOperationResultPayload and sent back through sendOperationResult, with any exception
 * from the copy becoming a failure result instead of escaping.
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
 * Request body: the package id to copy from and the package id to copy to, both sent as plain
 * strings.
 */
data class C2SCopyStateTreePackagePayload(
    val sourcePackageId: String,
    val targetPackageId: String
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * Channel id in the dbe_npc namespace; client and server must register this same id for
         * the payload to reach handle.
         */
        val TYPE: CustomPacketPayload.Type<C2SCopyStateTreePackagePayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/copy_package")
        )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SCopyStateTreePackagePayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SCopyStateTreePackagePayload> {
                // Wire order is source then target, and decode reads in that same order, so
                // changing only one side would swap the two ids.
                override fun encode(buf: RegistryFriendlyByteBuf, value: C2SCopyStateTreePackagePayload) {
                    writeText(buf, value.sourcePackageId)
                    writeText(buf, value.targetPackageId)
                }

                override fun decode(buf: RegistryFriendlyByteBuf): C2SCopyStateTreePackagePayload =
                    C2SCopyStateTreePackagePayload(
                        sourcePackageId = readText(buf),
                        targetPackageId = readText(buf)
                    )
            }

        fun handle(payload: C2SCopyStateTreePackagePayload, context: IPayloadContext) {
            // enqueueWork runs the body on the main thread rather than the network thread, so
            // every step below happens there.
            context.enqueueWork {
                // A sender that is not a ServerPlayer is dropped without any reply.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                // The trace is written before the permission check, so refused requests are logged
                // too.
                DbeNpc.LOGGER.info(
                    "state_tree.operation_trace server.recv operation={} player={} sourcePackage={} targetPackage={}",
                    "copy_package",
                    player.name.string,
                    payload.sourcePackageId,
                    payload.targetPackageId
                )
                // Below permission level 2 the player gets a permission-denied result naming both
                // packages, and nothing is copied.
                if (!player.hasPermissions(2)) {
                    sendOperationResult(
                        player,
                        S2CStateTreeOperationResultPayload.permissionDenied(
                            operation = "copy_package",
                            treeId = payload.targetPackageId,
                            sourceTreeId = payload.sourcePackageId
                        )
                    )
                    return@enqueueWork
                }
                // runCatching turns any exception from the copy into a failed Result so the client
                // still gets an answer.
                val saveResult = runCatching {
                    StateTreeAuthoringService.copyPackage(payload.sourcePackageId, payload.targetPackageId)
                }
                // On success the entry tree id becomes treeId and the package id becomes
                // sourceTreeId, while the copied and default tree ids and the display-name map
                // keys are converted with toString. On failure the message falls back to the
                // exception's simple class name when it has none, so a bare
                // IllegalStateException() reports "IllegalStateException".
                val response = saveResult.fold(
                    onSuccess = { save: StateTreeAuthoringService.StateTreePackageCopyResult ->
                        S2CStateTreeOperationResultPayload(
                            operation = "copy_package",
                            ok = true,
                            treeId = save.entryTreeId.toString(),
                            sourceTreeId = save.packageId,
                            displayName = save.packageDisplayName,
                            message = "已复制状态树包：${save.packageDisplayName}",
                            affectedTreeIds = save.copiedTreeIds.map { it.toString() },
                            affectedTreeDisplayNames = save.copiedTreeDisplayNames.mapKeys { it.key.toString() },
                            defaultTreeIds = save.defaultTreeIds.map { it.toString() }
                        )
                    },
                    onFailure = { throwable ->
                        S2CStateTreeOperationResultPayload.failure(
                            operation = "copy_package",
                            treeId = "",
                            sourceTreeId = payload.targetPackageId,
                            message = throwable.message ?: throwable.javaClass.simpleName
                        )
                    }
                )
                // One result payload is sent whether the copy succeeded or failed.
                sendOperationResult(player, response)
            }
        }
    }
}
