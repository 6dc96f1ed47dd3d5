package cn.velvatec.npc.network.debug

import cn.velvatec.npc.ai.searching.debug.NpcSearchDebug
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.handling.IPayloadContext

/** Client-to-server switch of NPC search debugging for the sending player (operators only). */
data class C2SSetNpcSearchDebugPayload(val enabled: Boolean) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<C2SSetNpcSearchDebugPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "search_debug/set"))

        /**
         * The wire form is a single boolean. Encode and decode must stay in step if fields are
         * ever added.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SSetNpcSearchDebugPayload> = StreamCodec.of(
            { buf, value -> buf.writeBoolean(value.enabled) },
            { buf -> C2SSetNpcSearchDebugPayload(buf.readBoolean()) },
        )

        /**
         * NeoForge may call this off the server thread, so the work is queued onto the main thread
         * before any debug state changes.
         */
        fun handle(payload: C2SSetNpcSearchDebugPayload, context: IPayloadContext) {
            context.enqueueWork {
                // Senders that are not server players are ignored without a reply.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                // Turning debugging off is always allowed, so a player who lost operator rights
                // does not keep receiving debug data.
                if (payload.enabled && !player.hasPermissions(2)) return@enqueueWork
                NpcSearchDebug.setEnabled(player.uuid, payload.enabled)
            }
        }
    }
}
