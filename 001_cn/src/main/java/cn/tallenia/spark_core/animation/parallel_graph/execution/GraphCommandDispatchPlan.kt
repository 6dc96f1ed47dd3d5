/*
 * Reduces a batch of graph commands to a canonical dispatch list. Commands that write an exclusive
 * channel compete for one slot per scope and channel. The winner is picked by priority, then
 * source, then position, and a matching clear command discards whatever had won before it. All
 * other commands, including the clears themselves, pass through unchanged. The survivors are then
 * sorted by a fixed rank per type, a textual scope key and finally input position, so output order
 * depends on command type rather than on arrival order.
 */
package cn.tallenia.spark_core.animation.parallel_graph.execution

import kotlin.collections.ArrayList
import kotlin.collections.LinkedHashMap

object GraphCommandDispatchPlan {
    /**
     * Pairs a command with its position in the input list. The index breaks ties between exclusive
     * writers and is the last sort key; because indices are unique, the sorted result is fully
     * determined.
     */
    internal data class IndexedCommand(
        val index: Int,
        val command: GraphCommand,
    )

    /**
     * Identity of an exclusive channel. As a data class it compares by value, so two commands with
     * equal scope and channel strings share one map slot.
     */
    private data class ExclusiveKey(
        val scope: String,
        val channel: String,
    )

    /**
     * Makes one in-order pass, so a clear only affects writers seen before it, then sorts once.
     * Example: SetPlayRate with a blank scope at 0, ClearPlayRate with scope "default" at 1, and
     * SetPlayRate with scope "default" at 2 all map to ("play_rate", "default"). The clear evicts
     * entry 0, entry 2 then takes the slot, and the result is the clear (rank 10) followed by
     * entry 2 (rank 90).
     */
    fun canonicalize(commands: List<GraphCommand>): List<GraphCommand> {
        if (commands.isEmpty()) return emptyList()
        /**
         * Receives every command without an exclusive key, including each clear command, so a
         * clear is still dispatched after evicting a winner.
         */
        val passthrough = ArrayList<IndexedCommand>()
        // One winning writer per exclusive channel; a clear command drops the earlier winner.
        val exclusiveWinners = LinkedHashMap<ExclusiveKey, IndexedCommand>()
        commands.forEachIndexed { index, command ->
            val clearKey = exclusiveClearKey(command)
            // A clear only empties the slot's current winner. It does not block a later set on the
            // same channel, which can then claim the emptied slot.
            if (clearKey != null) {
                val current = exclusiveWinners[clearKey]
                if (current != null && current.index < index) {
                    exclusiveWinners.remove(clearKey)
                }
            }
            val key = exclusiveKey(command)
            if (key == null) {
                passthrough += IndexedCommand(index = index, command = command)
                return@forEachIndexed
            }
            // A newcomer replaces the holder only if it compares strictly greater; an empty slot
            // is taken outright.
            val current = exclusiveWinners[key]
            if (
                current == null ||
                compareExclusiveWriters(
                    IndexedCommand(index = index, command = command),
                    current,
                ) > 0
            ) {
                exclusiveWinners[key] = IndexedCommand(index = index, command = command)
            }
        }
        /**
         * Exclusive winners and pass-through commands are merged and fully re-sorted, so the map's
         * insertion order has no effect on the result.
         */
        return (passthrough + exclusiveWinners.values)
            .sortedWith(
                compareBy<IndexedCommand>({ commandOrder(it.command) })
                    .thenBy { commandScopeKey(it.command) }
                    .thenBy { it.index },
            )
            .map { it.command }
    }

    /**
     * Orders two writers for the same channel: the higher priority wins, then the
     * lexicographically greater source string, then the later input index. With priority 5 at
     * index 0 and priority 3 at index 2, index 0 keeps the slot. With equal priorities and sources
     * "a" and "b", "b" wins regardless of order.
     */
    private fun compareExclusiveWriters(
        left: IndexedCommand,
        right: IndexedCommand,
    ): Int {
        val priorityCompare = commandPriority(left.command).compareTo(commandPriority(right.command))
        if (priorityCompare != 0) return priorityCompare
        val sourceCompare = commandSource(left.command).compareTo(commandSource(right.command))
        if (sourceCompare != 0) return sourceCompare
        // Reached only when priority and source are equal. The newcomer always has the larger
        // index here, so the result is positive and the later command wins.
        return left.index.compareTo(right.index)
    }

