/*
 * Defines the animation loop modes and their codecs. CODEC accepts either a boolean or a
 * case-insensitive name: true decodes to TRUE and false to ONCE. STREAM_CODEC writes the constant
 * via writeEnum, so the network form depends on declaration order.
 */
package cn.tallenia.spark_core.animation.anim.origin

import com.mojang.datafixers.util.Either
import com.mojang.serialization.Codec
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec

/**
 * 动画的循环方式。
 *
 * @see [ONCE] 不循环
 *
 * @see [HOLD_ON_LAST_FRAME] 不循环，停留在动画的最终状态
 *
 * @see [TRUE] 循环
 *
 * 编解码时既可以写布尔值，也可以写小写的名称。
 * */
enum class Loop {

    ONCE,
    HOLD_ON_LAST_FRAME,
    TRUE

    ;

    companion object {
        @JvmStatic
        val CODEC: Codec<Loop> = Codec.either(
            Codec.BOOL,
            Codec.STRING.xmap(
                { Loop.valueOf(it.uppercase()) }, { it.name.lowercase() }
            )
        ).xmap(
            { either -> either.map({ if (it) TRUE else ONCE }, { it }) }, {
                // Only TRUE encodes as a boolean; ONCE encodes as "once" rather than false, and
                // HOLD_ON_LAST_FRAME as "hold_on_last_frame".
                if (it == TRUE) Either.left(true)
                else Either.right(it)
            }
        )

        @JvmStatic
        val STREAM_CODEC: StreamCodec<FriendlyByteBuf, Loop> = object : StreamCodec<FriendlyByteBuf, Loop> {
            // readEnum must see the same constant order as writeEnum on the other side.
            override fun decode(buffer: FriendlyByteBuf): Loop = buffer.readEnum(Loop::class.java)
            override fun encode(
                buffer: FriendlyByteBuf,
                value: Loop
            ) {
                buffer.writeEnum(value)
            }
        }
    }
}
