/*
 * Enumerates four dependency relations, with a lowercase-name codec for data and an ordinal-based
 * stream codec for networking.
 */
package cn.tallenia.spark_core.pack.graph

import com.mojang.serialization.Codec
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.util.ByIdMap
import net.minecraft.util.StringRepresentable

enum class DependencyType : StringRepresentable {
    /** 硬依赖，必须存在 */
    HARD,

    /** 软依赖，可选 */
    SOFT,

    /** 覆盖关系 */
    OVERRIDE,

    /** 冲突声明，不能同时启用 */
    CONFLICT;

    /**
     * Produces e.g. OVERRIDE -> "override"; CODEC uses these names, so renaming a constant changes
     * the serialized form.
     */
    override fun getSerializedName(): String {
        return toString().lowercase()
    }

    companion object {
        val CODEC: Codec<DependencyType> = StringRepresentable.fromEnum { DependencyType.entries.toTypedArray() }
        /**
         * Encodes the ordinal; an unknown id decodes as ordinal 0 (HARD), so reordering constants
         * changes the wire meaning.
         */
        val STREAM_CODEC: StreamCodec<ByteBuf, DependencyType> = ByteBufCodecs.idMapper(
            ByIdMap.continuous({ it.ordinal }, DependencyType.entries.toTypedArray(), ByIdMap.OutOfBoundsStrategy.ZERO),
            { it.ordinal }
        )
    }
}
