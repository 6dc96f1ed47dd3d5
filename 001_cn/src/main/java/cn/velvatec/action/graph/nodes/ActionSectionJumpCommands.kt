package cn.velvatec.action.graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.velvatec.action.runtime.ActionPlaybackControlCenter
import cn.velvatec.action.runtime.ActionPlaybackControlResult
import cn.velvatec.action.runtime.ActionSectionJumpSyncState
import net.minecraft.world.entity.Entity

/**
 * The trigger of a section jump: the node's own "trigger" value, or when it has none the graph
 * parameter named [triggerKey]. A boolean or number is taken as it is; text other than
 * true/false/1/0 is a graph condition.
 */
internal fun resolveActionSectionJumpTrigger(
    rawValue: Any?,
    triggerKey: String,
    fallbackValue: (String) -> Any?,
    conditionEvaluator: (String) -> Boolean,
): Boolean = when (val value = rawValue ?: fallbackValue(triggerKey)) {
    is Boolean -> value
    is Number -> value.toDouble() != 0.0
    is String -> when (value.trim().lowercase()) {
        "", "false", "0" -> false
        "true", "1" -> true
        else -> conditionEvaluator(value)
    }
    else -> false
}

/** True on the trigger change the edge names: false to true for RISING, true to false for FALLING. */
internal fun shouldSubmitActionSectionJump(
    trigger: Boolean,
    previous: Boolean,
    triggerEdge: ActionSectionJumpTriggerEdge,
): Boolean = when (triggerEdge) {
    ActionSectionJumpTriggerEdge.RISING -> trigger && !previous
    ActionSectionJumpTriggerEdge.FALLING -> !trigger && previous
}

/**
 * Sends the section jump to the playback control center: predicted (against [baseline]) on the
 * client, authoritative on the server; through [source]'s playback when one is known.
 */
internal fun submitActionSectionJumpCommandResult(
    owner: Entity?,
    packId: String?,
    actionId: String,
    sectionName: String,
    baseline: ActionSectionJumpSyncState?,
    source: Any?,
): ActionPlaybackControlResult {
    val predicted = owner?.level()?.isClientSide == true
    return when {
        predicted && source != null ->
            ActionPlaybackControlCenter.jumpToSectionPredictedFromSource(owner, source, packId, actionId, sectionName, baseline)
        predicted -> ActionPlaybackControlCenter.jumpToSectionPredicted(owner, packId, actionId, sectionName, baseline)
        source != null -> ActionPlaybackControlCenter.jumpToSectionFromSource(owner, source, packId, actionId, sectionName)
        else -> ActionPlaybackControlCenter.jumpToSection(owner, packId, actionId, sectionName)
    }
}

/**
 * The playback control source an upstream output names. Outputs carry no source of their own, so
 * this is null and the node directly feeding the pose stands as the source.
 */
@Suppress("UNUSED_PARAMETER")
internal fun actionPlaybackControlSource(output: NodeOutput?): Any? = null
