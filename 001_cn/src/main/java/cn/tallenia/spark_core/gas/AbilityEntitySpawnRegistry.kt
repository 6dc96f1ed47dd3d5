/*
 * Spawns an entity from a spawn spec. It looks up the type id, places the entity, and runs any
 * initializer registered for that id before adding the entity to the level. The initializer map is
 * shared state, and registering an id again replaces its initializer.
 */
package cn.tallenia.spark_core.gas

import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3

object AbilityEntitySpawnRegistry {
    private val initializers = mutableMapOf<ResourceLocation, (Entity, AbilityEntitySpawnSpec) -> Unit>()

    fun registerInitializer(entityTypeId: ResourceLocation, initializer: (Entity, AbilityEntitySpawnSpec) -> Unit) {
        initializers[entityTypeId] = initializer
    }

    fun unregisterInitializer(entityTypeId: ResourceLocation) {
        initializers.remove(entityTypeId)
    }

    fun clearInitializersForTests() {
        initializers.clear()
    }

    fun spawn(level: Level, spec: AbilityEntitySpawnSpec): Entity? {
        // Returns null for an unknown type id or when create fails.
        val type = BuiltInRegistries.ENTITY_TYPE.getOptional(spec.entityTypeId).orElse(null) ?: return null
        val entity = type.create(level) ?: return null
        entity.moveTo(spec.position.x, spec.position.y, spec.position.z, spec.yaw, spec.pitch)
        // A zero velocity leaves the entity's own default movement.
        if (spec.velocity != Vec3.ZERO) {
            entity.deltaMovement = spec.velocity
        }
        initializers[spec.entityTypeId]?.invoke(entity, spec)
        // Yields null if the level refuses the entity.
        return entity.takeIf { level.addFreshEntity(it) }
    }
}
