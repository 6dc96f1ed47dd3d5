package cn.tallenia.spark_core.gas

import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.AABB

/** Target searches abilities run from their owner. */
object AbilityTargetQueries {
    /**
     * Living entities within [radius] of the segment from the owner's eyes along its look
     * direction for [range] blocks, nearest first, at most [maxTargets].
     */
    fun traceForwardLivingTargets(
        owner: LivingEntity,
        range: Double,
        radius: Double,
        maxTargets: Int,
        includeOwner: Boolean,
    ): AbilityTargetData.EntityList {
        val start = owner.eyePosition
        val direction = owner.lookAngle.normalize()
        val end = start.add(direction.scale(range))
        // The box around the segment, grown by radius, only narrows the search before the exact
        // distance test.
        val search = AABB(start, end).inflate(radius)
        val hits = owner.level().getEntitiesOfClass(LivingEntity::class.java, search) { candidate ->
            candidate.isAlive && (includeOwner || candidate !== owner)
        }.mapNotNull { candidate ->
            val center = candidate.boundingBox.center
            // Where the centre projects onto the look segment, clamped to it. A centre 12 blocks
            // ahead with range 8 gives 8.
            val along = center.subtract(start).dot(direction).coerceIn(0.0, range)
            val closest = start.add(direction.scale(along))
            // Half the box width widens the reach, so a wide entity is hit when its edge, not only
            // its centre, is near.
            val reach = radius + candidate.bbWidth * 0.5
            if (closest.distanceToSqr(center) <= reach * reach) candidate to along else null
        }
        // Sorted by distance along the look line; a negative maxTargets gives an empty list.
        return AbilityTargetData.EntityList(
            hits.sortedBy { it.second }
                .take(maxTargets.coerceAtLeast(0))
                .map { AbilityTargetData.EntityTarget(it.first) }
        )
    }
}
