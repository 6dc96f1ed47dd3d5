/*
 * Holds an animation graph's action slot groups and looks groups up by group id or slot id, with
 * the first match in list order winning. withStandaloneSlots adds one-slot groups for slots that
 * no group holds, while validate only reports problems and changes nothing. The codecs carry the
 * groups as a bare list, and a group's slots default to empty when absent.
 */
package cn.velvatec.action.asset

import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder

/**
 * The action slot groups of an animation graph.
 */
data class ActionSlotConfiguration(
    val groups: List<ActionSlotGroupDefinition> = emptyList(),
) {
    fun group(groupId: String): ActionSlotGroupDefinition? = groups.firstOrNull { it.id == groupId }

    /**
     * A slot listed in two groups resolves to the earlier group.
     */
    fun groupForSlot(slotId: String): ActionSlotGroupDefinition? =
        groups.firstOrNull { group -> group.slots.any { it.id == slotId } }

    fun runtimeGroupForSlot(slotId: String): ActionSlotGroupDefinition? = groupForSlot(slotId)

    /**
     * Adds a group of its own (named after the slot) for each slot that no group holds yet.
     */
    fun withStandaloneSlots(slotIds: List<String>): ActionSlotConfiguration {
        // Skips blank ids, slots that some group already holds, and ids already used as a group
        // id; distinct means ["a","a"] adds a single group "a" with slot "a".
        val missing = slotIds.filter { it.isNotBlank() && groupForSlot(it) == null && group(it) == null }.distinct()
        // Returns this same instance, not a copy, when nothing is missing.
        if (missing.isEmpty()) return this
        return copy(groups = groups + missing.map { ActionSlotGroupDefinition(it, listOf(ActionSlotDefinition(it))) })
    }

    fun validate(): ActionValidationResult {
        val errors = mutableListOf<String>()
        val groupIds = mutableSetOf<String>()
        val slotIds = mutableSetOf<String>()
        groups.forEach { group ->
            if (group.id.isBlank()) errors += "插槽组 ID 不能为空。"
            if (!groupIds.add(group.id)) errors += "插槽组 ID 重复：${group.id}"
            if (group.slots.isEmpty()) errors += "插槽组没有插槽：${group.id}"
            group.slots.forEach { slot ->
                if (slot.id.isBlank()) errors += "插槽 ID 不能为空。"
                // Slot ids must be unique across all groups, not just within one group.
                if (!slotIds.add(slot.id)) errors += "插槽 ID 重复：${slot.id}"
            }
        }
        // Repeated messages collapse, so three groups with id "x" report the duplicate once.
        return ActionValidationResult(errors.distinct())
    }

    companion object {
        private val SLOT_CODEC: Codec<ActionSlotDefinition> = RecordCodecBuilder.create { instance ->
            instance.group(Codec.STRING.fieldOf("id").forGetter { it.id }).apply(instance, ::ActionSlotDefinition)
        }

        private val GROUP_CODEC: Codec<ActionSlotGroupDefinition> = RecordCodecBuilder.create { instance ->
            instance.group(
                Codec.STRING.fieldOf("id").forGetter { it.id },
                SLOT_CODEC.listOf().optionalFieldOf("slots", emptyList()).forGetter { it.slots },
            ).apply(instance, ::ActionSlotGroupDefinition)
        }

        /** A graph's "action_slot_groups": the list of groups, each {"id", "slots": [{"id"}]}. */
        val CODEC: Codec<ActionSlotConfiguration> = GROUP_CODEC.listOf().xmap(::ActionSlotConfiguration) { it.groups }
    }
}
