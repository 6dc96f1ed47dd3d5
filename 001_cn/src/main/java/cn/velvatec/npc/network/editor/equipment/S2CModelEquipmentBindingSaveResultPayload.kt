/*
 * Carries the server's outcome of saving a model equipment binding to the client and applies it
 * there. The server builds the payload from a save result with from, and STREAM_CODEC writes and
 * reads the fields in one fixed order. On the client, handle queues applySaveResult onto the game
 * thread. That method passes the payload to an open NPC editor screen, registers the returned
 * binding for the model when the save succeeded, and shows any message in chat.
 */
package cn.velvatec.npc.network.editor.equipment

import cn.velvatec.npc.client.gui.screen.NpcBasicEditorScreen
import cn.velvatec.npc.network.ui.decodeBoundedString
import cn.velvatec.npc.network.ui.encodeBoundedString
import cn.velvatec.npc.server.editor.ModelEquipmentBindingAuthoringService
import cn.tallenia.spark_core.animation.equipment.SparkEquipmentBindingConfig
import cn.tallenia.spark_core.animation.equipment.SparkEquipmentBindingRegistry
import cn.tallenia.spark_core.animation.model.ModelIndex
import io.netty.buffer.ByteBuf
import net.minecraft.client.Minecraft
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class S2CModelEquipmentBindingSaveResultPayload(
    val entityId: Int,
    val modelIndex: ModelIndex,
    val ok: Boolean,
    val message: String,
    val bindingJson: String,
    val savedPath: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * Copies each field of the save result one to one, so the client gets exactly what the
         * server reported.
         */
        fun from(result: ModelEquipmentBindingAuthoringService.SaveResult): S2CModelEquipmentBindingSaveResultPayload {
            return S2CModelEquipmentBindingSaveResultPayload(
                result.entityId,
                result.modelIndex,
                result.ok,
                result.message,
                result.bindingJson,
                result.savedPath,
            )
        }

        fun handle(payload: S2CModelEquipmentBindingSaveResultPayload, context: IPayloadContext) {
            // Network handlers run off the game thread, so the screen, registry and chat work is
            // deferred onto it here.
            context.enqueueWork {
                applySaveResult(payload)
            }
        }

        private fun applySaveResult(payload: S2CModelEquipmentBindingSaveResultPayload) {
            val minecraft = Minecraft.getInstance()
            (minecraft.screen as? NpcBasicEditorScreen)?.applyModelEquipmentBindingSaveResult(payload)

            // Only a successful save with non-blank JSON is registered; for example, ok=true with
            // empty JSON, or ok=false with JSON, leaves the registry unchanged.
            if (payload.ok && payload.bindingJson.isNotBlank()) {
                // runCatching keeps a parse exception from escaping the queued task; on failure
                // the player is told and the server message below is still shown.
                runCatching { SparkEquipmentBindingConfig.parse(payload.bindingJson) }
                    .onSuccess { config ->
                        SparkEquipmentBindingRegistry.register(payload.modelIndex, config)
                    }
                    .onFailure { error ->
                        minecraft.player?.sendSystemMessage(
                            Component.literal("Equipment binding saved, but client parse failed: ${error.message ?: error.javaClass.simpleName}")
                        )
                    }
            }

            // When client parsing also failed, the player sees that notice first and this server
            // message second.
            if (payload.message.isNotBlank()) {
                minecraft.player?.sendSystemMessage(Component.literal(payload.message))
            }
        }

        val TYPE = CustomPacketPayload.Type<S2CModelEquipmentBindingSaveResultPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "editor/model_equipment_binding_save_result")
        )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, S2CModelEquipmentBindingSaveResultPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, S2CModelEquipmentBindingSaveResultPayload> {
                override fun encode(buf: RegistryFriendlyByteBuf, value: S2CModelEquipmentBindingSaveResultPayload) {
                    // Field order here must match decode exactly, since the buffer has no field
                    // tags.
                    ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                    ModelIndex.STREAM_CODEC.encode(buf, value.modelIndex)
                    ByteBufCodecs.BOOL.encode(buf, value.ok)
                    writeText(buf, value.message)
                    writeText(buf, value.bindingJson)
                    writeText(buf, value.savedPath)
                }

                // Constructor arguments are evaluated left to right, so the three readText calls
                // fill message, bindingJson and savedPath in the order encode wrote them.
                override fun decode(buf: RegistryFriendlyByteBuf): S2CModelEquipmentBindingSaveResultPayload {
                    return S2CModelEquipmentBindingSaveResultPayload(
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ModelIndex.STREAM_CODEC.decode(buf),
                        ByteBufCodecs.BOOL.decode(buf),
                        readText(buf),
                        readText(buf),
                        readText(buf),
                    )
                }
            }
    }
}

// Text of any length the buffer holds (binding JSON can be long): a VarInt byte count and UTF-8.
private const val MAX_TEXT_BYTES = 8 * 1024 * 1024

/**
 * Every text field of this payload shares the MAX_TEXT_BYTES limit.
 */
internal fun writeText(buf: ByteBuf, value: String) = encodeBoundedString(buf, value, MAX_TEXT_BYTES)

/**
 * Must use the same limit as writeText so that both sides agree on the bound.
 */
internal fun readText(buf: ByteBuf): String = decodeBoundedString(buf, MAX_TEXT_BYTES)
