/*
 * Carries the data a client needs to open the basic editor for a player entity: entity id, name,
 * health, speed, attack distance, current model, model and state-tree choices, and the bound
 * animation graph. The server builds the payload, and the stream codec writes each field in a
 * fixed order. The client reads the fields back in that same order into a new instance. Then
 * handle hands it, together with the network context, to NpcBasicEditorClient.openPlayerEditor on
 * the main thread.
 */
package cn.velvatec.npc.network.editor.player

import cn.velvatec.npc.client.gui.NpcBasicEditorClient
import cn.velvatec.npc.network.editor.basic.NpcModelOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcStateTreeOptionPayload

import io.netty.buffer.ByteBuf

import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * The last four fields default to empty, so a caller can leave them out. The codec still writes
 * them every time: an empty list goes out as a zero count and an empty string as a zero length, so
 * the client always gets a value.
 */
data class S2COpenPlayerBasicEditorPayload(
    val entityId: Int,
    val name: String,
    val health: Float,
    val speed: Float,
    val attackDistance: Double,
    val currentModelIndex: String,
    val models: List<NpcModelOptionPayload>,
    val stateTreeBindings: List<String>,
    val availableStateTrees: List<String> = emptyList(),
    val availableStateTreeOptions: List<NpcStateTreeOptionPayload> = emptyList(),
    val currentAnimationGraphBlueprintName: String = "",
    val currentAnimationGraphId: String = ""
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * type() returns this id. It is built from the namespace "dbe_npc" and the path
         * "player_editor/open".
         */
        val TYPE: CustomPacketPayload.Type<S2COpenPlayerBasicEditorPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "player_editor/open"))

        /**
         * The codec is written by hand, so decode passes its values by position in the
         * constructor's parameter order. That order must match encode field for field. If one
         * field is added to only one side, or the order differs, every later field is read from
         * the wrong bytes.
         */
        val STREAM_CODEC: StreamCodec<ByteBuf, S2COpenPlayerBasicEditorPayload> =
            object : StreamCodec<ByteBuf, S2COpenPlayerBasicEditorPayload> {
                override fun decode(buf: ByteBuf): S2COpenPlayerBasicEditorPayload =
                    S2COpenPlayerBasicEditorPayload(
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.FLOAT.decode(buf),
                        ByteBufCodecs.FLOAT.decode(buf),
                        ByteBufCodecs.DOUBLE.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        NpcModelOptionPayload.STREAM_CODEC.apply(ByteBufCodecs.list()).decode(buf),
                        ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).decode(buf),
                        ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).decode(buf),
                        NpcStateTreeOptionPayload.STREAM_CODEC.apply(ByteBufCodecs.list()).decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf)
                    )

                override fun encode(buf: ByteBuf, payload: S2COpenPlayerBasicEditorPayload) {
                    // The entity id is sent as a VarInt, so small ids use fewer bytes. For
                    // example, 300 takes two bytes instead of four.
                    ByteBufCodecs.VAR_INT.encode(buf, payload.entityId)
                    ByteBufCodecs.STRING_UTF8.encode(buf, payload.name)
                    ByteBufCodecs.FLOAT.encode(buf, payload.health)
                    ByteBufCodecs.FLOAT.encode(buf, payload.speed)
                    ByteBufCodecs.DOUBLE.encode(buf, payload.attackDistance)
                    ByteBufCodecs.STRING_UTF8.encode(buf, payload.currentModelIndex)
                    // Each list is written as its element count followed by the elements, each one
                    // using the element codec.
                    NpcModelOptionPayload.STREAM_CODEC.apply(ByteBufCodecs.list()).encode(buf, payload.models)
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).encode(buf, payload.stateTreeBindings)
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).encode(buf, payload.availableStateTrees)
                    NpcStateTreeOptionPayload.STREAM_CODEC.apply(ByteBufCodecs.list())
                        .encode(buf, payload.availableStateTreeOptions)
                    ByteBufCodecs.STRING_UTF8.encode(buf, payload.currentAnimationGraphBlueprintName)
                    ByteBufCodecs.STRING_UTF8.encode(buf, payload.currentAnimationGraphId)
                }
            }

        /**
         * Payload handlers may run off the main thread. enqueueWork defers the editor opening to
         * the main thread, where opening screens is done.
         */
        fun handle(payload: S2COpenPlayerBasicEditorPayload, context: IPayloadContext) {
            context.enqueueWork {
                NpcBasicEditorClient.openPlayerEditor(payload, context)
            }
        }
    }
}
