/*
 * Immutable snapshot of one root-motion step; wrappers receive copies whose combined movement
 * differs.
 */
package cn.tallenia.spark_core.animation.anim.play.root

import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3

data class RootMotionApplicationFrame(
    val entity: Entity,
    val rawRootMotionDelta: Vec3,
    val appliedRootMotionDelta: Vec3,
    val combinedDeltaMovement: Vec3,
    val config: RootMotionConfig
)
