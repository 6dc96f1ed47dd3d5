/*
 * Carries the server's reply to a state tree editor operation to the client, where it is passed to
 * the client editor driver. The companion holds the payload type id and a hand-written stream
 * codec that writes each field in a fixed order and reads them back in that same order. The
 * failure helpers build replies with ok set to false and empty collections. On receipt, handle
 * schedules the apply call instead of running it directly.
 */
package cn.velvatec.npc.network.editor.state_tree

import cn.velvatec.npc.client.gui.state_tree.StateTreeEditorClientDriver
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Only the first six fields are required. The three collections default to empty and requestId
 * defaults to -1 when a sender leaves them out.
 */
data class S2CStateTreeOperationResultPayload(
    val operation: String,
    val ok: Boolean,
    val treeId: String,
    val sourceTreeId: String,
    val displayName: String,
    val message: String,
    val affectedTreeIds: List<String> = emptyList(),
    val affectedTreeDisplayNames: Map<String, String> = emptyMap(),
    val defaultTreeIds: List<String> = emptyList(),
    val requestId: Long = -1L
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<S2CStateTreeOperationResultPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/operation_result")
        )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, S2CStateTreeOperationResultPayload> = object : StreamCodec<RegistryFriendlyByteBuf, S2CStateTreeOperationResultPayload> {
            // The write order must match decode field for field. Moving or adding a field on one
            // side alone makes every later read take the wrong bytes.
            override fun encode(buf: RegistryFriendlyByteBuf, value: S2CStateTreeOperationResultPayload) {
                writeText(buf, value.operation)
                ByteBufCodecs.BOOL.encode(buf, value.ok)
                writeText(buf, value.treeId)
                writeText(buf, value.sourceTreeId)
                writeText(buf, value.displayName)
                writeText(buf, value.message)
                writeStringList(buf, value.affectedTreeIds)
                writeStringMap(buf, value.affectedTreeDisplayNames)
                writeStringList(buf, value.defaultTreeIds)
                buf.writeLong(value.requestId)
            }

            // Kotlin evaluates named arguments in the order written, so this list is the read
            // order and must stay aligned with encode.
            override fun decode(buf: RegistryFriendlyByteBuf): S2CStateTreeOperationResultPayload {
                return S2CStateTreeOperationResultPayload(
                    operation = readText(buf),
                    ok = ByteBufCodecs.BOOL.decode(buf),
                    treeId = readText(buf),
                    sourceTreeId = readText(buf),
                    displayName = readText(buf),
                    message = readText(buf),
                    affectedTreeIds = readStringList(buf),
                    affectedTreeDisplayNames = readStringMap(buf),
                    defaultTreeIds = readStringList(buf),
                    requestId = buf.readLong()
                )
            }
        }

        fun permissionDenied(operation: String, treeId: String, sourceTreeId: String = "", requestId: Long = -1L): S2CStateTreeOperationResultPayload {
            // The displayName is left empty, and the fixed message is sent whatever the operation
            // was.
            return failure(operation, treeId, sourceTreeId, "State tree editor requires permission level 2.", requestId = requestId)
        }

        fun failure(
            operation: String,
            treeId: String,
            sourceTreeId: String,
            message: String,
            displayName: String = "",
            requestId: Long = -1L
        ): S2CStateTreeOperationResultPayload {
            // The three collections take their empty defaults here, so a failure reply never lists
            // affected or default trees.
            return S2CStateTreeOperationResultPayload(operation, false, treeId, sourceTreeId, displayName, message, requestId = requestId)
        }

        fun handle(payload: S2CStateTreeOperationResultPayload, context: IPayloadContext) {
            // enqueueWork moves the driver call off the network thread onto the game's main
            // thread, where client editor state can be touched.
            context.enqueueWork {
                StateTreeEditorClientDriver.applyOperationResult(payload)
            }
        }
    }
}
