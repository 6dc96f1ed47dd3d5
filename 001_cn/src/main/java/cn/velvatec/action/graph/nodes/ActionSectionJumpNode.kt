/*
 * Passes the incoming pose through unchanged and, once per update before evaluation, may submit an
 * action section jump for the animated entity. The pre-update hook reads a boolean trigger,
 * compares it with last frame's value kept in the update memory store, and runs an arm/fire cycle.
 * A submission needs both an armed cycle and a qualifying edge, and it disarms the cycle. Each
 * submission carries the sync state captured when the cycle was armed, and the next submission
 * needs the trigger to swing back the other way first.
 */
package cn.velvatec.action.graph.nodes

import cn.velvatec.action.runtime.ActionPlaybackControlCenter
import cn.velvatec.action.runtime.ActionPlaybackControlResult
import cn.velvatec.action.runtime.ActionSectionJumpSyncState
import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.execution.UpdateContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeCapability
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.parallel_graph.instance.PreUpdateCommandNode
import cn.tallenia.spark_core.animation.parallel_graph.nodes.GraphConditionRules
import net.minecraft.world.entity.Entity

class ActionSectionJumpNode : NodeInstance(), PreUpdateCommandNode {
    override val capabilities: Set<NodeCapability> = setOf(
        NodeCapability.UPDATE_STATEFUL,
        NodeCapability.UPDATE_COMMAND,
    )

    /**
     * Result of the most recent control evaluation; it is false whenever nothing was submitted,
     * and it is exposed only through debug data.
     */
    private var lastAccepted: Boolean = false
    private var triggerCycleInitialized: Boolean = false
    private var triggerCycleArmed: Boolean = false
    /**
     * Long.MIN_VALUE marks that no playback session has been recorded for the current cycle.
     */
    private var triggerCycleSessionId: Long = Long.MIN_VALUE
    /**
     * Sync state captured when the cycle was armed; it is passed to the submitted jump as its
     * baseline.
     */
    private var triggerCycleBaseline: ActionSectionJumpSyncState? = null
    private var triggerCycleEdge: ActionSectionJumpTriggerEdge = ActionSectionJumpTriggerEdge.RISING

