package cn.velvatec.action.tag

import cn.velvatec.action.runtime.ActionDispatchOperation
import cn.velvatec.action.runtime.ActionDispatchRequest
import cn.velvatec.action.runtime.PlaybackInstanceId
import cn.velvatec.tag.rule.tagsMatchAny
import cn.velvatec.tag.runtime.GameplayTagRuntimeRegistry
import java.util.Collections
import java.util.WeakHashMap

/**
 * Applies the tag rules of actions: which running actions of an owner block or are cancelled by a
 * new one, whether the owner's tags allow it to start or enter a section, and the tags a running
 * action grants its owner.
 */
object ActionTagRuntime {
    /**
     * Rules are stored already normalized, so evaluate compares normalized rules on both sides.
     */
    private data class Execution(val instanceId: PlaybackInstanceId, val rules: ActionTagRuleAsset)

    /**
     * Per owner, in start order, under weak owner keys.
     */
    private val executions: MutableMap<Any, LinkedHashMap<PlaybackInstanceId, Execution>> =
        Collections.synchronizedMap(WeakHashMap())

    fun evaluate(request: ActionDispatchRequest): ActionTagEvaluation {
        /**
         * A request with no tag rules or no owner is always approved.
         */
        val rules = request.tagRules?.normalized() ?: return ActionTagEvaluation(true, "no_tag_rules")
        val owner = request.owner ?: return ActionTagEvaluation(true, "no_owner")
        val ownerTags = GameplayTagRuntimeRegistry.find(owner)
        /**
         * The requesting playback itself is left out, so a replace or section jump is not judged
         * against itself.
         */
        val running = running(owner).filter { it.instanceId != request.sourcePlaybackInstanceId }
        return when (request.operation) {
            ActionDispatchOperation.ACTION_START, ActionDispatchOperation.ACTION_REPLACE -> {
                val execution = rules.execution
                val activation = execution.activation
                // Empty activation always passes; a non-empty one fails when the owner has no tag
                // container.
                if (!activation.isEmpty() && (ownerTags == null || !activation.matches(ownerTags))) {
                    return ActionTagEvaluation(false, "tag_activation_failed")
                }
                // Any running action whose blocked tags match this action's identity refuses it.
                if (running.any { tagsMatchAny(execution.identityTags, it.rules.execution.blockedExecutionTags) }) {
                    return ActionTagEvaluation(false, "tag_blocked")
                }
                // Running actions this one cancels; their ids come back with the approval.
                val cancelled = running.filter { tagsMatchAny(it.rules.execution.identityTags, execution.cancelledExecutionTags) }
                // A running action that may not be interrupted, and is not open to this action's tags, holds on.
                if (cancelled.any { !it.rules.execution.interruptible && !tagsMatchAny(execution.identityTags, it.rules.execution.interruptibleByTags) }) {
                    return ActionTagEvaluation(false, "tag_not_interruptible")
                }
                ActionTagEvaluation(true, "tag_approved", cancelled.mapTo(linkedSetOf()) { it.instanceId })
            }
            else -> {
                // Section requests check only the target section's condition, with the same empty
                // and no-container rules.
                val condition = rules.section(request.targetSectionName)
                if (!condition.isEmpty() && (ownerTags == null || !condition.matches(ownerTags))) {
                    ActionTagEvaluation(false, "section_tag_condition_failed")
                } else {
                    ActionTagEvaluation(true, "tag_approved")
                }
            }
        }
    }

    /**
     * Records a started action and grants its owner the action's tags while it runs.
     */
    fun begin(owner: Any, instanceId: PlaybackInstanceId, rules: ActionTagRuleAsset) {
        val normalized = rules.normalized()
        // getOrPut and put form one compound step, so the map lock is held across both.
        synchronized(executions) { executions.getOrPut(owner) { linkedMapOf() }[instanceId] = Execution(instanceId, normalized) }
        val container = GameplayTagRuntimeRegistry.container(owner)
        // Each tag is added under this instance's own source, so end removes exactly what it
        // granted.
        normalized.execution.grantedWhileActive.forEach { container.add(it, source(instanceId)) }
    }

    /**
     * Forgets an ended action and takes back the tags it granted.
     */
    fun end(owner: Any, instanceId: PlaybackInstanceId) {
        // The owner's map stays in place even when it becomes empty.
        synchronized(executions) { executions[owner]?.remove(instanceId) }
        GameplayTagRuntimeRegistry.removeSource(owner, source(instanceId))
    }

    private fun running(owner: Any): List<Execution> = synchronized(executions) { executions[owner]?.values?.toList().orEmpty() }

    private fun source(instanceId: PlaybackInstanceId): String = "action:$instanceId"

    internal fun clearForTests() {
        executions.clear()
    }
}
