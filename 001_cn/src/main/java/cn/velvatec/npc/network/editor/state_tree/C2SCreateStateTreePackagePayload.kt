/*
 * Defines a client-to-server request that asks the server to create a state tree package from a
 * package id and a display name. The stream codec writes the two strings in a fixed order and
 * reads them back in that same order. The handler runs on the main game thread and logs the
 * request. It then rejects players below permission level 2, calls the authoring service, and
 * answers with one operation-result payload describing success or failure.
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
 * Both strings arrive as sent by the client; no checks happen here, so the authoring service
 * decides which ids and names are accepted.
 */
data class C2SCreateStateTreePackagePayload(
    val packageId: String,
    val displayName: String
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SCreateStateTreePackagePayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/create_package")
        )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SCreateStateTreePackagePayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SCreateStateTreePackagePayload> {
                override fun encode(buf: RegistryFriendlyByteBuf, value: C2SCreateStateTreePackagePayload) {
                    // The buffer carries no field names, so this order (packageId, then
                    // displayName) must match decode exactly.
                    buf.writeText(value.packageId)
                    buf.writeText(value.displayName)
                }

                // Kotlin evaluates arguments left to right, so the first readText fills packageId
                // and the second fills displayName, mirroring encode.
                override fun decode(buf: RegistryFriendlyByteBuf): C2SCreateStateTreePackagePayload =
                    C2SCreateStateTreePackagePayload(buf.readText(), buf.readText())
            }

        fun handle(payload: C2SCreateStateTreePackagePayload, context: IPayloadContext) {
            context.enqueueWork {
                // If the sender is not a ServerPlayer, the request is dropped and no reply is
                // sent.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                // Logging happens before the permission check, so denied attempts also appear in
                // the log.
                DbeNpc.LOGGER.info(
                    "state_tree.operation_trace server.recv operation={} player={} package={} displayName={}",
                    "create_package",
                    player.name.string,
                    payload.packageId,
                    payload.displayName
                )
                // Level 2 is the vanilla operator level; below it, the player gets a
                // permission-denied result and createPackage is never called.
                if (!player.hasPermissions(2)) {
                    sendOperationResult(
                        player,
                        S2CStateTreeOperationResultPayload.permissionDenied("create_package", payload.packageId)
                    )
                    return@enqueueWork
                }

                // runCatching turns any throwable from createPackage into the failure branch, so
                // the player still gets a reply. On success, ids and name come from the service's
                // returned value, not the request. On failure, treeId is empty and the message
                // falls back to the exception's class name when it has none.
                val result = runCatching {
                    StateTreeAuthoringService.createPackage(payload.packageId, payload.displayName)
                }.fold(
                    onSuccess = { created ->
                        S2CStateTreeOperationResultPayload(
                            operation = "create_package",
                            ok = true,
                            treeId = created.entryTreeId.toString(),
                            sourceTreeId = created.packageId,
                            displayName = created.packageDisplayName,
                            message = "已创建状态树包：${created.packageDisplayName}"
                        )
                    },
                    onFailure = { error ->
                        S2CStateTreeOperationResultPayload.failure(
                            operation = "create_package",
                            treeId = "",
                            sourceTreeId = payload.packageId,
                            message = error.message ?: error::class.java.simpleName,
                            displayName = payload.displayName
                        )
                    }
                )
                sendOperationResult(player, result)
            }
        }
    }
}
