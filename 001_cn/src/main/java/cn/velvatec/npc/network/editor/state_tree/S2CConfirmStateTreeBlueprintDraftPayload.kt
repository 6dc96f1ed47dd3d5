/*
 * Carries the server's reply to a client request to confirm a state tree blueprint draft. The
 * companion builds each reply from the matching C2S request. `success` echoes every request field
 * with `ok` set to true, while `failure` keeps only the identifying fields and a caller-supplied
 * message. `STREAM_CODEC` serializes the sixteen fields in a fixed sequence, and decoding depends
 * on reading them back in exactly that sequence. On receipt, `handle` defers the payload to the
 * client's main thread, where `StateTreeEditorClientDriver` applies it to the editor.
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
 * Apart from `ok` and `message`, each field is copied from the C2S request it answers, so `treeId`
 * and `requestId` tie a reply to one earlier confirmation request.
 */
data class S2CConfirmStateTreeBlueprintDraftPayload(
    val treeId: String,
    val requestId: Long,
    val ok: Boolean,
    val message: String,
    val parentRef: String,
    val parentJson: String,
    val blueprintWrites: List<StateTreeBlueprintWritePayload>,
    val blueprintRenames: List<StateTreeBlueprintRenamePayload>,
    val activeBlueprintRef: String,
    val previousActiveBlueprintRef: String,
    val activeBlueprintJson: String,
    val activeBlueprintDisplayName: String,
    val activeSubGraphId: String,
    val activeOwnerKind: String,
    val activeOwnerId: String,
    val activeParentNodeId: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * This id is what the network layer keys the payload on, so client and server must agree
         * on the exact namespace and path.
         */
        val TYPE: CustomPacketPayload.Type<S2CConfirmStateTreeBlueprintDraftPayload> =
            CustomPacketPayload.Type(
                ResourceLocation.fromNamespaceAndPath(
                    "dbe_npc",
                    "state_tree_editor/confirm_blueprint_draft_result"
                )
            )
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, S2CConfirmStateTreeBlueprintDraftPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, S2CConfirmStateTreeBlueprintDraftPayload> {
                // Fields are written and read in declaration order.
                override fun decode(buf: RegistryFriendlyByteBuf): S2CConfirmStateTreeBlueprintDraftPayload {
                    // `readUtf` and `writeUtf` use the buffer's default maximum string length.
                    // Every string, including the JSON fields, has to fit that limit or encoding
                    // throws.
                    return S2CConfirmStateTreeBlueprintDraftPayload(
                        treeId = buf.readUtf(),
                        requestId = buf.readLong(),
                        ok = buf.readBoolean(),
                        message = buf.readUtf(),
                        parentRef = buf.readUtf(),
                        parentJson = buf.readUtf(),
                        blueprintWrites = StateTreeBlueprintWritePayload.STREAM_CODEC.apply(ByteBufCodecs.list()).decode(buf),
                        blueprintRenames = StateTreeBlueprintRenamePayload.STREAM_CODEC.apply(ByteBufCodecs.list()).decode(buf),
                        activeBlueprintRef = buf.readUtf(),
                        previousActiveBlueprintRef = buf.readUtf(),
                        activeBlueprintJson = buf.readUtf(),
                        activeBlueprintDisplayName = buf.readUtf(),
                        activeSubGraphId = buf.readUtf(),
                        activeOwnerKind = buf.readUtf(),
                        activeOwnerId = buf.readUtf(),
                        activeParentNodeId = buf.readUtf(),
                    )
                }

                // Each write here must sit at the same position as its read in `decode`. Inserting
                // or reordering a field on one side only shifts every later read and corrupts the
                // payload.
                override fun encode(buf: RegistryFriendlyByteBuf, value: S2CConfirmStateTreeBlueprintDraftPayload) {
                    buf.writeUtf(value.treeId)
                    buf.writeLong(value.requestId)
                    buf.writeBoolean(value.ok)
                    buf.writeUtf(value.message)
                    buf.writeUtf(value.parentRef)
                    buf.writeUtf(value.parentJson)
                    // The list codec is rebuilt with `apply` on every call. The element codec
                    // decides how each write and rename entry is laid out.
                    StateTreeBlueprintWritePayload.STREAM_CODEC.apply(ByteBufCodecs.list()).encode(buf, value.blueprintWrites)
                    StateTreeBlueprintRenamePayload.STREAM_CODEC.apply(ByteBufCodecs.list()).encode(buf, value.blueprintRenames)
                    buf.writeUtf(value.activeBlueprintRef)
                    buf.writeUtf(value.previousActiveBlueprintRef)
                    buf.writeUtf(value.activeBlueprintJson)
                    buf.writeUtf(value.activeBlueprintDisplayName)
                    buf.writeUtf(value.activeSubGraphId)
                    buf.writeUtf(value.activeOwnerKind)
                    buf.writeUtf(value.activeOwnerId)
                    buf.writeUtf(value.activeParentNodeId)
                }
            }

        /**
         * Also reuses the request's own `message`. The reply therefore mirrors the submitted
         * draft, and the client can apply it as the confirmed state.
         */
        fun success(payload: C2SConfirmStateTreeBlueprintDraftPayload): S2CConfirmStateTreeBlueprintDraftPayload {
            return S2CConfirmStateTreeBlueprintDraftPayload(
                treeId = payload.treeId,
                requestId = payload.requestId,
                ok = true,
                message = payload.message,
                parentRef = payload.parentRef,
                parentJson = payload.parentJson,
                blueprintWrites = payload.blueprintWrites,
                blueprintRenames = payload.blueprintRenames,
                activeBlueprintRef = payload.activeBlueprintRef,
                previousActiveBlueprintRef = payload.previousActiveBlueprintRef,
                activeBlueprintJson = payload.activeBlueprintJson,
                activeBlueprintDisplayName = payload.activeBlueprintDisplayName,
                activeSubGraphId = payload.activeSubGraphId,
                activeOwnerKind = payload.activeOwnerKind,
                activeOwnerId = payload.activeOwnerId,
                activeParentNodeId = payload.activeParentNodeId,
            )
        }

        /**
         * Clears the JSON, writes, renames and active-graph fields to empty strings or empty
         * lists. It keeps `treeId`, `requestId`, `parentRef` and `previousActiveBlueprintRef` from
         * the request, and replaces `message` with the given error text.
         */
        fun failure(payload: C2SConfirmStateTreeBlueprintDraftPayload, message: String): S2CConfirmStateTreeBlueprintDraftPayload {
            return S2CConfirmStateTreeBlueprintDraftPayload(
                treeId = payload.treeId,
                requestId = payload.requestId,
                ok = false,
                message = message,
                parentRef = payload.parentRef,
                parentJson = "",
                blueprintWrites = emptyList(),
                blueprintRenames = emptyList(),
                activeBlueprintRef = "",
                previousActiveBlueprintRef = payload.previousActiveBlueprintRef,
                activeBlueprintJson = "",
                activeBlueprintDisplayName = "",
                activeSubGraphId = "",
                activeOwnerKind = "",
                activeOwnerId = "",
                activeParentNodeId = "",
            )
        }

        /**
         * Network handlers run off the main thread. `enqueueWork` moves the apply step onto the
         * client thread so the editor driver never touches GUI state concurrently.
         */
        fun handle(payload: S2CConfirmStateTreeBlueprintDraftPayload, context: IPayloadContext) {
            context.enqueueWork {
                StateTreeEditorClientDriver.applyBlueprintDraftConfirmation(payload)
            }
        }
    }
}
