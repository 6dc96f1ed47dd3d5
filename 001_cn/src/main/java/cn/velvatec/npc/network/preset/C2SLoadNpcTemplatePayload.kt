/*
 * Asks the server to spawn an NPC from a saved template. The codec limits the template id to 1024
 * through encodeBoundedString and decodeBoundedString, and writes the optional spawn position with
 * the encodeBlockPos and decodeBlockPos extensions. handle runs on the main thread, calls
 * NpcLocalFileService.loadAt, and reports a success or failure message to the player.
 */
package cn.velvatec.npc.network.preset

import cn.velvatec.npc.network.ui.decodeBoundedString
import cn.velvatec.npc.network.ui.encodeBoundedString
import cn.velvatec.npc.server.preset.NpcLocalFileService
import io.netty.buffer.ByteBuf
import net.minecraft.core.BlockPos
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Client-to-server request to spawn an NPC from a saved template, standing on spawnPos, or where
 * the player looks when spawnPos is null.
 */
data class C2SLoadNpcTemplatePayload(
    val templateId: String,
    val spawnPos: BlockPos?,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SLoadNpcTemplatePayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "preset/load")
        )

        val STREAM_CODEC: StreamCodec<ByteBuf, C2SLoadNpcTemplatePayload> = object : StreamCodec<ByteBuf, C2SLoadNpcTemplatePayload> {
            override fun encode(buf: ByteBuf, value: C2SLoadNpcTemplatePayload) {
                // Decoding uses the same limit of 1024. Changing it on one side only would make
                // the two sides disagree.
                encodeBoundedString(buf, value.templateId, 1024)
                buf.encodeBlockPos(value.spawnPos)
            }

            override fun decode(buf: ByteBuf) =
                C2SLoadNpcTemplatePayload(decodeBoundedString(buf, 1024), buf.decodeBlockPos())
        }

        fun handle(payload: C2SLoadNpcTemplatePayload, context: IPayloadContext) {
            context.enqueueWork {
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                // Any exception from the load becomes a failed Result, so the player always gets a
                // message.
                val loaded = runCatching {
                    // A block position becomes the bottom centre of that block; for example, (3,
                    // 64, -2) gives (3.5, 64.0, -1.5). A null position stays null and is passed on
                    // as it is.
                    NpcLocalFileService.loadAt(player, payload.templateId, payload.spawnPos?.let(Vec3::atBottomCenterOf))
                }
                val message = loaded.fold(
                    onSuccess = { "已加载 NPC 模板：${it.id}" },
                    onFailure = { it.message ?: it.javaClass.simpleName }
                )
                // ok is true only when loadAt returned without throwing. Success and failure are
                // both reported through the same call.
                player.sendOperationResult(message, ok = loaded.isSuccess)
            }
        }
    }
}
