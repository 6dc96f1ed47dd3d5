/*
 * Carries a client request to save an existing entity, addressed by its network entity id, as an
 * NPC template under a chosen id, and does the save on the server. Unlike the copy and delete
 * requests, it uses the standard VarInt and UTF-8 string codecs rather than the bounded string
 * helper, and it carries no request id. handle runs the save inside runCatching and reports an
 * outcome message to the player.
 */
package cn.velvatec.npc.network.preset

import cn.velvatec.npc.server.preset.NpcLocalFileService
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

public data class C2SSaveNpcTemplatePayload(
	val targetEntityId: Int,
	val templateId: String
) : CustomPacketPayload {
	override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

	public companion object {
		public val TYPE: CustomPacketPayload.Type<C2SSaveNpcTemplatePayload> = CustomPacketPayload.Type(
			ResourceLocation.fromNamespaceAndPath("dbe_npc", "preset/save")
		)

		public val STREAM_CODEC: StreamCodec<ByteBuf, C2SSaveNpcTemplatePayload> = object : StreamCodec<ByteBuf, C2SSaveNpcTemplatePayload> {
			override fun encode(pBuffer: ByteBuf, pValue: C2SSaveNpcTemplatePayload) {
				// VarInt keeps small entity ids short; for example, an id of 100 fits in a single
				// byte.
				ByteBufCodecs.VAR_INT.encode(pBuffer, pValue.targetEntityId)
				ByteBufCodecs.STRING_UTF8.encode(pBuffer, pValue.templateId)
			}

			override fun decode(pBuffer: ByteBuf): C2SSaveNpcTemplatePayload {
				return C2SSaveNpcTemplatePayload(
					ByteBufCodecs.VAR_INT.decode(pBuffer),
					ByteBufCodecs.STRING_UTF8.decode(pBuffer)
				)
			}
		}

		public fun handle(payload: C2SSaveNpcTemplatePayload, context: IPayloadContext) {
			context.enqueueWork {
				val player = context.player() as? ServerPlayer ?: return@enqueueWork
				val saved = runCatching {
					NpcLocalFileService.saveEntity(player, payload.targetEntityId, payload.templateId)
				}
				val message = saved.fold(
					onSuccess = {
						val action = if (it.overwritten) "已覆盖 NPC 模板" else "已保存 NPC 模板"
						"$action：${it.npcName} -> ${it.id}"
					},
					onFailure = { it.message ?: it.javaClass.simpleName }
				)
				// This payload has no request id, so the result is sent with only the message and
				// the success flag.
				player.sendOperationResult(message, ok = saved.isSuccess)
			}
		}
	}
}
