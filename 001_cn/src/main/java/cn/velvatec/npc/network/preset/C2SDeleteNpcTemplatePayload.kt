/*
 * Carries a client request to delete a stored NPC template by id and runs the deletion on the
 * server. On the wire the id is a bounded string of at most 1024, followed by the request id as a
 * long, and decode reads them back in that order. handle queues the work, wraps the deletion in
 * runCatching and replies with a message, a success flag and the same requestId.
 */
package cn.velvatec.npc.network.preset

import cn.velvatec.npc.network.ui.decodeBoundedString
import cn.velvatec.npc.network.ui.encodeBoundedString
import cn.velvatec.npc.server.preset.NpcLocalFileService
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

public data class C2SDeleteNpcTemplatePayload(val templateId: String, val requestId: Long = 0L) : CustomPacketPayload {
	override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

	public companion object {
		public val TYPE: CustomPacketPayload.Type<C2SDeleteNpcTemplatePayload> = CustomPacketPayload.Type(
			ResourceLocation.fromNamespaceAndPath("dbe_npc", "preset/delete")
		)

		public val STREAM_CODEC: StreamCodec<ByteBuf, C2SDeleteNpcTemplatePayload> = object : StreamCodec<ByteBuf, C2SDeleteNpcTemplatePayload> {
			override fun encode(pBuffer: ByteBuf, pValue: C2SDeleteNpcTemplatePayload) {
				encodeBoundedString(pBuffer, pValue.templateId, 1024)
				pBuffer.writeLong(pValue.requestId)
			}

			override fun decode(pBuffer: ByteBuf): C2SDeleteNpcTemplatePayload {
				// Argument order mirrors encode; reading the long before the string would misparse
				// the whole payload.
				return C2SDeleteNpcTemplatePayload(decodeBoundedString(pBuffer, 1024), pBuffer.readLong())
			}
		}

		public fun handle(payload: C2SDeleteNpcTemplatePayload, context: IPayloadContext) {
			context.enqueueWork {
				// Senders that are not server players get no reply at all.
				val player = context.player() as? ServerPlayer ?: return@enqueueWork
				val deleted = runCatching { NpcLocalFileService.deleteTemplate(player, payload.templateId) }
				val message = deleted.fold(
					onSuccess = { "已删除 NPC 模板：${it.id}" },
					onFailure = { it.message ?: it.javaClass.simpleName }
				)
				player.sendOperationResult(message, ok = deleted.isSuccess, requestId = payload.requestId)
			}
		}
	}
}
