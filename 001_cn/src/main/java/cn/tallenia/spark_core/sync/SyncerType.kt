package cn.tallenia.spark_core.sync

import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.Level
import java.util.concurrent.ConcurrentHashMap

/**
 * A kind of synced object (e.g. entities) and how to find one in a level from its [SyncData].
 * Types are known by id, so a packet names its type by the id alone.
 */
abstract class SyncerType<T>(val id: ResourceLocation) {

    /** The object [data] points at in [level], or null when it is not there. */
    abstract fun getSyncer(level: Level, data: SyncData): T?

    override fun toString(): String = "SyncerType($id)"

    companion object {
        /**
         * One registry for the whole process. ConcurrentHashMap allows registration from any
         * thread.
         */
        private val TYPES = ConcurrentHashMap<ResourceLocation, SyncerType<*>>()

        /** Makes [type] known by its id; an id may be taken once. */
        @JvmStatic
        fun <S : SyncerType<*>> register(type: S): S {
            // putIfAbsent keeps the first type. A duplicate id throws IllegalStateException.
            check(TYPES.putIfAbsent(type.id, type) == null) { "syncer type ${type.id} already registered" }
            return type
        }

        @JvmStatic
        fun byId(id: ResourceLocation): SyncerType<*>? = TYPES[id]

        /**
         * Only the id is written. The receiving side must have registered the same id, or decoding
         * throws IllegalArgumentException.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<ByteBuf, SyncerType<*>> = ResourceLocation.STREAM_CODEC.map(
            { id -> byId(id) ?: throw IllegalArgumentException("unknown syncer type $id") },
            { type -> type.id }
        )
    }
}

/**
 * An object that can be found again on the other side of the network.
 */
interface Syncer {
    val syncerType: SyncerType<*>
    /**
     * Must be data that syncerType's getSyncer accepts.
     */
    val syncData: SyncData
}