    /**
     * Blank sides and scopes fold into "default", so a blank value and a literal "default" compete
     * for the same slot. The keys must match those from exclusiveClearKey so that a clear builds
     * the same key as its set.
     */
    private fun exclusiveKey(command: GraphCommand): ExclusiveKey? {
        return when (command) {
            is GraphCommand.SetRootMotionOverride -> ExclusiveKey("root_motion", "root")
            is GraphCommand.SetMovementConstraint -> ExclusiveKey("movement_constraint", "entity")
            is GraphCommand.SetFootLock -> ExclusiveKey("foot_lock", command.payload.side.ifBlank { "default" })
            is GraphCommand.SetIkTarget -> ExclusiveKey("ik_target", command.payload.side.ifBlank { "default" })
            is GraphCommand.SetEntityHeightOverride -> ExclusiveKey("entity_height", "entity")
            is GraphCommand.SetPlayRate -> ExclusiveKey("play_rate", command.payload.scope.ifBlank { "default" })
            is GraphCommand.SetStrideScale -> ExclusiveKey("stride_scale", command.payload.scope.ifBlank { "default" })
            is GraphCommand.SetSampleTime -> ExclusiveKey("sample_time", command.payload.scope.ifBlank { "default" })
            is GraphCommand.SetLocomotionState -> ExclusiveKey("locomotion_state", "entity")
            else -> null
        }
    }

    /**
     * Mirrors exclusiveKey for clear commands. Each channel here must equal its set counterpart
     * exactly, or the clear never evicts anything.
     */
    private fun exclusiveClearKey(command: GraphCommand): ExclusiveKey? {
        return when (command) {
            is GraphCommand.ClearRootMotionOverride -> ExclusiveKey("root_motion", "root")
            is GraphCommand.ClearMovementConstraint -> ExclusiveKey("movement_constraint", "entity")
            is GraphCommand.ClearFootLock -> ExclusiveKey("foot_lock", command.side.ifBlank { "default" })
            is GraphCommand.ClearIkTarget -> ExclusiveKey("ik_target", command.side.ifBlank { "default" })
            is GraphCommand.ClearEntityHeightOverride -> ExclusiveKey("entity_height", "entity")
            is GraphCommand.ClearPlayRate -> ExclusiveKey("play_rate", command.scope.ifBlank { "default" })
            is GraphCommand.ClearStrideScale -> ExclusiveKey("stride_scale", command.scope.ifBlank { "default" })
            is GraphCommand.ClearSampleTime -> ExclusiveKey("sample_time", command.scope.ifBlank { "default" })
            is GraphCommand.ClearLocomotionState -> ExclusiveKey("locomotion_state", "entity")
            else -> null
        }
    }

    /**
     * SetLocomotionState has an exclusive key but no case here. All its writers therefore get
     * priority 0 and are decided by source and then by index.
     */
    private fun commandPriority(command: GraphCommand): Int = when (command) {
        is GraphCommand.SetRootMotionOverride -> command.payload.priority
        is GraphCommand.SetMovementConstraint -> command.payload.priority
        is GraphCommand.SetFootLock -> command.payload.priority
        is GraphCommand.SetIkTarget -> command.payload.priority
        is GraphCommand.SetEntityHeightOverride -> command.payload.priority
        is GraphCommand.SetPlayRate -> command.payload.priority
        is GraphCommand.SetStrideScale -> command.payload.priority
        is GraphCommand.SetSampleTime -> command.payload.priority
        else -> 0
    }

    /**
     * Returns an empty string for commands outside the exclusive channels; those commands never
     * reach compareExclusiveWriters.
     */
    private fun commandSource(command: GraphCommand): String = when (command) {
        is GraphCommand.SetRootMotionOverride -> command.payload.source
        is GraphCommand.SetMovementConstraint -> command.payload.source
        is GraphCommand.SetFootLock -> command.payload.source
        is GraphCommand.SetIkTarget -> command.payload.source
        is GraphCommand.SetEntityHeightOverride -> command.payload.source
        is GraphCommand.SetPlayRate -> command.payload.source
        is GraphCommand.SetStrideScale -> command.payload.source
        is GraphCommand.SetSampleTime -> command.payload.source
        is GraphCommand.ClearRootMotionOverride -> command.source
        is GraphCommand.ClearMovementConstraint -> command.source
        is GraphCommand.ClearFootLock -> command.source
        is GraphCommand.ClearIkTarget -> command.source
        is GraphCommand.ClearEntityHeightOverride -> command.source
        is GraphCommand.ClearPlayRate -> command.source
        is GraphCommand.ClearStrideScale -> command.source
        is GraphCommand.ClearSampleTime -> command.source
        is GraphCommand.SetLocomotionState -> command.payload.source
        is GraphCommand.ClearLocomotionState -> command.source
        else -> ""
    }

