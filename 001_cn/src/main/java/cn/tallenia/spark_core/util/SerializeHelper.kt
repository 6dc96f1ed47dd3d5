package cn.tallenia.spark_core.util

import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf

/**
 * Stream codecs for the maths types the network payloads carry.
 */
object SerializeHelper {

    @JvmStatic
    val VEC3_STREAM_CODEC: StreamCodec<FriendlyByteBuf, Vec3> = object : StreamCodec<FriendlyByteBuf, Vec3> {
        // Three doubles, 24 bytes, always in x, y, z order.
        override fun decode(buffer: FriendlyByteBuf): Vec3 = Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble())
        override fun encode(buffer: FriendlyByteBuf, value: Vec3) {
            buffer.writeDouble(value.x)
            buffer.writeDouble(value.y)
            buffer.writeDouble(value.z)
        }
    }

    /**
     * A unit rotation as three floats: w is rebuilt from x, y and z, the sign being made
     * non-negative before writing (q and -q are the same rotation).
     */
    @JvmStatic
    val QUATERNIONF_COMPRESSED_STREAM_CODEC: StreamCodec<FriendlyByteBuf, Quaternionf> = object : StreamCodec<FriendlyByteBuf, Quaternionf> {
        override fun decode(buffer: FriendlyByteBuf): Quaternionf {
            val x = buffer.readFloat()
            val y = buffer.readFloat()
            val z = buffer.readFloat()
            // The coerce stops float rounding from taking a negative square root.
            val w = kotlin.math.sqrt((1f - x * x - y * y - z * z).coerceAtLeast(0f))
            return Quaternionf(x, y, z, w)
        }

        override fun encode(buffer: FriendlyByteBuf, value: Quaternionf) {
            val q = Quaternionf(value).normalize()
            // The decoder always rebuilds a non-negative w, so negative-w rotations are flipped.
            // (0,0,0,-1) is sent as (0,0,0) and decoded as (0,0,0,1), the same rotation.
            val s = if (q.w < 0f) -1f else 1f
            buffer.writeFloat(q.x * s)
            buffer.writeFloat(q.y * s)
            buffer.writeFloat(q.z * s)
        }
    }
}
