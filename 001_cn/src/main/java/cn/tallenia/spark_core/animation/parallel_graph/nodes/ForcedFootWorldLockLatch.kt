/*
 * Keeps a world-space foot position while a force lock is on and converts it to component space on
 * every call. An explicit world target replaces the held position whenever it moves. Without one,
 * the first valid previous actual world position is latched and kept. A flag records whether the
 * held position came from an explicit target, and that flag selects the converter. Turning the
 * lock off clears all of this state.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import net.minecraft.world.phys.Vec3
import kotlin.math.abs

internal class ForcedFootWorldLockLatch {
    var active = false
    var worldPosition: Vec3? = null
    private var worldPositionIsExplicitTarget = false

    fun reset() {
        active = false
        worldPosition = null
        worldPositionIsExplicitTarget = false
    }

    fun resolve(
        forceLockActive: Boolean,
        explicitWorldTarget: Vec3? = null,
        previousActualWorld: Vec3?,
        worldToComponent: (Vec3) -> Vec3,
        explicitWorldToComponent: ((Vec3) -> Vec3)? = null
    ): Vec3? {
        if (!forceLockActive) {
            reset()
            return null
        }

        if (explicitWorldTarget != null) {
            // An explicit target with NaN or infinite coordinates is ignored, and the current
            // latch stays as it is.
            val explicit = explicitWorldTarget.takeIf(::isValidTarget)
            if (explicit != null) {
                val current = worldPosition
                when {
                    !active || current == null -> {
                        worldPosition = explicit
                        active = true
                    }

                    // A squared distance of 1e-8 corresponds to 0.0001 units. Smaller movements
                    // keep the old position, but the position is still marked as explicit.
                    current.distanceToSqr(explicit) > 0.000_000_01 -> {
                        worldPosition = explicit
                        active = true
                    }
                }
                worldPositionIsExplicitTarget = true
            }
        }

        // The previous actual position is used only when nothing is latched yet. Once a position
        // is latched, later previousActualWorld values are ignored.
        if (!active || worldPosition == null) {
            worldPosition = previousActualWorld?.takeIf(::isValidTarget)
            active = worldPosition != null
            worldPositionIsExplicitTarget = false
        }
        val converter = if (worldPositionIsExplicitTarget) {
            // The explicit converter applies only to explicit-sourced positions, and falls back to
            // worldToComponent when it is not supplied.
            explicitWorldToComponent ?: worldToComponent
        } else {
            worldToComponent
        }
        // Returns null while the lock is on if no valid position could be found.
        return worldPosition?.let(converter)
    }

    private fun isValidTarget(value: Vec3): Boolean {
        return abs(value.x) <= Double.MAX_VALUE &&
            abs(value.y) <= Double.MAX_VALUE &&
            abs(value.z) <= Double.MAX_VALUE
    }
}
