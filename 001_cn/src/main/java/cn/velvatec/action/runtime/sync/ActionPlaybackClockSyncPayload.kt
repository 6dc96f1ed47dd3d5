/*
 * Sends one ActionPlaybackClockAnchor from the server to clients so their action playback clock
 * can follow the server's. The codec writes the anchor's fields in a fixed order: longs, UTF
 * strings, doubles, enum ordinals as VarInts, and an optional section jump time. The reader must
 * consume them in exactly that order. send delivers the payload to every player tracking the
 * entity, and to the entity itself when it is a player. On the client, handleInClient passes the
 * payload to ActionPlaybackClockSyncStore on the game thread, together with the client's game time
 * and a System.nanoTime reading.
 */
package cn.velvatec.action.runtime.sync

import cn.velvatec.action.runtime.ActionPlaybackClockAnchor
import cn.velvatec.action.runtime.ActionPlaybackMode
import cn.velvatec.action.runtime.ActionPlaybackStatus
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext
import kotlin.jvm.JvmStatic

data class ActionPlaybackClockSyncPayload(
    val anchor: ActionPlaybackClockAnchor
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        @JvmStatic
        val TYPE: CustomPacketPayload.Type<ActionPlaybackClockSyncPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("spark_core", "action_playback_clock_sync"))

        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, ActionPlaybackClockSyncPayload> = StreamCodec.of(
            { buffer, payload ->
                payload.anchor.apply {
                    buffer.writeLong(sessionId)
                    buffer.writeLong(revision)
                    buffer.writeUtf(ownerId)
                    buffer.writeUtf(packId)
                    buffer.writeUtf(actionId)
                    buffer.writeUtf(sourceNodeId)
                    buffer.writeLong(requestSequence)
                    buffer.writeUtf(requestToken)
                    buffer.writeLong(serverGameTime)
                    buffer.writeDouble(position)
                    buffer.writeLong(cycle)
                    // Enums go over the wire as ordinals, so both sides need the same constant
                    // order in ActionPlaybackStatus and ActionPlaybackMode. Reordering or
                    // inserting constants silently changes which value the reader decodes.
                    buffer.writeVarInt(status.ordinal)
                    buffer.writeDouble(playRate)
                    buffer.writeDouble(animationLength)
                    buffer.writeVarInt(mode.ordinal)
                    buffer.writeLong(discontinuityRevision)
                    // The nullable target time is sent as a presence flag followed by the value
                    // only when present. For example, null writes just false, while 2.5 writes
                    // true and then the double 2.5. The reader uses the flag to decide whether to
                    // read a double.
                    buffer.writeBoolean(sectionJumpTargetTime != null)
                    sectionJumpTargetTime?.let(buffer::writeDouble)
                    buffer.writeLong(loopCycle)
                }
            },
            { buffer ->
                ActionPlaybackClockSyncPayload(
                    ActionPlaybackClockAnchor(
                        sessionId = buffer.readLong(),
                        revision = buffer.readLong(),
                        ownerId = buffer.readUtf(),
                        packId = buffer.readUtf(),
                        actionId = buffer.readUtf(),
                        sourceNodeId = buffer.readUtf(),
                        requestSequence = buffer.readLong(),
                        requestToken = buffer.readUtf(),
                        serverGameTime = buffer.readLong(),
                        position = buffer.readDouble(),
                        cycle = buffer.readLong(),
                        status = enumValue(buffer.readVarInt(), ActionPlaybackStatus.READY),
                        playRate = buffer.readDouble(),
                        animationLength = buffer.readDouble(),
                        mode = enumValue(buffer.readVarInt(), ActionPlaybackMode.ONCE),
                        discontinuityRevision = buffer.readLong(),
                        sectionJumpTargetTime = if (buffer.readBoolean()) buffer.readDouble() else null,
                        loopCycle = buffer.readLong(),
                    )
                )
            }
        )

        /**
         * Returns the constant at the given ordinal, or the fallback when the ordinal is out of
         * range. For example, a negative ordinal or one past the last constant yields READY for
         * status and ONCE for mode, instead of throwing.
         */
        private inline fun <reified T : Enum<T>> enumValue(ordinal: Int, fallback: T): T =
            enumValues<T>().getOrElse(ordinal) { fallback }

        fun send(entity: Entity, anchor: ActionPlaybackClockAnchor) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, ActionPlaybackClockSyncPayload(anchor))
        }

        @JvmStatic
        fun handleInClient(payload: ActionPlaybackClockSyncPayload, context: IPayloadContext) {
            context.enqueueWork {
                // The client's current tick and nanoTime are read when the work runs on the game
                // thread, so the store receives local time references taken at the moment the
                // anchor is applied.
                val clientGameTime = context.player().level().getGameTime()
                ActionPlaybackClockSyncStore.accept(payload, clientGameTime, System.nanoTime())
            }
        }
    }
}
