/*
 * Holds the latest snapshot for each owner entity id in a concurrent map; put replaces any earlier
 * snapshot for that owner, remove drops one and clearAll drops all.
 */
package cn.velvatec.npc.control.combat_spacing

import java.util.concurrent.ConcurrentHashMap

/**
 * Client copy of the spacing the server published, by owner entity id.
 */
object CombatSpacingRemoteState {
    data class Snapshot(
        val targetEntityId: Int,
        val ownerAttackDistance: Double,
        val targetAttackDistance: Double,
        val requiredDistance: Double,
    )

    private val snapshots = ConcurrentHashMap<Int, Snapshot>()

    /**
     * An id never put returns null.
     */
    fun get(ownerEntityId: Int): Snapshot? = snapshots[ownerEntityId]

    fun put(ownerEntityId: Int, snapshot: Snapshot) {
        snapshots[ownerEntityId] = snapshot
    }

    fun remove(ownerEntityId: Int) {
        snapshots.remove(ownerEntityId)
    }

    fun clearAll() {
        snapshots.clear()
    }
}
