/*
 * Gives graph nodes IK debug hooks keyed by their id, delegating override lookup and gizmo refresh
 * to IKDebugHelper's target methods, not its pole methods.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo

import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import net.minecraft.world.phys.Vec3

interface IKDebugSupport {
    
    val id: String
    
    fun getDebugTargetOverride(
        animatable: IAnimatable<*>,
        inputPose: PoseData?,
        model: OModel?
    ): Vec3? = IKDebugHelper.getTargetOverride(id, animatable, inputPose, model)
    
    /**
     * Refreshes or creates the target gizmo only; it does not check for overrides.
     */
    fun updateDebugGizmo(
        targetPosition: Vec3,
        animatable: IAnimatable<*>
    ) {
        IKDebugHelper.updateGizmo(id, targetPosition, animatable)
    }
}
