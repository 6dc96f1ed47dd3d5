/*
 * Turns a node's configured sync settings into an effective binding and applies it to an animation
 * instance, keeping the controller's external sync-group registry in step.
 * resolveEffectiveSyncGroupBinding decides whether a binding exists.
 * refreshEffectiveSyncGroupBinding then writes it onto the AnimInstance and registers the
 * instance, or clears the instance and unregisters it.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.AnimInstance.SyncMethod
import cn.tallenia.spark_core.animation.anim.AnimInstance.SyncRole
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

internal fun resolveEffectiveSyncGroupBinding(
    configuredGroupName: String?,
    configuredMethod: SyncMethod,
    configuredRole: SyncRole,
    configuredOverridePositionAsLeader: Boolean,
    context: GraphContext,
): EffectiveSyncGroupBinding? {
    // SYNC_GROUP and GRAPH both yield a binding only when the trimmed group name is non-empty, so
    // "  loco " binds to "loco" and "   " gives null, the same as DO_NOT_SYNC.
    return when (configuredMethod) {
        SyncMethod.SYNC_GROUP,
        SyncMethod.GRAPH,
        -> configuredGroupName?.trim()?.takeIf { it.isNotEmpty() }?.let {
            EffectiveSyncGroupBinding(
                groupName = it,
                role = configuredRole,
                overridePositionWhenJoiningAsLeader = configuredOverridePositionAsLeader,
            )
        }
        SyncMethod.DO_NOT_SYNC -> null
    }
}

/**
 * A null binding resets the instance to unsynced defaults. A non-null binding always stores the
 * method as SYNC_GROUP, even when GRAPH was configured.
 */
internal fun refreshEffectiveSyncGroupBinding(
    context: GraphContext,
    instance: AnimInstance,
    binding: EffectiveSyncGroupBinding?,
) {
    // Only a SYNC_GROUP method with a non-blank group counts as registered, so only that state is
    // unregistered on clear.
    val wasRegistered = instance.syncMethod == SyncMethod.SYNC_GROUP && !instance.syncGroupName.isNullOrBlank()
    val previousGroup = instance.syncGroupName
    val previousMethod = instance.syncMethod
    if (binding == null) {
        // A clear is traced only when the instance had some sync state, so clearing an
        // already-unsynced instance stays silent.
        if (wasRegistered || previousMethod != SyncMethod.DO_NOT_SYNC || !previousGroup.isNullOrBlank()) {
            context.animController.traceExternalSyncGroupBindingChange(
                instance = instance,
                action = "clear",
                fromGroupName = previousGroup,
                toGroupName = null,
                fromMethod = previousMethod,
                toMethod = SyncMethod.DO_NOT_SYNC,
            )
        }
        instance.syncGroupName = null
        instance.syncMethod = SyncMethod.DO_NOT_SYNC
        instance.syncRole = SyncRole.CAN_BE_LEADER
        instance.overridePositionWhenJoiningSyncGroupAsLeader = false
        if (wasRegistered) {
            context.animController.unregisterExternalSyncGroupInstance(instance)
        }
        return
    }

    // The trace records the previous values, so it must run before the fields are overwritten.
    context.animController.traceExternalSyncGroupBindingChange(
        instance = instance,
        action = if (wasRegistered) "update" else "bind",
        fromGroupName = previousGroup,
        toGroupName = binding.groupName,
        fromMethod = previousMethod,
        toMethod = SyncMethod.SYNC_GROUP,
    )
    instance.syncGroupName = binding.groupName
    instance.syncMethod = SyncMethod.SYNC_GROUP
    instance.syncRole = binding.role
    instance.overridePositionWhenJoiningSyncGroupAsLeader = binding.overridePositionWhenJoiningAsLeader
    // Registration runs on every refresh with a binding, including when nothing changed.
    context.animController.registerExternalSyncGroupInstance(instance)
}