    /**
     * Evaluation never changes the pose; all control work happens in onPreUpdateCommand.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        return passThrough()
    }

    override fun onPreUpdateCommand(context: GraphContext, updateContext: UpdateContext) {
        evaluateControl(context, updateContext)
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        return passThrough()
    }

    private fun evaluateControl(context: GraphContext, updateContext: UpdateContext) {
        // Warmup preload frames submit nothing and leave the stored trigger history untouched.
        if (updateContext.warmupPreload) {
            lastAccepted = false
            return
        }
        val triggerKey = getStringParameter("triggerKey", "triggered", context).trim().ifEmpty { "triggered" }
        val trigger = resolveActionSectionJumpTrigger(
            rawValue = getParameter("trigger", context),
            triggerKey = triggerKey,
            fallbackValue = context::getGraphParameter,
            conditionEvaluator = { expression -> GraphConditionRules.evaluate(expression, context, default = false) },
        )
        // The key is scoped by node id, so several jump nodes in one graph keep separate trigger
        // histories.
        val memoryKey = "action_section_jump:$id:last_trigger"
        // A missing entry reads as false, so a trigger that starts true counts as a change on the
        // first frame.
        val previous = updateContext.memoryStore.read(id, memoryKey) as Boolean? ?: false
        updateContext.memoryStore.write(id, memoryKey, trigger)
        val triggerEdge = ActionSectionJumpTriggerEdge.parse(
            stringParameter(context, "triggerEdge", "trigger_edge").ifBlank { "RISING" }
        )
        val syncState = observeSyncState(context)
        updateTriggerCycle(trigger, previous, triggerEdge, syncState)
        // The cycle is updated before this check, so a cycle reset on this frame can be armed and
        // fire at once.
        lastAccepted = if (triggerCycleArmed && shouldSubmitActionSectionJump(trigger, previous, triggerEdge = triggerEdge)) {
            submitJump(context, triggerCycleBaseline).accepted.also {
                triggerCycleArmed = false
            }
        } else {
            false
        }
    }

    override fun getDebugCustomData(): Map<String, Any?> {
        return mapOf("accepted" to lastAccepted)
    }

    private fun submitJump(context: GraphContext, baseline: ActionSectionJumpSyncState?): ActionPlaybackControlResult {
        val target = context.animatable.animatable
        val entity = target as? Entity
        // A blank action id is still passed on; an entity is null when the animatable is not an
        // Entity.
        val actionId = stringParameter(context, "actionId", "action_id")
        val sectionName = stringParameter(context, "sectionName", "section_name")
        val packId = stringParameter(context, "packId", "pack_id").takeIf { it.isNotBlank() }
        val source = upstreamControlSource()
        return submitActionSectionJumpCommandResult(entity, packId, actionId, sectionName, baseline, source)
    }

    private fun observeSyncState(context: GraphContext): ActionSectionJumpSyncState? {
        // No sync state exists without an entity and a non-blank action id.
        val entity = context.animatable.animatable as? Entity ?: return null
        val actionId = stringParameter(context, "actionId", "action_id")
        if (actionId.isBlank()) return null
        val packId = stringParameter(context, "packId", "pack_id").takeIf { it.isNotBlank() }
        return ActionPlaybackControlCenter.observeSectionJumpSyncState(
            owner = entity,
            packId = packId,
            actionId = actionId,
            preferredSource = upstreamControlSource(),
        )
    }

    private fun updateTriggerCycle(
        trigger: Boolean,
        previous: Boolean,
        edge: ActionSectionJumpTriggerEdge,
        syncState: ActionSectionJumpSyncState?,
    ) {
        // An armed cycle that started without a session adopts the first real session id it sees
        // and stamps it into the baseline, so that this first session does not count as a change.
        if (triggerCycleInitialized
            && triggerCycleArmed
            && triggerCycleSessionId == Long.MIN_VALUE
            && syncState != null
            && syncState.sessionId != Long.MIN_VALUE
        ) {
            triggerCycleSessionId = syncState.sessionId
            triggerCycleBaseline = (triggerCycleBaseline ?: syncState).copy(sessionId = syncState.sessionId)
        }
        val sessionChanged = syncState != null
            && triggerCycleSessionId != Long.MIN_VALUE
            && syncState.sessionId != triggerCycleSessionId
        // Within one unchanged cycle, the trigger only re-arms on the opposite swing. For RISING,
        // true→false arms it and a later false→true can fire. Arming never clears here.
        if (triggerCycleInitialized && edge == triggerCycleEdge && !sessionChanged) {
            val shouldArm = when (edge) {
                ActionSectionJumpTriggerEdge.FALLING -> trigger && !previous
                ActionSectionJumpTriggerEdge.RISING -> !trigger && previous
            }
            if (shouldArm) {
                triggerCycleArmed = true
                triggerCycleBaseline = syncState
            }
            return
        }
        // Reached on the first call, after an edge-mode change, or after a session change; all
        // cycle state is rebuilt from the current frame.
        triggerCycleInitialized = true
        triggerCycleEdge = edge
        triggerCycleSessionId = syncState?.sessionId ?: Long.MIN_VALUE
        triggerCycleArmed = when (edge) {
            ActionSectionJumpTriggerEdge.FALLING -> trigger
            // For RISING with trigger=false it arms and waits. With previous=false and
            // trigger=true it arms so that this same rising edge can fire. With trigger held true
            // it stays unarmed until the trigger drops.
            ActionSectionJumpTriggerEdge.RISING -> !trigger || (!previous && trigger)
        }
        triggerCycleBaseline = syncState
    }

    private fun passThrough(): NodeOutput {
        // Without a connected pose input, an empty pose with zero root motion is emitted.
        return getInputOrNull("pose")
            ?: NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
    }

    private fun upstreamControlSource(): Any? {
        // Prefers a control source derived from the pose input's output, then falls back to the
        // node wired directly into the "pose" port.
        return actionPlaybackControlSource(getInputOrNull("pose"))
            ?: graphInstance.directInputSourceNode(id, "pose")
    }

    private fun stringParameter(context: GraphContext, primary: String, alias: String): String {
        // The alias is consulted only when the primary parameter is blank; the result is trimmed
        // either way.
        return getStringParameter(primary, "", context).ifBlank {
            getStringParameter(alias, "", context)
        }.trim()
    }

    companion object {
        val INPUT_PORTS: List<PortDefinition> = listOf(PortDefinition("pose", DataType.POSE, false))
        val OUTPUT_PORTS: List<PortDefinition> = listOf(PortDefinition("pose", DataType.POSE, false))
    }
}
