/*
 * Hook that takes a frame and returns the movement passed onward.
 */
package cn.tallenia.spark_core.animation.anim.play.root

import net.minecraft.world.phys.Vec3

fun interface RootMotionApplicationWrapper {
    fun wrap(frame: RootMotionApplicationFrame): Vec3
}
