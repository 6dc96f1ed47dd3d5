/*
 * Carries a client request to copy a stored NPC template and carries it out on the server,
 * optionally applying edited settings to the copy. The codec writes four things in order: the
 * template id as a bounded string of at most 1024, a presence flag, the settings when present, and
 * the request id. Decode must read them back in that same order. handle queues the work with
 * enqueueWork and runs the copy inside runCatching, so any exception becomes a failure message.
 * The requestId is echoed back so the client can match the reply to its request.
 */
package cn.velvatec.npc.network.preset

import cn.velvatec.npc.network.ui.NpcEditableSettingsPayload
import cn.velvatec.npc.network.ui.decodeBoundedString
import cn.velvatec.npc.network.ui.encodeBoundedString
import cn.velvatec.npc.server.editor.NpcUiEditorService
import cn.velvatec.npc.server.preset.NpcLocalFileService
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

public data class C2SCopyNpcTemplatePayload(
	val templateId: String,
	val settingsOverride: NpcEditableSettingsPayload? = null,
	val requestId: Long = 0L
) : CustomPacketPayload {
	override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

	public companion object {
		public val TYPE: CustomPacketPayload.Type<C2SCopyNpcTemplatePayload> = CustomPacketPayload.Type(
			ResourceLocation.fromNamespaceAndPath("dbe_npc", "preset/copy")
		)

		public val STREAM_CODEC: StreamCodec<ByteBuf, C2SCopyNpcTemplatePayload> = object : StreamCodec<ByteBuf, C2SCopyNpcTemplatePayload> {
			override fun encode(pBuffer: ByteBuf, pValue: C2SCopyNpcTemplatePayload) {
				encodeBoundedString(pBuffer, pValue.templateId, 1024)
				// The flag tells decode whether a settings block follows; without it a null
				// override could not be told apart from the bytes of the next field.
				ByteBufCodecs.BOOL.encode(pBuffer, pValue.settingsOverride != null)
				pValue.settingsOverride?.let { NpcEditableSettingsPayload.STREAM_CODEC.encode(pBuffer, it) }
				pBuffer.writeLong(pValue.requestId)
			}

			override fun decode(pBuffer: ByteBuf): C2SCopyNpcTemplatePayload {
				return C2SCopyNpcTemplatePayload(
					decodeBoundedString(pBuffer, 1024),
					if (ByteBufCodecs.BOOL.decode(pBuffer)) NpcEditableSettingsPayload.STREAM_CODEC.decode(pBuffer) else null,
					pBuffer.readLong()
				)
			}
		}

		public fun handle(payload: C2SCopyNpcTemplatePayload, context: IPayloadContext) {
			context.enqueueWork {
				// Only a server-side player is handled; any other sender makes the queued task
				// return without sending a reply.
				val player = context.player() as? ServerPlayer ?: return@enqueueWork
				val saved = runCatching {
					// validated() runs inside runCatching, so settings it rejects by throwing
					// surface as the failure message instead of escaping the task.
					val override = payload.settingsOverride?.validated()
					// With no override the template is copied directly. With one, a template
					// entity is built first, the settings are applied to it, and that entity is
					// stored as the copy.
					if (override == null) {
						NpcLocalFileService.copyTemplate(player, payload.templateId)
					} else {
						val created = NpcLocalFileService.createTemplateEntity(player, payload.templateId)
						NpcUiEditorService.applySettings(created.npc, override, syncRuntime = false, refillHealth = true)
						NpcLocalFileService.copyTemplateEntity(player, payload.templateId, created.npc)
					}
				}
				val message = saved.fold(
					onSuccess = { "已复制 NPC 模板：${it.id}" },
					onFailure = { it.message ?: it.javaClass.simpleName }
				)
				player.sendOperationResult(message, ok = saved.isSuccess, requestId = payload.requestId)
			}
		}
	}
}
