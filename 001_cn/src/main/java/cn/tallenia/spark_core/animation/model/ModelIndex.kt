package cn.tallenia.spark_core.animation.model

import io.netty.buffer.ByteBuf
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.EntityType

/**
 * Names a model (and the animation set beside it): a category such as "entity" and a resource
 * location. Written as `[type]namespace:path`, e.g. `[entity]minecraft:steve`.
 */
data class ModelIndex(
    val type: String,
    val location: ResourceLocation
) : Comparable<ModelIndex> {

    override fun toString(): String = "[$type]$location"

    /**
     * Orders by the text form, so the type sorts first: `[block]a:b` comes before `[entity]a:b`.
     */
    override fun compareTo(other: ModelIndex): Int = toString().compareTo(other.toString())

    companion object {
        /** Reads the `[type]namespace:path` form; anything else gives null. */
        @JvmStatic
        fun parse(text: String?): ModelIndex? {
            val trimmed = text?.trim() ?: return null
            if (!trimmed.startsWith("[")) return null
            val close = trimmed.indexOf(']')
            // close <= 1 rejects a missing `]` (-1) and an empty `[]`. A type made only of spaces
            // is rejected after trimming.
            if (close <= 1) return null
            val type = trimmed.substring(1, close).trim()
            // tryParse gives null for an invalid location, such as one with uppercase letters.
            val location = ResourceLocation.tryParse(trimmed.substring(close + 1).trim()) ?: return null
            if (type.isEmpty()) return null
            return ModelIndex(type, location)
        }

        /** The default model of an entity type: `[entity]` plus the type's registry id. */
        @JvmStatic
        fun of(type: EntityType<*>): ModelIndex = ModelIndex("entity", BuiltInRegistries.ENTITY_TYPE.getKey(type))

        // On the wire the type string comes first, then the location.
        @JvmStatic
        val STREAM_CODEC: StreamCodec<ByteBuf, ModelIndex> = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, ModelIndex::type,
            ResourceLocation.STREAM_CODEC, ModelIndex::location,
            ::ModelIndex
        )
    }
}
