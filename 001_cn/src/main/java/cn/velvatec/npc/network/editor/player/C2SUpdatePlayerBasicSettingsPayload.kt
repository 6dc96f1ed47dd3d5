/*
 * Carries the edited max health, movement speed and attack distance of the sending player to the
 * server. There, PlayerBasicEditorService handles them on the main thread.
 */
package cn.velvatec.npc.network.editor.player

import cn.velvatec.npc.server.editor.PlayerBasicEditorService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/** Client-to-server save of the sending player's max health, movement speed and attack distance. */
data class C2SUpdatePlayerBasicSettingsPayload(
    val entityId: Int,
    val health: Float,
    val speed: Float,
    val attackDistance: Double,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SUpdatePlayerBasicSettingsPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "player_editor/update_basic"))

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SUpdatePlayerBasicSettingsPayload> = StreamCodec.of(
            { buf, value ->
                buf.writeVarInt(value.entityId)
                buf.writeFloat(value.health)
                buf.writeFloat(value.speed)
                buf.writeDouble(value.attackDistance)
            },
            { buf -> C2SUpdatePlayerBasicSettingsPayload(buf.readVarInt(), buf.readFloat(), buf.readFloat(), buf.readDouble()) },
        )

        fun handle(payload: C2SUpdatePlayerBasicSettingsPayload, context: IPayloadContext) {
            context.enqueueWork { PlayerBasicEditorService.handle(payload, context) }
        }
    }
}
