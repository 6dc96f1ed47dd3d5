/*
 * Carries the server's answer to a state tree save request down to the client. The request id,
 * tree id, outcome, localisable message, saved document JSON, SCXML text and warnings travel
 * together in one packet. STREAM_CODEC writes and reads the fields in one fixed order. from builds
 * the payload from a service SaveResult, and handle passes a received payload to the client editor
 * driver.
 */
package cn.velvatec.npc.network.editor.state_tree

import cn.velvatec.npc.client.gui.state_tree.StateTreeEditorClientDriver
import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * overwriteRequired defaults to false, so callers that never set it, including from, always send
 * false.
 */
data class S2CStateTreeSaveResultPayload(
    val requestId: Long,
    val treeId: String,
    val ok: Boolean,
    val message: String,
    val messageKey: String,
    val messageArgs: List<String>,
    val documentJson: String,
    val scxmlXml: String,
    val warnings: List<String>,
    val overwriteRequired: Boolean = false,
) : CustomPacketPayload {
    /**
     * Returns the shared TYPE, the id this payload is registered and matched under.
     */
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<S2CStateTreeSaveResultPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/save_result"))

        /**
         * encode and decode must list the fields in exactly the same order and with the same
         * helpers, because the buffer has no field tags. A field added to one side only shifts
         * every later read.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, S2CStateTreeSaveResultPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, S2CStateTreeSaveResultPayload> {
                // Strings go through writeText, capped at MAX_TEXT_CHARS, and each list is
                // preceded by its VarInt size.
                override fun encode(buf: RegistryFriendlyByteBuf, value: S2CStateTreeSaveResultPayload) {
                    buf.writeLong(value.requestId)
                    writeText(buf, value.treeId)
                    buf.writeBoolean(value.ok)
                    writeText(buf, value.message)
                    writeText(buf, value.messageKey)
                    writeStringList(buf, value.messageArgs)
                    writeText(buf, value.documentJson)
                    writeText(buf, value.scxmlXml)
                    writeStringList(buf, value.warnings)
                    buf.writeBoolean(value.overwriteRequired)
                }

                // Kotlin evaluates named arguments in the order written at the call site, so this
                // listing order is the read order and must mirror encode.
                override fun decode(buf: RegistryFriendlyByteBuf): S2CStateTreeSaveResultPayload {
                    return S2CStateTreeSaveResultPayload(
                        requestId = buf.readLong(),
                        treeId = readText(buf),
                        ok = buf.readBoolean(),
                        message = readText(buf),
                        messageKey = readText(buf),
                        messageArgs = readStringList(buf),
                        documentJson = readText(buf),
                        scxmlXml = readText(buf),
                        warnings = readStringList(buf),
                        overwriteRequired = buf.readBoolean(),
                    )
                }
            }

        /**
         * Tree id, document JSON, SCXML and warnings come from the nested openResult, while ok and
         * the message fields come from the outer result.
         */
        fun from(result: StateTreeAuthoringService.SaveResult, requestId: Long): S2CStateTreeSaveResultPayload {
            return S2CStateTreeSaveResultPayload(
                requestId = requestId,
                treeId = result.openResult.treeId.toString(),
                ok = result.ok,
                message = result.message,
                messageKey = result.messageKey,
                messageArgs = result.messageArgs,
                documentJson = result.openResult.documentJson,
                scxmlXml = result.openResult.scxmlXml,
                warnings = result.openResult.warnings,
                overwriteRequired = false,
            )
        }

        fun handle(payload: S2CStateTreeSaveResultPayload, context: IPayloadContext) {
            // enqueueWork runs the update on the main client thread rather than the network
            // thread, so the editor driver is never touched concurrently.
            context.enqueueWork {
                StateTreeEditorClientDriver.applySaveResult(payload)
            }
        }
    }
}
