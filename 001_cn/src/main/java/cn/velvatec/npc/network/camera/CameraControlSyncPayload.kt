/*
 * Sends a player's full CameraControlState to the client, which hands it to
 * CameraController.applyState. The codec writes all fifteen fields in a fixed order and decode
 * reads them back in that same order, so the two lists must change together.
 */
package cn.velvatec.npc.network.camera

import cn.velvatec.npc.camera.CameraControlState
import cn.velvatec.npc.client.camera.CameraController
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/** Server-to-client copy of a player's camera control state; the client camera applies it as it is. */
data class CameraControlSyncPayload(val state: CameraControlState) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<CameraControlSyncPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "camera/control_sync")
        )

        /**
         * Works on a plain ByteBuf because no field needs registry access. Size example: the four
         * booleans take 4 bytes, the seven floats 28 and maxDistance 8, a fixed 40 bytes; with
         * entityId 5, version 1 and targetEntityId 0 each fitting in one VarInt byte, the body is
         * 43 bytes.
         */
        val STREAM_CODEC = object : StreamCodec<ByteBuf, CameraControlSyncPayload> {
            override fun encode(buf: ByteBuf, value: CameraControlSyncPayload) {
                val state = value.state
                // The entity ids go out as VarInts, so small ids cost one byte and negative ids
                // the full five.
                ByteBufCodecs.VAR_INT.encode(buf, state.entityId)
                ByteBufCodecs.VAR_LONG.encode(buf, state.version)
                ByteBufCodecs.BOOL.encode(buf, state.directionLocked)
                ByteBufCodecs.FLOAT.encode(buf, state.yaw)
                ByteBufCodecs.FLOAT.encode(buf, state.pitch)
                ByteBufCodecs.BOOL.encode(buf, state.actionFacingLocked)
                ByteBufCodecs.FLOAT.encode(buf, state.actionFacingYaw)
                ByteBufCodecs.BOOL.encode(buf, state.shoulderView)
                ByteBufCodecs.FLOAT.encode(buf, state.fov)
                ByteBufCodecs.FLOAT.encode(buf, state.offsetX)
                ByteBufCodecs.FLOAT.encode(buf, state.offsetY)
                ByteBufCodecs.FLOAT.encode(buf, state.offsetZ)
                ByteBufCodecs.BOOL.encode(buf, state.targetLocked)
                ByteBufCodecs.VAR_INT.encode(buf, state.targetEntityId)
                ByteBufCodecs.DOUBLE.encode(buf, state.maxDistance)
            }

            // Kotlin evaluates arguments in the order they are written at the call, so these named
            // arguments read the buffer in exactly encode's order; reordering lines here swaps
            // fields on decode.
            override fun decode(buf: ByteBuf) = CameraControlSyncPayload(
                CameraControlState(
                    entityId = ByteBufCodecs.VAR_INT.decode(buf),
                    version = ByteBufCodecs.VAR_LONG.decode(buf),
                    directionLocked = ByteBufCodecs.BOOL.decode(buf),
                    yaw = ByteBufCodecs.FLOAT.decode(buf),
                    pitch = ByteBufCodecs.FLOAT.decode(buf),
                    actionFacingLocked = ByteBufCodecs.BOOL.decode(buf),
                    actionFacingYaw = ByteBufCodecs.FLOAT.decode(buf),
                    shoulderView = ByteBufCodecs.BOOL.decode(buf),
                    fov = ByteBufCodecs.FLOAT.decode(buf),
                    offsetX = ByteBufCodecs.FLOAT.decode(buf),
                    offsetY = ByteBufCodecs.FLOAT.decode(buf),
                    offsetZ = ByteBufCodecs.FLOAT.decode(buf),
                    targetLocked = ByteBufCodecs.BOOL.decode(buf),
                    targetEntityId = ByteBufCodecs.VAR_INT.decode(buf),
                    maxDistance = ByteBufCodecs.DOUBLE.decode(buf),
                )
            )
        }

        fun handle(payload: CameraControlSyncPayload, context: IPayloadContext) {
            // enqueueWork moves the apply off the network thread onto the client's main thread,
            // where the camera is used.
            context.enqueueWork { CameraController.applyState(payload.state) }
        }
    }
}