    /**
     * Second sort key, compared as plain strings. Among commands of equal rank, order follows the
     * source, side or scope text, so telemetry from source "a" sorts before source "b". Unlike the
     * exclusive key, sides and scopes are used raw here, not folded into "default". Other types
     * fall back to their simple class name, or an empty string for a class without one.
     */
    private fun commandScopeKey(command: GraphCommand): String = when (command) {
        is GraphCommand.SetRootMotionOverride -> "root_motion"
        is GraphCommand.ClearRootMotionOverride -> "root_motion.${command.source}"
        is GraphCommand.SetMovementConstraint -> "movement_constraint"
        is GraphCommand.ClearMovementConstraint -> "movement_constraint.${command.source}"
        is GraphCommand.SetFootLock -> "foot_lock.${command.payload.side}.${command.payload.source}"
        is GraphCommand.ClearFootLock -> "foot_lock.${command.side}.${command.source}"
        is GraphCommand.SetIkTarget -> "ik_target.${command.payload.side}.${command.payload.source}"
        is GraphCommand.ClearIkTarget -> "ik_target.${command.side}.${command.source}"
        is GraphCommand.SetEntityHeightOverride -> "entity_height.${command.payload.source}"
        is GraphCommand.ClearEntityHeightOverride -> "entity_height.${command.source}"
        is GraphCommand.SetPlayRate -> "play_rate.${command.payload.scope}.${command.payload.source}"
        is GraphCommand.ClearPlayRate -> "play_rate.${command.scope}.${command.source}"
        is GraphCommand.SetStrideScale -> "stride_scale.${command.payload.scope}.${command.payload.source}"
        is GraphCommand.ClearStrideScale -> "stride_scale.${command.scope}.${command.source}"
        is GraphCommand.SetSampleTime -> "sample_time.${command.payload.scope}.${command.payload.source}"
        is GraphCommand.ClearSampleTime -> "sample_time.${command.scope}.${command.source}"
        is GraphCommand.EmitTelemetry -> "telemetry.${command.payload.source}.${command.payload.stage}"
        is GraphCommand.EmitDebugDraw -> "debug.${command.payload.source}"
        is GraphCommand.EmitGameplayEvent -> "gameplay.${command.payload.source}"
        is GraphCommand.SetPredictionChannel -> "prediction.${command.payload.source}"
        is GraphCommand.SetLocomotionState -> "locomotion.${command.payload.source}"
        is GraphCommand.ClearLocomotionState -> "locomotion.${command.source}"
        is GraphCommand.WriteParameter -> "parameter.${command.name}"
        else -> command::class.simpleName.orEmpty()
    }

    /**
     * Primary sort rank: parameter writes come first, then all clears, sync resets, mesh commands,
     * each set type in turn, and emitted events last. Because clears rank below every set, a set
     * that survived a clear is dispatched after it. This when is an expression with no else, so it
     * must cover every GraphCommand subtype, and a new subtype needs a rank here.
     */
    private fun commandOrder(command: GraphCommand): Int = when (command) {
        is GraphCommand.WriteParameter -> 0
        is GraphCommand.ClearRootMotionOverride,
        is GraphCommand.ClearMovementConstraint,
        is GraphCommand.ClearFootLock,
        is GraphCommand.ClearIkTarget,
        is GraphCommand.ClearEntityHeightOverride,
        is GraphCommand.ClearPlayRate,
        is GraphCommand.ClearStrideScale,
        is GraphCommand.ClearSampleTime,
        is GraphCommand.ClearLocomotionState,
            -> 10
            is GraphCommand.ResetSyncGroupPhase -> 20
        is GraphCommand.SetMeshCompensation,
        GraphCommand.ClearMeshCompensation,
        is GraphCommand.SetMeshRecovery,
            -> 30
        is GraphCommand.SetRootMotionOverride -> 40
        is GraphCommand.SetMovementConstraint -> 50
        is GraphCommand.SetFootLock -> 60
        is GraphCommand.SetIkTarget -> 70
        is GraphCommand.SetEntityHeightOverride -> 80
        is GraphCommand.SetPlayRate -> 90
        is GraphCommand.SetStrideScale -> 100
        is GraphCommand.SetSampleTime -> 110
        is GraphCommand.SetPredictionChannel -> 120
        is GraphCommand.SetLocomotionState -> 130
        is GraphCommand.EmitGameplayEvent -> 140
        is GraphCommand.EmitDebugDraw -> 150
        is GraphCommand.EmitTelemetry -> 160
    }
}
