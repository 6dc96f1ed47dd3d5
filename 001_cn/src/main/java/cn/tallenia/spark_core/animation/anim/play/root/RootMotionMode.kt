/*
 * Lists the root-motion modes and gives each one two checks: whether it extracts root motion and
 * whether it applies it. It also parses modes from text and carries a network codec keyed on
 * declaration order.
 */
package cn.tallenia.spark_core.animation.anim.play.root

import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.util.ByIdMap

/**
 * Root Motion 提取模式
 *
 * 决定一个动画是否从骨骼中提取根运动，以及是否应用。
 * - NONE: 不提取
 * - ALL / RANGES / EVERYTHING: 提取并应用
 * - IGNORE / MONTAGE_ONLY: 提取但不应用
 */
enum class RootMotionMode {
    NONE,
    ALL,
    RANGES,
    IGNORE,
    EVERYTHING,
    MONTAGE_ONLY;

    fun extractsRootMotion(): Boolean = this != NONE

    fun appliesRootMotion(): Boolean = when (this) {
        NONE, IGNORE, MONTAGE_ONLY -> false
        ALL, RANGES, EVERYTHING -> true
    }

    companion object {
        fun parse(raw: String?, default: RootMotionMode): RootMotionMode {
            if (raw == null) return default
            // For example, " montage-only " becomes MONTAGE_ONLY. Unknown names fall back to
            // default.
            val normalized = raw.trim().replace('-', '_').uppercase()
            return entries.firstOrNull { it.name == normalized } ?: default
        }

        /**
         * Sends the ordinal. An out-of-range id decodes as the first entry, NONE, and reordering
         * the entries changes the wire format.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<ByteBuf, RootMotionMode> = ByteBufCodecs
            .idMapper(
                ByIdMap.continuous(
                    { it.ordinal },
                    RootMotionMode.entries.toTypedArray(),
                    ByIdMap.OutOfBoundsStrategy.ZERO
                ),
                { it.ordinal }
            )
    }
}
