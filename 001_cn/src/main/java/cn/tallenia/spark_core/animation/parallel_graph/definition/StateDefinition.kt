/*
 * Immutable record for one state: its pose source (port, optional graph and node ids), optional
 * play rate, enter and exit event lists, role flags, entry rule and optional nested machine id.
 */
package cn.tallenia.spark_core.animation.parallel_graph.definition

import net.minecraft.resources.ResourceLocation

data class StateDefinition(
    val id: String,
    val displayName: String?,
    val posePortName: String,
    val poseGraphId: ResourceLocation?,
    val poseNodeId: String?,
    val playRate: Float?,
    val onEnterEvents: List<StateEventDefinition>,
    val onExitEvents: List<StateEventDefinition>,
    val isEntry: Boolean,
    val isResult: Boolean,
    val animTag: String?,
    val isConduit: Boolean,
    val entryRule: TransitionRule?,
    val subStateMachineId: String?,
    val alwaysResetOnEntry: Boolean = false,
    val originalPath: String? = null
)
