/*
 * Sends the basic editor's ten values for one NPC to the server. The codec writes them as VarInts,
 * one UTF string, floats and a double. On the server thread, handle runs
 * NpcBasicEditorService.handle with the full context.
 */
package cn.velvatec.npc.network.editor.basic

import cn.velvatec.npc.server.editor.NpcBasicEditorService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Client-to-server save of the basic editor's values for one NPC; the server answers with
 * S2CRefreshNpcBasicSettingsPayload holding the values it stored.
 */
data class C2SUpdateNpcBasicSettingsPayload(
    val entityId: Int,
    val name: String,
    val health: Float,
    val visionFov: Float,
    val visionRange: Float,
    val speed: Float,
    val attackDamage: Float,
    val attackInterval: Int,
    val attackRange: Float,
    val attackDistance: Double,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SUpdateNpcBasicSettingsPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "editor/update_basic"))

        // Field order must match between the two lambdas.
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SUpdateNpcBasicSettingsPayload> = StreamCodec.of(
            { buf, value ->
                buf.writeVarInt(value.entityId)
                // These are fixed-width fields: each writeFloat takes four bytes and writeDouble
                // eight. After entityId and name, the payload is 6 × 4 + 8 = 32 bytes plus the
                // attackInterval VarInt, which is one byte for a value of 20.
                buf.writeUtf(value.name)
                buf.writeFloat(value.health)
                buf.writeFloat(value.visionFov)
                buf.writeFloat(value.visionRange)
                buf.writeFloat(value.speed)
                buf.writeFloat(value.attackDamage)
                buf.writeVarInt(value.attackInterval)
                buf.writeFloat(value.attackRange)
                // The decode lambda reads positionally, so the five floats after the name land in
                // health, visionFov, visionRange, speed and attackDamage by parameter order. The
                // compiler cannot catch a swap between two Float parameters.
                buf.writeDouble(value.attackDistance)
            },
            { buf ->
                C2SUpdateNpcBasicSettingsPayload(
                    buf.readVarInt(), buf.readUtf(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(), buf.readVarInt(), buf.readFloat(), buf.readDouble(),
                )
            },
        )

        fun handle(payload: C2SUpdateNpcBasicSettingsPayload, context: IPayloadContext) {
            context.enqueueWork { NpcBasicEditorService.handle(payload, context) }
        }
    }
}
