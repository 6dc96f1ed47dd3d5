/*
 * Carries a window-close record from the server to every player tracking an entity and to the
 * entity itself, then hands it to the client-side store. The stream codec writes ten fields in a
 * fixed order and the reader must consume them in exactly that order, since nothing in the buffer
 * marks where a field begins. On the client, the handler defers storage to the main thread and
 * stamps each record with the local nanoTime at that moment. The store later uses that stamp to
 * age out unclaimed records.
 */
package cn.velvatec.action.runtime.sync

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

data class ActionWindowCloseSyncPayload(
    val close: ActionWindowCloseSync
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE: CustomPacketPayload.Type<ActionWindowCloseSyncPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("spark_core", "action_window_close_sync"))

        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, ActionWindowCloseSyncPayload> = StreamCodec.of(
            { buf: RegistryFriendlyByteBuf, payload: ActionWindowCloseSyncPayload ->
                val close = payload.close
                // Write order is session id, owner, pack, action, source node, request sequence,
                // request token, window UUID, cycle, then animation time; any change here must be
                // mirrored in the reader.
                buf.writeLong(close.serverSessionId)
                buf.writeUtf(close.ownerId)
                buf.writeUtf(close.packId)
                buf.writeUtf(close.actionId)
                buf.writeUtf(close.sourceNodeId)
                buf.writeLong(close.requestSequence)
                buf.writeUtf(close.requestToken)
                buf.writeUUID(close.windowId)
                buf.writeLong(close.cycle)
                buf.writeDouble(close.animationTime)
            },
            { buf: RegistryFriendlyByteBuf ->
                val serverSessionId = buf.readLong()
                val ownerId = buf.readUtf()
                val packId = buf.readUtf()
                val actionId = buf.readUtf()
                val sourceNodeId = buf.readUtf()
                val requestSequence = buf.readLong()
                val requestToken = buf.readUtf()
                val windowId = buf.readUUID()
                // Cycle and animation time are read inside the argument list, and Kotlin evaluates
                // named arguments in the order written, so cycle is still read before animation
                // time, matching the write order.
                ActionWindowCloseSyncPayload(
                    ActionWindowCloseSync(
                        serverSessionId = serverSessionId,
                        ownerId = ownerId,
                        packId = packId,
                        actionId = actionId,
                        sourceNodeId = sourceNodeId,
                        requestSequence = requestSequence,
                        requestToken = requestToken,
                        windowId = windowId,
                        cycle = buf.readLong(),
                        animationTime = buf.readDouble()
                    )
                )
            }
        )

        @JvmStatic
        fun handleInClient(payload: ActionWindowCloseSyncPayload, context: IPayloadContext) {
            // The work runs later on the main thread, so the receipt time is taken when the queued
            // work runs, not when the packet arrived.
            context.enqueueWork {
                ActionWindowCloseSyncStore.accept(payload.close, System.nanoTime())
            }
        }

        fun send(entity: Entity, close: ActionWindowCloseSync) {
            // Recipients are the players tracking the entity, plus the entity itself when it is a
            // player.
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, ActionWindowCloseSyncPayload(close))
        }
    }
}
