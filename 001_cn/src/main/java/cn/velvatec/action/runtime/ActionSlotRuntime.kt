/*
 * Sends slot actions to per-group runtimes and keeps an index from instance to group in step with
 * them. Construction builds a slot-to-group map and one group runtime per configured group, then
 * validates the configuration. replace records each accepted incoming instance. replace, evaluate
 * and complete all drop from the index whatever instances their group reports as retired, so the
 * index sheds ids as the groups let them go.
 */
package cn.velvatec.action.runtime

import cn.velvatec.action.asset.ActionSlotConfiguration

class ActionSlotRuntime(
    configuration: ActionSlotConfiguration,
) {
    /**
     * If a slot id appeared in more than one group, toMap would keep the last group's id.
     */
    private val groupBySlotId: Map<String, String> = configuration.groups
        .flatMap { group -> group.slots.map { slot -> slot.id to group.id } }
        .toMap()
    private val groups: Map<String, ActionSlotGroupRuntime> = configuration.groups
        .associate { group -> group.id to ActionSlotGroupRuntime(group) }
    /**
     * Insertion-ordered index from each accepted instance to its group id, so complete can find
     * the group without a slot id.
     */
    private val groupIdByInstanceId = linkedMapOf<PlaybackInstanceId, String>()

    init {
        val validation = configuration.validate()
        // This runs after the maps above are built, since initializers execute in order. Invalid
        // configurations throw IllegalArgumentException with all errors joined.
        require(validation.valid) { validation.errors.joinToString("；") }
    }

    fun replace(
        slotId: String,
        instanceId: PlaybackInstanceId,
    ): ActionSlotReplacement {
        val groupId = requireNotNull(groupBySlotId[slotId]) { "Action 指向了不存在的插槽。" }
        // An instance that is already tracked cannot be submitted again.
        if (instanceId in groupIdByInstanceId) {
            return ActionSlotReplacement(
                accepted = false,
                groupId = groupId,
                slotId = slotId,
                incomingInstanceId = instanceId,
                outgoingInstanceIds = emptySet(),
            )
        }

        val replacement = requireNotNull(groups[groupId]).replace(slotId, instanceId)
        if (replacement.accepted) {
            groupIdByInstanceId[instanceId] = groupId
            replacement.retiredInstanceIds.forEach(groupIdByInstanceId::remove)
        }
        return replacement
    }

    fun evaluate(
        groupId: String,
        incomingWeight: Double,
        incomingBoneWeights: Map<String, Double> = emptyMap(),
    ): ActionSlotGroupEvaluation {
        val group = requireNotNull(groups[groupId]) { "插槽组不存在。" }
        return group.evaluate(incomingWeight, incomingBoneWeights).also { evaluation ->
            evaluation.retiredInstanceIds.forEach(groupIdByInstanceId::remove)
        }
    }

    fun complete(instanceId: PlaybackInstanceId): ActionSlotCompletion? {
        // The id is removed before the group is asked, so a second complete for the same instance
        // returns null.
        val groupId = groupIdByInstanceId.remove(instanceId) ?: return null
        return requireNotNull(groups[groupId]).complete(instanceId)?.also { completion ->
            completion.retiredOutgoingInstanceIds.forEach(groupIdByInstanceId::remove)
        }
    }

    fun groupInstanceIds(groupId: String): Set<PlaybackInstanceId> {
        val group = requireNotNull(groups[groupId]) { "插槽组不存在。" }
        return group.instanceIds()
    }
}
