/*
 * Carries the outcome of an animation-graph edit from the server to the client. It holds a success
 * flag, a message, the blueprint and config JSON, the graph role and model index, and flags for
 * opening the editor, rebinding the client entity, refreshing controllers and marking a save. The
 * server builds it from a NpcAnimationGraphAuthoringService.EditResult through from, and the
 * stream codec sends its twelve fields in declaration order. On the client, handle passes the
 * decoded payload to applyAnimationGraphEditResult on the main thread.
 */
package cn.velvatec.npc.network.editor.animation_graph

import cn.velvatec.blueprint.animation_graph.NpcAnimationGraphAuthoringService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class S2CNpcAnimationGraphEditResultPayload(
    val entityId: Int,
    val blueprintName: String,
    val ok: Boolean,
    val message: String,
    val openEditor: Boolean,
    val blueprintJson: String,
    val configJson: String,
    val graphRole: String,
    val modelIndex: String,
    val rebindClientEntity: Boolean,
    val refreshClientControllers: Boolean,
    val saveResult: Boolean,
) : CustomPacketPayload {
    companion object {
        val TYPE: CustomPacketPayload.Type<S2CNpcAnimationGraphEditResultPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_editor/animation_graph_result")
        )

        /**
         * Each field is written and read by position with no tags, so encode and decode must list
         * the twelve fields in the same order. Strings go through writeText and readText and
         * booleans through the BOOL codec; only entityId is sent as a variable-length int.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, S2CNpcAnimationGraphEditResultPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, S2CNpcAnimationGraphEditResultPayload> {
                override fun encode(buf: RegistryFriendlyByteBuf, value: S2CNpcAnimationGraphEditResultPayload) {
                    ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                    writeText(buf, value.blueprintName)
                    ByteBufCodecs.BOOL.encode(buf, value.ok)
                    writeText(buf, value.message)
                    ByteBufCodecs.BOOL.encode(buf, value.openEditor)
                    writeText(buf, value.blueprintJson)
                    writeText(buf, value.configJson)
                    writeText(buf, value.graphRole)
                    writeText(buf, value.modelIndex)
                    ByteBufCodecs.BOOL.encode(buf, value.rebindClientEntity)
                    ByteBufCodecs.BOOL.encode(buf, value.refreshClientControllers)
                    ByteBufCodecs.BOOL.encode(buf, value.saveResult)
                }

                override fun decode(buf: RegistryFriendlyByteBuf): S2CNpcAnimationGraphEditResultPayload =
                    S2CNpcAnimationGraphEditResultPayload(
                        entityId = ByteBufCodecs.VAR_INT.decode(buf),
                        blueprintName = readText(buf),
                        ok = ByteBufCodecs.BOOL.decode(buf),
                        message = readText(buf),
                        openEditor = ByteBufCodecs.BOOL.decode(buf),
                        blueprintJson = readText(buf),
                        configJson = readText(buf),
                        graphRole = readText(buf),
                        modelIndex = readText(buf),
                        rebindClientEntity = ByteBufCodecs.BOOL.decode(buf),
                        refreshClientControllers = ByteBufCodecs.BOOL.decode(buf),
                        saveResult = ByteBufCodecs.BOOL.decode(buf),
                    )
            }

        /**
         * Copies every field of the EditResult one-to-one, with no defaults or conversion. A field
         * added to this payload also needs a matching value taken here and a matching codec entry.
         */
        fun from(result: NpcAnimationGraphAuthoringService.EditResult): S2CNpcAnimationGraphEditResultPayload =
            S2CNpcAnimationGraphEditResultPayload(
                entityId = result.entityId,
                blueprintName = result.blueprintName,
                ok = result.ok,
                message = result.message,
                openEditor = result.openEditor,
                blueprintJson = result.blueprintJson,
                configJson = result.configJson,
                graphRole = result.graphRole,
                modelIndex = result.modelIndex,
                rebindClientEntity = result.rebindClientEntity,
                refreshClientControllers = result.refreshClientControllers,
                saveResult = result.saveResult,
            )

        fun handle(payload: S2CNpcAnimationGraphEditResultPayload, context: IPayloadContext) {
            // Deferring through enqueueWork runs applyAnimationGraphEditResult on the client's
            // main thread rather than the network thread.
            context.enqueueWork {
                applyAnimationGraphEditResult(payload)
            }
        }
    }

    /**
     * Returns the same TYPE held in the companion, which identifies this payload as
     * dbe_npc:npc_editor/animation_graph_result.
     */
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE
}
