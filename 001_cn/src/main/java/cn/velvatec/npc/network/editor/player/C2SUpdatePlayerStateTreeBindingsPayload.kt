package cn.velvatec.npc.network.editor.player

import cn.velvatec.npc.network.editor.binding.readIdList
import cn.velvatec.npc.network.editor.binding.writeIdList
import cn.velvatec.npc.server.editor.PlayerBindingEditorService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Client-to-server request to replace the state trees bound to the sending player (entityId is the
 * player's own entity id; the server refuses any other).
 */
data class C2SUpdatePlayerStateTreeBindingsPayload(
    val entityId: Int,
    val stateTrees: List<String>,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        @JvmField
        val TYPE: CustomPacketPayload.Type<C2SUpdatePlayerStateTreeBindingsPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "player_editor/update_state_tree_bindings"))

        /**
         * Uses writeIdList and readIdList from the NPC binding payload, so both share one list
         * layout and one size check.
         */
        @JvmField
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SUpdatePlayerStateTreeBindingsPayload> = StreamCodec.of(
            { buf, value -> buf.writeVarInt(value.entityId); writeIdList(buf, value.stateTrees) },
            { buf -> C2SUpdatePlayerStateTreeBindingsPayload(buf.readVarInt(), readIdList(buf)) },
        )

        /** Runs the binding change on the main server thread. */
        @JvmStatic
        fun handle(payload: C2SUpdatePlayerStateTreeBindingsPayload, context: IPayloadContext) {
            // The entity id and tree list go to the service unchanged. Any refusal of a foreign id
            // happens there.
            context.enqueueWork { PlayerBindingEditorService.handleStateTrees(payload, context) }
        }
    }
}
