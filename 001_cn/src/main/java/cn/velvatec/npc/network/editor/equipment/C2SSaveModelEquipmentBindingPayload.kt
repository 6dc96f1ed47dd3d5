/*
 * Sends an edited equipment binding, held as JSON text, for one model index of an entity from the
 * client to the server. The codec writes the entity id as a var-int, then the index through
 * ModelIndex's own codec, then the text. On the main thread, handle passes the payload and sending
 * player to the authoring service and replies to that player with a result payload.
 */
package cn.velvatec.npc.network.editor.equipment

import cn.velvatec.npc.server.editor.ModelEquipmentBindingAuthoringService
import cn.tallenia.spark_core.animation.model.ModelIndex
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

data class C2SSaveModelEquipmentBindingPayload(
    val entityId: Int,
    val modelIndex: ModelIndex,
    val bindingJson: String
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<C2SSaveModelEquipmentBindingPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "editor/save_model_equipment_binding")
        )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SSaveModelEquipmentBindingPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, C2SSaveModelEquipmentBindingPayload> {
                // The reads mirror encode: var-int id, model index, then text. A var-int takes 1
                // to 5 bytes, so an id such as 100 costs one byte.
                override fun decode(buf: RegistryFriendlyByteBuf): C2SSaveModelEquipmentBindingPayload {
                    return C2SSaveModelEquipmentBindingPayload(
                        entityId = ByteBufCodecs.VAR_INT.decode(buf),
                        modelIndex = ModelIndex.STREAM_CODEC.decode(buf),
                        bindingJson = readText(buf)
                    )
                }

                override fun encode(buf: RegistryFriendlyByteBuf, value: C2SSaveModelEquipmentBindingPayload) {
                    ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                    ModelIndex.STREAM_CODEC.encode(buf, value.modelIndex)
                    writeText(buf, value.bindingJson)
                }
            }

        fun handle(payload: C2SSaveModelEquipmentBindingPayload, context: IPayloadContext) {
            context.enqueueWork {
                // If the context holds no ServerPlayer, the work stops quietly. Nothing is saved
                // and no reply is sent.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                val result = ModelEquipmentBindingAuthoringService.save(player, payload)
                // The save result goes only to the player who sent the request.
                PacketDistributor.sendToPlayer(player, S2CModelEquipmentBindingSaveResultPayload.from(result))
            }
        }
    }
}
