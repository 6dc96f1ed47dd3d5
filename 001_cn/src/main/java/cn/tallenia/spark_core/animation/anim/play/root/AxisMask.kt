/*
 * Holds one allow flag for each of x, y, z and yaw. The defaults allow x, z and yaw and block y,
 * while NONE blocks all four. STREAM_CODEC writes the four booleans in the order x, y, z, yaw and
 * rebuilds the mask through the constructor.
 */
package cn.tallenia.spark_core.animation.anim.play.root

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec

/**
 * 轴遮罩——控制哪些轴受根运动影响
 *
 * 控制全局与单源的根运动映射轴过滤。
 * 为 true 的轴允许根运动映射，false 的轴被屏蔽。
 */
data class AxisMask(
    val x: Boolean = true,
    val y: Boolean = false,
    val z: Boolean = true,
    val yaw: Boolean = true,
) {
    companion object {
        @JvmStatic
        val NONE = AxisMask(false, false, false, false)

        @JvmStatic
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, AxisMask> = StreamCodec.composite(
            ByteBufCodecs.BOOL, AxisMask::x,
            ByteBufCodecs.BOOL, AxisMask::y,
            ByteBufCodecs.BOOL, AxisMask::z,
            ByteBufCodecs.BOOL, AxisMask::yaw,
            ::AxisMask
        )
    }
}
