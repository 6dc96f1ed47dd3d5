package cn.velvatec.state_tree.runtime

import cn.velvatec.state_tree.event.StateTreeEventAliases
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The keys each player holds now, as "input.key.down.<device>.<key>" names, kept from the input key events the
 * client reports; every press also goes to [StateTreeInputComboRuntime] for combos.
 */
object StateTreeInputRuntime {
    private val held = ConcurrentHashMap<UUID, MutableSet<String>>()

    /** Records a key event "input.key.<phase>.<device>.<key>": press/repeat/down/held hold the key, release frees it. */
    fun record(playerId: UUID, eventName: String, timeMs: Long = System.currentTimeMillis()) {
        val parts = StateTreeEventAliases.canonicalName(eventName).split('.')
        // Names with fewer than five parts, or outside input.key, are ignored.
        if (parts.size < 5 || parts[0] != "input" || parts[1] != "key") return
        // The device and key are rejoined from part 3 onward, so a key name containing dots stays
        // whole.
        val downName = downName(parts.drop(3).joinToString("."))
        val keys = held.computeIfAbsent(playerId) { ConcurrentHashMap.newKeySet() }
        if (parts[2].lowercase() == "release" || parts[2].lowercase() == "up") {
            keys.remove(downName)
        } else {
            // Combos get a press when the key becomes held, or on every explicit "press". Repeat,
            // held or down events for a key already held are not recorded again.
            if (keys.add(downName) || parts[2].lowercase() == "press") {
                StateTreeInputComboRuntime.record(playerId, parts.drop(3).joinToString("."), timeMs)
            }
        }
    }

    /**
     * Expects the full "input.key.down..." name, compared ignoring case.
     */
    fun isActive(playerId: UUID, eventName: String): Boolean =
        held[playerId]?.any { it.equals(eventName, ignoreCase = true) } == true

    fun clear(playerId: UUID) {
        held.remove(playerId)
        StateTreeInputComboRuntime.clear(playerId)
    }

    private fun downName(deviceAndKey: String) = "input.key.down.$deviceAndKey"
}
