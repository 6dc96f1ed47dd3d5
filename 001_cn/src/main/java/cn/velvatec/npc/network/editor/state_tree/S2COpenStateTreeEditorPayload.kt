/*
 * Opens the client's state tree editor on a tree the server has loaded. from copies a
 * StateTreeAuthoringService.OpenResult into the payload and turns the tree id into its string
 * form. The codec writes the three texts with writeText and the warnings with writeStringList,
 * then reads them back in the same order. handle passes the payload to StateTreeEditorClientDriver
 * on the client's main thread.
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
 * Server-to-client order to open the state tree editor on one tree, carrying its authoring
 * document, its SCXML and the parser warnings.
 */
data class S2COpenStateTreeEditorPayload(
    val treeId: String,
    val documentJson: String,
    val scxmlXml: String,
    val warnings: List<String>
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<S2COpenStateTreeEditorPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/open_editor")
        )

        /**
         * Encode and decode must list the four fields in the same order. The readText calls in the
         * constructor run left to right, so the first one fills treeId.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, S2COpenStateTreeEditorPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, S2COpenStateTreeEditorPayload> {
                override fun encode(buf: RegistryFriendlyByteBuf, value: S2COpenStateTreeEditorPayload) {
                    writeText(buf, value.treeId)
                    writeText(buf, value.documentJson)
                    writeText(buf, value.scxmlXml)
                    writeStringList(buf, value.warnings)
                }

                override fun decode(buf: RegistryFriendlyByteBuf): S2COpenStateTreeEditorPayload =
                    S2COpenStateTreeEditorPayload(readText(buf), readText(buf), readText(buf), readStringList(buf))
            }

        /**
         * Only the tree id is converted, through toString. The JSON, the SCXML and the warnings
         * are passed through as they are.
         */
        fun from(result: StateTreeAuthoringService.OpenResult): S2COpenStateTreeEditorPayload =
            S2COpenStateTreeEditorPayload(result.treeId.toString(), result.documentJson, result.scxmlXml, result.warnings)

        fun handle(payload: S2COpenStateTreeEditorPayload, context: IPayloadContext) {
            context.enqueueWork {
                StateTreeEditorClientDriver.openEditor(payload)
            }
        }
    }
}
