/*
 * Decides whether a terrain change wakes a body: only non-static, non-kinematic, inactive bodies
 * whose collision groups include bit 0x1.
 */
package cn.tallenia.spark_core.physics.terrain

import net.minecraft.world.phys.AABB

internal object TerrainMutationWakePolicy {
    fun shouldWake(
        isStatic: Boolean,
        isKinematic: Boolean,
        isActive: Boolean,
        collideWithGroups: Int,
        bodyBox: AABB,
        wakeBoxes: List<AABB>
    ): Boolean {
        if (isStatic || isKinematic || isActive) {
            return false
        }
        if ((collideWithGroups and 0x1) == 0) {
            return false
        }
        // An empty wake box list returns false.
        return wakeBoxes.any(bodyBox::intersects)
    }
}
