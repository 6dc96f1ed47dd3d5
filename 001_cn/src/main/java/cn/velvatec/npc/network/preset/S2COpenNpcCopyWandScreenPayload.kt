/*
 * Server-to-client packet that opens the NPC copy wand screen. It carries the target entity's
 * network id, an optional spawn position, a suggested template id and the current template
 * options. Fields go through the codec in a fixed order, using the shared buffer helpers for the
 * position and the list. When it arrives, the client builds a new screen from the whole payload
 * and replaces whatever screen was showing.
 */
package cn.velvatec.npc.network.preset

import cn.velvatec.npc.client.gui.screen.NpcCopyWandScreen
import io.netty.buffer.ByteBuf
import net.minecraft.client.Minecraft
import net.minecraft.core.BlockPos
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class S2COpenNpcCopyWandScreenPayload(
    val targetEntityId: Int,
    val spawnPos: BlockPos?,
    val suggestedId: String,
    val templates: List<NpcTemplateOptionPayload>,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<S2COpenNpcCopyWandScreenPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "preset/open_copy_wand"))

        val STREAM_CODEC: StreamCodec<ByteBuf, S2COpenNpcCopyWandScreenPayload> =
            object : StreamCodec<ByteBuf, S2COpenNpcCopyWandScreenPayload> {
                // Reads fields in exactly the order encode writes them: VarInt entity id, optional
                // position, suggested id, then the template list.
                override fun decode(buf: ByteBuf): S2COpenNpcCopyWandScreenPayload =
                    S2COpenNpcCopyWandScreenPayload(
                        targetEntityId = ByteBufCodecs.VAR_INT.decode(buf),
                        spawnPos = buf.decodeBlockPos(),
                        suggestedId = ByteBufCodecs.STRING_UTF8.decode(buf),
                        templates = buf.decodeTemplateList(),
                    )

                override fun encode(buf: ByteBuf, payload: S2COpenNpcCopyWandScreenPayload) {
                    ByteBufCodecs.VAR_INT.encode(buf, payload.targetEntityId)
                    buf.encodeBlockPos(payload.spawnPos)
                    ByteBufCodecs.STRING_UTF8.encode(buf, payload.suggestedId)
                    buf.encodeTemplateList(payload.templates)
                }
            }

        fun handle(payload: S2COpenNpcCopyWandScreenPayload, context: IPayloadContext) {
            // Runs on the client main thread, where screen changes must happen. The new screen
            // replaces any open one without checking what it was.
            context.enqueueWork { Minecraft.getInstance().setScreen(NpcCopyWandScreen(payload)) }
        }
    }
}
