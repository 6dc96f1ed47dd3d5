/*
 * Sends one owner entity's combat-spacing snapshot to the client, where it is stored in or removed
 * from CombatSpacingRemoteState under the owner's entity id. The encoder writes the id, a presence
 * flag and, only when present, the target id and three distances. The decoder reads the flag to
 * decide whether those four fields follow.
 */
package cn.velvatec.npc.network.combat_spacing

import cn.velvatec.npc.control.combat_spacing.CombatSpacingRemoteState
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Server-to-client combat spacing of one owner entity against its target; a null snapshot clears
 * the client's copy.
 */
data class S2CCombatSpacingSnapshotPayload(
    val ownerEntityId: Int,
    val snapshot: CombatSpacingRemoteState.Snapshot?,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<S2CCombatSpacingSnapshotPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "combat_spacing/snapshot"))

        // A presence flag precedes the snapshot fields, so a clear costs one byte after the id.
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, S2CCombatSpacingSnapshotPayload> = StreamCodec.of(
            { buf, value ->
                buf.writeVarInt(value.ownerEntityId)
                // The flag is written even for a clear, because decode reads it unconditionally
                // right after the id.
                buf.writeBoolean(value.snapshot != null)
                value.snapshot?.let {
                    buf.writeVarInt(it.targetEntityId)
                    buf.writeDouble(it.ownerAttackDistance)
                    buf.writeDouble(it.targetAttackDistance)
                    buf.writeDouble(it.requiredDistance)
                }
            },
            { buf ->
                S2CCombatSpacingSnapshotPayload(
                    buf.readVarInt(),
                    if (buf.readBoolean()) {
                        // Arguments are read left to right, matching the order of the writes:
                        // target id, owner distance, target distance, required distance.
                        CombatSpacingRemoteState.Snapshot(buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble())
                    } else {
                        null
                    },
                )
            },
        )

        fun handle(payload: S2CCombatSpacingSnapshotPayload, context: IPayloadContext) {
            context.enqueueWork {
                val snapshot = payload.snapshot
                if (snapshot == null) {
                    // A null snapshot goes to remove instead of put, so put only ever receives a
                    // real snapshot.
                    CombatSpacingRemoteState.remove(payload.ownerEntityId)
                } else {
                    CombatSpacingRemoteState.put(payload.ownerEntityId, snapshot)
                }
            }
        }
    }
}
