package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.IKDebugSupport
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import net.minecraft.world.phys.Vec3

open class LegIKNode : NodeInstance(), IKDebugSupport {
    /**
     * One foot's target split into base and horizontal reference vectors, plus a Y offset used
     * only when applyOffset is set.
     */
    private data class ResolvedFootTarget(
        val baseTargetComponent: Vec3,
        val horizontalReferenceComponent: Vec3,
        val offsetY: Float,
        val applyOffset: Boolean,
        val isGrounded: Boolean,
        val isSwing: Boolean,
    )

    private data class SpringFloatState(
        var velocity: Float = 0f,
        var previousTarget: Float = 0f,
        var valid: Boolean = false,
    ) {
        /**
         * Returns the state to its defaults; with valid false, the stored velocity and previous
         * target no longer count as history for the spring.
         */
        fun reset() {
            velocity = 0f
            previousTarget = 0f
            valid = false
        }
    }

}
