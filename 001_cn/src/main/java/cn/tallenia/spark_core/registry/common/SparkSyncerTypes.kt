/*
 * Registers one syncer type that looks up an entity by its id, and exposes the registered instance
 * through a supplier.
 */
package cn.tallenia.spark_core.registry.common

import cn.tallenia.spark_core.sync.IntSyncData
import cn.tallenia.spark_core.sync.SyncData
import cn.tallenia.spark_core.sync.SyncerType
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.Level
import java.util.function.Supplier

/**
 * The syncer types of spark_core.
 */
object SparkSyncerTypes {

    private object EntitySyncerType : SyncerType<Entity>(ResourceLocation.fromNamespaceAndPath("spark_core", "entity")) {
        /**
         * Any other kind of data, or an id with no matching entity in the level, gives null.
         */
        override fun getSyncer(level: Level, data: SyncData): Entity? =
            (data as? IntSyncData)?.let { level.getEntity(it.value) }
    }

    /** Entities, found by their id ([IntSyncData]). */
    @JvmField
    val ENTITY: Supplier<SyncerType<Entity>> = SyncerType.register(EntitySyncerType).let { type -> Supplier { type } }
}
