/*
 * Models what an ability is aimed at as a closed set of immutable variants: an entity, an entity
 * list, a block, a point, a ray, or a hit.
 */
package cn.tallenia.spark_core.gas

import java.util.UUID

import net.minecraft.core.BlockPos
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3

sealed interface AbilityTargetData {

    data class EntityTarget(
        val entityId: Int,
        val uuid: UUID? = null
    ) : AbilityTargetData {

        /**
         * Copies the live entity's numeric id and UUID; only the primary constructor allows a null
         * UUID.
         */
        constructor(entity: Entity) : this(entity.id, entity.uuid)
    }

    data class EntityList(
        val targets: List<EntityTarget>
    ) : AbilityTargetData

    data class BlockTarget(
        val pos: BlockPos
    ) : AbilityTargetData

    data class LocationTarget(
        val position: Vec3
    ) : AbilityTargetData

    data class DirectionTarget(
        val origin: Vec3,
        val direction: Vec3
    ) : AbilityTargetData

    /**
     * Entity and block are both optional, but position is required; normal defaults to zero.
     */
    data class HitTarget(
        val entity: EntityTarget? = null,
        val block: BlockPos? = null,
        val position: Vec3,
        val normal: Vec3 = Vec3.ZERO
    ) : AbilityTargetData
}
