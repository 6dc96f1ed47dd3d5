/*
 * A single-method interface, so a lambda can receive each node's IK target.
 */
package cn.tallenia.spark_core.animation.ik

import cn.tallenia.spark_core.animation.IAnimatable
import net.minecraft.world.phys.Vec3

fun interface IkTargetDebugSink {

    fun update(nodeId: String, target: Vec3, animatable: IAnimatable<*>)
}
