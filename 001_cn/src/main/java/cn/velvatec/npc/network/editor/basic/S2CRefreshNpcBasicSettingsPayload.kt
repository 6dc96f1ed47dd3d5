/*
 * Carries a snapshot of one NPC's vision and combat settings from the server to the client, keyed
 * by entity id. The codec writes nine fixed-width fields in one order and decode reads them back
 * in that same order. On receipt, handle defers the client editor update, and the editor gets the
 * payload and its context.
 */
package cn.velvatec.npc.network.editor.basic

import cn.velvatec.npc.client.gui.NpcBasicEditorClient
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class S2CRefreshNpcBasicSettingsPayload(
    val entityId: Int,
    val visionFov: Float,
    val visionRange: Float,
    val attackDamage: Float,
    val meleeRange: Double,
    val attackDistance: Double,
    val baseMeleeInterval: Int,
    val replanBackoffTicks: Int,
    val attackCooldownTicks: Int
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE = CustomPacketPayload.Type<S2CRefreshNpcBasicSettingsPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "editor/refresh_basic")
        )

        @JvmStatic
        fun handle(payload: S2CRefreshNpcBasicSettingsPayload, context: IPayloadContext) {
            // The snapshot is applied through enqueueWork, so it runs on the game's main thread
            // instead of the network thread that delivered the packet.
            context.enqueueWork {
                NpcBasicEditorClient.applyBasicSettingsSnapshot(payload, context)
            }
        }

        @JvmStatic
        val STREAM_CODEC: StreamCodec<ByteBuf, S2CRefreshNpcBasicSettingsPayload> =
            object : StreamCodec<ByteBuf, S2CRefreshNpcBasicSettingsPayload> {
                override fun encode(buf: ByteBuf, value: S2CRefreshNpcBasicSettingsPayload) {
                    // Encode and decode must use the same field order and types. The layout is
                    // fixed width: four Ints at 4 bytes, three Floats at 4 bytes and two Doubles
                    // at 8 bytes, which is 44 bytes per packet whatever the values are.
                    buf.writeInt(value.entityId)
                    buf.writeFloat(value.visionFov)
                    buf.writeFloat(value.visionRange)
                    buf.writeFloat(value.attackDamage)
                    buf.writeDouble(value.meleeRange)
                    buf.writeDouble(value.attackDistance)
                    buf.writeInt(value.baseMeleeInterval)
                    buf.writeInt(value.replanBackoffTicks)
                    buf.writeInt(value.attackCooldownTicks)
                }

                override fun decode(buf: ByteBuf): S2CRefreshNpcBasicSettingsPayload {
                    // Named arguments do not change the order of the reads. Kotlin evaluates them
                    // as written, so this list must follow the order that encode writes in.
                    return S2CRefreshNpcBasicSettingsPayload(
                        entityId = buf.readInt(),
                        visionFov = buf.readFloat(),
                        visionRange = buf.readFloat(),
                        attackDamage = buf.readFloat(),
                        meleeRange = buf.readDouble(),
                        attackDistance = buf.readDouble(),
                        baseMeleeInterval = buf.readInt(),
                        replanBackoffTicks = buf.readInt(),
                        attackCooldownTicks = buf.readInt()
                    )
                }
            }
    }
}
