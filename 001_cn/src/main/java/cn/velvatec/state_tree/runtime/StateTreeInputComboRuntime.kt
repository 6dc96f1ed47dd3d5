/*
 * Keeps each player's press list in a concurrent map, keyed by UUID, and locks that list while it
 * is appended, pruned or matched. record prunes against the time it is given, while match prunes
 * against the wall clock before searching. clear drops both the presses and the player's cache
 * setting.
 */
package cn.velvatec.state_tree.runtime

import net.minecraft.world.entity.Entity
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Recent key presses of each player ("<device>.<key>", kept for the cache time, 0.30 s unless set) and combo
 * matching over them: "ordered" needs the inputs pressed in that order, any other mode all of them in any order.
 * An input names a press by its full "<device>.<key>" or by the key alone, ignoring case.
 */
object StateTreeInputComboRuntime {
    private const val DEFAULT_CACHE_SECONDS = 0.30

    /**
     * matchedCount counts the inputs found even on a partial match, and latestInput is the newest
     * press left after pruning, or "" when none is left.
     */
    data class MatchResult(val matched: Boolean, val matchedCount: Int, val latestInput: String)

    private data class Press(val input: String, val timeMs: Long)

    private val presses = ConcurrentHashMap<UUID, MutableList<Press>>()
    private val cacheSeconds = ConcurrentHashMap<UUID, Double>()

    fun record(playerId: UUID, input: String, timeMs: Long) {
        val list = presses.computeIfAbsent(playerId) { mutableListOf() }
        synchronized(list) {
            list += Press(input, timeMs)
            prune(playerId, list, timeMs)
        }
    }

    @JvmStatic
    fun setCacheSeconds(entity: Entity?, seconds: Double): Boolean {
        // Zero is accepted, which keeps only the presses stamped at the exact pruning time.
        if (entity == null || seconds.isNaN() || seconds < 0.0) return false
        cacheSeconds[entity.uuid] = seconds
        return true
    }

    @JvmStatic
    fun match(entity: Entity?, inputs: List<String>, mode: String?, consume: Boolean): MatchResult {
        // An entity with no recorded presses gets an unmatched result with an empty latest input.
        val list = entity?.let { presses[it.uuid] } ?: return MatchResult(false, 0, "")
        synchronized(list) {
            prune(entity.uuid, list, System.currentTimeMillis())
            val latest = list.lastOrNull()?.input.orEmpty()
            if (inputs.isEmpty()) return MatchResult(false, 0, latest)
            val used = mutableListOf<Int>()
            // Each input is searched only after the previous hit, and the first miss stops the
            // search; presses [a, b, a] match inputs [a, a] at indices 0 and 2.
            if (mode.orEmpty().trim().equals("ordered", ignoreCase = true)) {
                var from = 0
                for (input in inputs) {
                    val index = (from until list.size).firstOrNull { names(list[it].input, input) } ?: break
                    used += index
                    from = index + 1
                }
            } else {
                // Each input takes the earliest unused press it names, and a miss does not stop
                // later inputs, so [a, a] against a single press of a counts 1 of 2.
                for (input in inputs) {
                    list.indices.firstOrNull { it !in used && names(list[it].input, input) }?.let(used::add)
                }
            }
            val matched = used.size == inputs.size
            // Presses are consumed only on a full match, and removing from the highest index down
            // keeps the lower indices valid.
            if (matched && consume) used.sortedDescending().forEach { list.removeAt(it) }
            return MatchResult(matched, used.size, latest)
        }
    }

    fun clear(playerId: UUID) {
        presses.remove(playerId)
        cacheSeconds.remove(playerId)
    }

    private fun names(pressed: String, input: String): Boolean {
        val wanted = input.trim()
        // With no dot, substringAfter returns the whole name, and only the text before the first
        // dot is treated as the device.
        return pressed.equals(wanted, ignoreCase = true) || pressed.substringAfter('.').equals(wanted, ignoreCase = true)
    }

    private fun prune(playerId: UUID, list: MutableList<Press>, nowMs: Long) {
        // The default 0.30 s gives 300 ms, so a press exactly 300 ms old is kept and anything
        // older is removed.
        val windowMs = ((cacheSeconds[playerId] ?: DEFAULT_CACHE_SECONDS) * 1000.0).toLong()
        list.removeIf { nowMs - it.timeMs > windowMs }
    }
}
