/*
 * Stores gameplay effects for each owner: attractions and alignments keyed by action window, and
 * combat spacing snapshots keyed by runtime id. Every public method is @Synchronized on this
 * object. Setters create an owner's entry on demand. Removers and clearRuntime delete entries and
 * drop an owner once nothing is left for it, so lookups return null for idle owners. Readers pick
 * one winner per owner: for attractions, the greatest activation distance; for alignments and
 * spacing, the last entry in insertion order.
 */
package cn.velvatec.npc.control.action

import java.util.UUID

object ActionWindowGameplayEffectState {
    private data class OwnerEffects(
        val attractions: LinkedHashMap<ActionWindowEffectKey, ActionWindowAttraction> = linkedMapOf(),
        val alignments: LinkedHashMap<ActionWindowEffectKey, ActionWindowAlignment> = linkedMapOf()
    )

    private val effectsByOwner = linkedMapOf<UUID, OwnerEffects>()
    private val combatSpacingByOwner = linkedMapOf<UUID, LinkedHashMap<UUID, ActionCombatSpacingSnapshot>>()

    @Synchronized
    fun setAttraction(ownerId: UUID, key: ActionWindowEffectKey, activationDistance: Double, remainingSeconds: Double, actionName: String = "") {
        /**
         * Reusing a key replaces the value but keeps the key's original position in the
         * LinkedHashMap.
         */
        effectsByOwner.getOrPut(ownerId) { OwnerEffects() }.attractions[key] = ActionWindowAttraction(
            key = key,
            actionName = actionName,
            activationDistance = activationDistance,
            remainingSeconds = remainingSeconds
        )
    }

    @Synchronized
    fun setCombatSpacing(ownerId: UUID, runtimeId: UUID, snapshot: ActionCombatSpacingSnapshot) {
        combatSpacingByOwner.getOrPut(ownerId) { linkedMapOf() }[runtimeId] = snapshot
    }

    @Synchronized
    fun runtimeCombatSpacing(ownerId: UUID, runtimeId: UUID): ActionCombatSpacingSnapshot? {
        return combatSpacingByOwner[ownerId]?.get(runtimeId)
    }

    @Synchronized
    fun currentCombatSpacing(ownerId: UUID): ActionCombatSpacingSnapshot? {
        // Insertion order decides, so a runtime that is re-set keeps its earlier slot and does not
        // become the latest.
        return combatSpacingByOwner[ownerId]?.values?.lastOrNull()
    }

    @Synchronized
    fun removeAttraction(ownerId: UUID, key: ActionWindowEffectKey) {
        effectsByOwner[ownerId]?.attractions?.remove(key)
        removeEmpty(ownerId)
    }

    @Synchronized
    fun currentAttraction(ownerId: UUID): ActionWindowAttraction? {
        // Example: attractions at 4.0 with 2s and 4.0 with 5s pick the second; one at 6.0 would
        // beat both whatever its time.
        return effectsByOwner[ownerId]
            ?.attractions
            ?.values
            ?.maxWithOrNull(
                compareBy<ActionWindowAttraction> { it.activationDistance }
                    .thenBy { it.remainingSeconds }
            )
    }

    @Synchronized
    fun setAlignment(ownerId: UUID, key: ActionWindowEffectKey, yaw: Float, actionName: String = "") {
        // A reused key keeps its old position, so updating yaw does not make this alignment the
        // current one.
        effectsByOwner.getOrPut(ownerId) { OwnerEffects() }.alignments[key] = ActionWindowAlignment(
            key = key,
            actionName = actionName,
            yaw = yaw
        )
    }

    @Synchronized
    fun removeAlignment(ownerId: UUID, key: ActionWindowEffectKey) {
        effectsByOwner[ownerId]?.alignments?.remove(key)
        removeEmpty(ownerId)
    }

    @Synchronized
    fun currentAlignment(ownerId: UUID): ActionWindowAlignment? {
        return effectsByOwner[ownerId]?.alignments?.values?.lastOrNull()
    }

    @Synchronized
    fun alignmentSnapshot(ownerId: UUID): List<ActionWindowAlignment> {
        return effectsByOwner[ownerId]?.alignments?.values?.toList().orEmpty()
    }

    @Synchronized
    fun clearRuntime(ownerId: UUID, runtimeId: UUID) {
        effectsByOwner[ownerId]?.let { effects ->
            effects.attractions.keys.removeIf { it.runtimeId == runtimeId }
            effects.alignments.keys.removeIf { it.runtimeId == runtimeId }
        }
        combatSpacingByOwner[ownerId]?.remove(runtimeId)
        // removeEmpty only checks effectsByOwner, so the spacing map drops its own empty owner
        // here.
        if (combatSpacingByOwner[ownerId]?.isEmpty() == true) {
            combatSpacingByOwner.remove(ownerId)
        }
        removeEmpty(ownerId)
    }

    /**
     * Unsynchronized, but only called from synchronized methods, which already hold the lock.
     */
    private fun removeEmpty(ownerId: UUID) {
        val effects = effectsByOwner[ownerId] ?: return
        if (effects.attractions.isEmpty() && effects.alignments.isEmpty()) {
            effectsByOwner.remove(ownerId)
        }
    }
}
