/*
 * Holds a foot's horizontal position fixed across calls while a force lock is on. The active flag
 * and component persist between resolve calls. Turning the lock off resets them, and the next
 * activation picks a new anchor.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import net.minecraft.world.phys.Vec3
import kotlin.math.abs

internal class ForcedFootHoldPlanarLatch {
    var active = false
    var component: Vec3? = null

    fun reset() {
        active = false
        component = null
    }

    // Latches the horizontal (x/z) position while the vertical follows the live reference
    fun resolve(
        forceLockActive: Boolean,
        liveReference: Vec3,
        previousPlanarReference: Vec3?,
        lockedFootComponent: Vec3?
    ): Vec3 {
        if (!forceLockActive) {
            reset()
            return liveReference
        }

        // The anchor is captured once, from the first valid candidate in this order: previous
        // planar reference, locked foot component, then live reference. It is then kept until
        // reset.
        if (!active || component == null) {
            component = previousPlanarReference?.takeIf(::isValidPlanarReference)
                ?: lockedFootComponent?.takeIf(::isValidPlanarReference)
                    ?: liveReference.takeIf(::isValidPlanarReference)
            active = component != null
        }

        val planar = component ?: return liveReference
        // Example: anchor (2, 5, 3) with live (7, 1.5, 9) gives (2, 1.5, 3).
        return Vec3(planar.x, liveReference.y, planar.z)
    }

    private fun isValidPlanarReference(value: Vec3): Boolean {
        // NaN or infinite x or z fails this comparison, so such a candidate is skipped.
        return abs(value.x) <= Double.MAX_VALUE && abs(value.z) <= Double.MAX_VALUE
    }
}
