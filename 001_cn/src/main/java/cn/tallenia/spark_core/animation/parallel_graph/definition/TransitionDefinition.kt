/*
 * Holds one immutable transition from one state to another, identified by string ids, with the
 * rule that gates it, its priority and its blending choices; every field after blendMode has a
 * default.
 */
package cn.tallenia.spark_core.animation.parallel_graph.definition

import net.minecraft.resources.ResourceLocation

data class TransitionDefinition(
    val id: String,
    val fromStateId: String,
    val toStateId: String,
    val priority: Int,
    val rule: TransitionRule,
    val blendMode: TransitionBlendMode,
    val logicType: TransitionLogicType = TransitionLogicType.STANDARD,

    val rootMotionSource: TransitionRootMotionSource = TransitionRootMotionSource.BLEND,

    val customAlphaParam: String? = null,
    val blendProfileId: String? = null,

    val customTransitionGraphId: ResourceLocation? = null,
    val customPoseGraphId: ResourceLocation? = null,

    val switchMode: StateTransitionSwitchMode = StateTransitionSwitchMode.NATURAL,
    val switchAtTime: Float = 0f
)
