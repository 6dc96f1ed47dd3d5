/*
 * Decides how much of the existing horizontal velocity to keep while root motion drives an entity.
 * Vertical velocity is never scaled.
 */
package cn.tallenia.spark_core.animation.anim.play.root

import net.minecraft.world.phys.Vec3
import kotlin.math.absoluteValue

object RootMotionPlanarPolicy {

    private const val EXCLUSIVE_RETENTION_EPSILON = 1.0e-4

    /**
     * True only for a finite retention at or below 1e-4, negatives included. NaN or infinite
     * values never give exclusive authority.
     */
    @JvmStatic
    fun exclusiveAuthorityForAuthoredRetention(vanillaMovementRetention: Double): Boolean =
        vanillaMovementRetention.absoluteValue.isFinite() &&
                vanillaMovementRetention <= EXCLUSIVE_RETENTION_EPSILON

    @JvmStatic
    fun retainedIdleVelocity(
        current: Vec3,
        vanillaMovementRetention: Double,
        exclusivePlanarAuthority: Boolean,
        suppressExistingHorizontal: Boolean,
    ): Vec3 {
        // For example, retention 0.3 keeps 30% of x and z, 1.7 is clamped to 1, and a non-finite
        // value keeps nothing.
        val planarWeight = if (suppressExistingHorizontal || exclusivePlanarAuthority) {
            0.0
        } else if (vanillaMovementRetention.absoluteValue.isFinite()) {
            vanillaMovementRetention.coerceIn(0.0, 1.0)
        } else {
            0.0
        }
        return Vec3(current.x * planarWeight, current.y, current.z * planarWeight)
    }
}
