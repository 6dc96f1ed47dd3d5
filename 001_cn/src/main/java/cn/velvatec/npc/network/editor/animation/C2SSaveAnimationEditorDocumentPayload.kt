/*
 * Carries a client's request to save an animation from the editor: the model index, the animation
 * name and a JSON notification string travel together in one packet. The codec writes these three
 * fields in a fixed order, and decode must read them back in that same order. On receipt, handle
 * defers its work to the server thread, passes the payload to the authoring service, and sends
 * that player a save-result packet built from whatever the service returns.
 */
package cn.velvatec.npc.network.editor.animation

import cn.velvatec.npc.backend.animation_editor.AnimationEditorAuthoringService
import cn.velvatec.npc.network.editor.animation_graph.readText
import cn.velvatec.npc.network.editor.animation_graph.writeText
import cn.tallenia.spark_core.animation.model.ModelIndex
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

/** 客户端请求保存动画的结构化通知。 */
data class C2SSaveAnimationEditorDocumentPayload(
    val modelIndex: ModelIndex,
    val animationName: String,
    val notificationJson: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * The id sits under the "dbe_npc" namespace and differs from the one used by the
         * save-result reply, so the two directions never collide.
         */
        val TYPE: CustomPacketPayload.Type<C2SSaveAnimationEditorDocumentPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "animation_editor/save"))

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SSaveAnimationEditorDocumentPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SSaveAnimationEditorDocumentPayload> {
                override fun encode(buf: RegistryFriendlyByteBuf, value: C2SSaveAnimationEditorDocumentPayload) {
                    ModelIndex.STREAM_CODEC.encode(buf, value.modelIndex)
                    writeText(buf, value.animationName)
                    writeText(buf, value.notificationJson)
                }

                // The model index comes first, then the two text fields, mirroring encode; since
                // both later fields are plain text, reading them in the other order would silently
                // swap the name and the JSON.
                override fun decode(buf: RegistryFriendlyByteBuf): C2SSaveAnimationEditorDocumentPayload {
                    val m = ModelIndex.STREAM_CODEC.decode(buf)
                    return C2SSaveAnimationEditorDocumentPayload(
                        modelIndex = m,
                        animationName = readText(buf),
                        notificationJson = readText(buf),
                    )
                }
            }

        fun handle(payload: C2SSaveAnimationEditorDocumentPayload, context: IPayloadContext) {
            context.enqueueWork {
                // If the sender is not a server player, the task ends without saving and without
                // any reply.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                val result = AnimationEditorAuthoringService.save(player, payload)
                // A reply is sent whether the save succeeded or not; the outcome is carried in the
                // result's ok flag and message fields.
                PacketDistributor.sendToPlayer(player, S2CAnimationEditorSaveResultPayload.from(result))
            }
        }
    }
}
