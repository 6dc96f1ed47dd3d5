/*
 * Forwards IK target updates to whichever sink was bound last; until bind is called, update does
 * nothing.
 */
package cn.tallenia.spark_core.animation.ik

import cn.tallenia.spark_core.animation.IAnimatable
import net.minecraft.world.phys.Vec3

object IkTargetDebugBridge {

    /**
     * Volatile makes a sink bound on one thread visible to update calls on other threads.
     */
    @Volatile
    private var sink: IkTargetDebugSink? = null

    fun bind(clientSink: IkTargetDebugSink) {
        sink = clientSink
    }

    fun update(nodeId: String, target: Vec3, animatable: IAnimatable<*>) {
        sink?.update(nodeId, target, animatable)
    }
}
