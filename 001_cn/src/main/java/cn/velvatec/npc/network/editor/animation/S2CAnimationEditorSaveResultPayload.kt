/*
 * Carries the outcome of an animation save from the server back to the client editor. The server
 * builds it with from, which copies the service's save result field by field, and sends it to the
 * requesting player. The codec writes the model index, name, ok flag, message key, a counted list
 * of message arguments and the saved path, and decode reads them in exactly that order. On the
 * client, handle queues the payload for the editor driver, which applies the result.
 */
package cn.velvatec.npc.network.editor.animation

import cn.velvatec.npc.backend.animation_editor.AnimationEditorAuthoringService
import cn.velvatec.npc.network.editor.animation_graph.readText
import cn.velvatec.npc.network.editor.animation_graph.writeText
import cn.velvatec.npc.client.ui.animation_editor.AnimationEditorClientDriver
import cn.tallenia.spark_core.animation.model.ModelIndex
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class S2CAnimationEditorSaveResultPayload(
    val modelIndex: ModelIndex,
    val animationName: String,
    val ok: Boolean,
    val messageKey: String,
    val messageArgs: List<String>,
    val savedPath: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<S2CAnimationEditorSaveResultPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "animation_editor/save_result"))

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, S2CAnimationEditorSaveResultPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, S2CAnimationEditorSaveResultPayload> {
                override fun encode(buf: RegistryFriendlyByteBuf, value: S2CAnimationEditorSaveResultPayload) {
                    ModelIndex.STREAM_CODEC.encode(buf, value.modelIndex)
                    writeText(buf, value.animationName)
                    // The ok flag sits between the animation name and the message key, so decode
                    // has to read it at the same position or every later field shifts.
                    ByteBufCodecs.BOOL.encode(buf, value.ok)
                    writeText(buf, value.messageKey)
                    // Writing the argument count as a varint before the arguments lets decode know
                    // how many text entries to read before the saved path.
                    buf.writeVarInt(value.messageArgs.size)
                    for (a in value.messageArgs) writeText(buf, a)
                    writeText(buf, value.savedPath)
                }

                override fun decode(buf: RegistryFriendlyByteBuf): S2CAnimationEditorSaveResultPayload {
                    val m = ModelIndex.STREAM_CODEC.decode(buf)
                    val anim = readText(buf)
                    val ok = ByteBufCodecs.BOOL.decode(buf)
                    val key = readText(buf)
                    // The count is clamped to the range 0 to 16, so at most 16 arguments are read
                    // and preallocated; a negative count, for example -3, becomes 0 and yields an
                    // empty list.
                    val n = buf.readVarInt().coerceIn(0, 16)
                    val args = ArrayList<String>(n)
                    repeat(n) { args.add(readText(buf)) }
                    // The saved path is read last because encode writes it after the argument
                    // list.
                    return S2CAnimationEditorSaveResultPayload(m, anim, ok, key, args, readText(buf))
                }
            }

        /**
         * Builds the reply by mapping each field of the service result one to one, leaving the
         * success flag, message key, arguments and path exactly as the service set them.
         */
        fun from(result: AnimationEditorAuthoringService.SaveResult): S2CAnimationEditorSaveResultPayload =
            S2CAnimationEditorSaveResultPayload(
                modelIndex = result.modelIndex,
                animationName = result.animationName,
                ok = result.ok,
                messageKey = result.messageKey,
                messageArgs = result.messageArgs,
                savedPath = result.savedPath,
            )

        /**
         * enqueueWork runs the driver update on the client's main thread rather than the network
         * thread.
         */
        fun handle(payload: S2CAnimationEditorSaveResultPayload, context: IPayloadContext) {
            context.enqueueWork {
                AnimationEditorClientDriver.applySaveResult(payload)
            }
        }
    }
}
