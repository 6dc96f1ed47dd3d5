/*
 * Exposes the animation controller's root motion configuration as a map with fixed snake_case keys
 * that downstream nodes read by name.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

/**
 * 实体上只读根骨骼运动配置节点。
 *
 * 返回值直接来自控制器配置的 [RootMotionConfig]。
 */
class ReadRootMotionConfigNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // The config is fetched from the controller on each evaluation rather than cached in the
        // node.
        val config = context.animController.rootMotionConfig
        // A linked map keeps the keys in this insertion order when iterated. The mode is output as
        // its enum name string, so consumers compare strings rather than enum values. The keys
        // "root_bone" and "axis_mask" differ from the property names they come from.
        return NodeOutput.fromAny(linkedMapOf(
            "enabled" to config.enabled,
            "root_bone" to config.rootBoneName,
            "axis_mask" to config.axisMask,
            "blend_weight" to config.blendWeight,
            "rotation_scale" to config.rotationScale,
            "vanilla_movement_retention" to config.vanillaMovementRetention,
            "use_local_space" to config.useLocalSpace,
            "root_motion_mode" to config.rootMotionMode.name,
            "extracts_root_motion" to config.extractsRootMotion,
            "applies_root_motion" to config.appliesRootMotion,
            "owns_planar_movement" to config.ownsPlanarMovement,
            "owns_yaw_rotation" to config.ownsYawRotation
        ))
    }
}
