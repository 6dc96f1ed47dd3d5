/*
 * Opens a hitbox window in HitboxWindowRuntime that follows a moving point. It sweeps the window
 * from each position to the next on every tick, gathers the entities the runtime accepts, and then
 * completes with the collected targets. activate opens the window and adds the optional loose tag,
 * tick samples and counts down, and onDestroy closes the window and removes the tag. If the
 * position provider returns null in activate or tick, the task is cancelled with reason
 * missing_bone.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.AbilityTargetData
import cn.tallenia.spark_core.gas.GameplayTag
import cn.tallenia.spark_core.gas.HitboxWindowRuntime
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3

internal class BoneHitboxWindowTask(
    spec: AbilitySpec<*>,
    private val windowTag: GameplayTag?,
    private val windowKey: String,
    private val durationTicks: Int,
    private val radius: Double,
    private val halfExtents: Vec3,
    private val livingOnly: Boolean,
    private val includeOwner: Boolean,
    private val maxTargets: Int,
    private val hitOnce: Boolean,
    private val positionProvider: () -> Vec3?,
    onFinished: (AbilityTaskResult) -> Unit,
) : OneShotAbilityTask(spec, onFinished) {
    /**
     * The duration is clamped to at least one tick, so a zero or negative duration still gets one
     * swept tick. With 3, activate samples once and the third tick completes the task.
     */
    private val totalTicks = durationTicks.coerceAtLeast(1)
    private var remaining = totalTicks
    private var previousPosition: Vec3? = null
    /**
     * Keyed by entity id, so a target hit on several ticks appears only once. The linked map keeps
     * first-hit order, while a later hit replaces the stored target.
     */
    private val collectedTargets = linkedMapOf<Int, AbilityTargetData.EntityTarget>()
    /**
     * Payload of the latest sample; it is the base of both the completion payload and a mid-window
     * cancellation payload.
     */
    private var lastPayload: Map<String, Any?> = emptyMap()
    /**
     * Set only after the window is opened and the tag added, so onDestroy undoes nothing when
     * activate cancelled for a missing position.
     */
    private var opened = false
    private var runtimeKey: HitboxWindowRuntime.WindowKey? = null

    override fun activate() {
        val position = positionProvider() ?: run {
            finish(AbilityTaskResult.cancelled("missing_bone"))
            return
        }
        previousPosition = position
        runtimeKey = HitboxWindowRuntime.key(
            owner = spec.asc.owner as? Entity,
            scopeId = abilityScopeId(spec),
            windowId = windowKey,
        )
        HitboxWindowRuntime.open(
            owner = spec.asc.owner as? Entity,
            key = runtimeKey,
            config = HitboxWindowRuntime.WindowConfig(
                hitOnce = hitOnce,
                shape = if (halfExtents.lengthSqr() > 0.0) {
                    halfExtents.scale(2.0)
                } else {
                    Vec3(radius * 2.0, radius * 2.0, radius * 2.0)
                },
                offset = Vec3.ZERO,
                livingOnly = livingOnly,
                includeOwner = includeOwner,
                maxTargets = maxTargets,
            ),
        )
        windowTag?.let { spec.asc.addLooseTag(it) }
        opened = true
        // Samples from the start position to itself, so the first check runs on activation, before
        // any tick.
        sample(position, position)
        if (remaining <= 0) finish(completed())
    }

    override fun tick() {
        if (remaining <= 0) return
        val next = positionProvider() ?: run {
            finish(AbilityTaskResult.cancelled("missing_bone", lastPayload))
            return
        }
        // Falls back to the current position, giving a zero-length sweep, when no previous
        // position is stored.
        val previous = previousPosition ?: next
        sample(previous, next)
        // Sampling comes before the decrement, so remaining_ticks in the payload is the count
        // before this tick is used up.
        previousPosition = next
        remaining -= 1
        if (remaining <= 0) finish(completed())
    }

    override fun onDestroy(ownerFinished: Boolean) {
        if (!opened) return
        HitboxWindowRuntime.close(runtimeKey)
        windowTag?.let { spec.asc.removeLooseTag(it) }
        opened = false
    }

    private fun sample(previous: Vec3, next: Vec3) {
        val sample = HitboxWindowRuntime.sample(spec.asc.owner as? Entity, runtimeKey, previous, next)
        sample?.acceptedTargets?.forEach { target ->
            collectedTargets[target.entityId] = target
        }
        // The runtime payload replaces the previous one rather than merging with it. Map addition
        // lets remaining_ticks override a same-named runtime key, and a null sample leaves only
        // remaining_ticks.
        lastPayload = (sample?.payload ?: emptyMap()) + mapOf(
            "remaining_ticks" to remaining,
        )
    }

    private fun completed(): AbilityTaskResult {
        // target_data and entity_ids are added last, so they replace same-named keys from the
        // sample payload. Both lists follow the first-hit order of collectedTargets.
        return AbilityTaskResult.completed(
            payload = lastPayload + mapOf(
                "target_data" to AbilityTargetData.EntityList(collectedTargets.values.toList()),
                "entity_ids" to collectedTargets.keys.toList(),
            ),
        )
    }
}
