package cn.velvatec.input.runtime

import cn.velvatec.input.asset.InputMappingAsset
import cn.velvatec.input.asset.InputTagCombinationRule
import cn.velvatec.tag.registry.GameplayTagRegistry

/**
 * Watches the mapped input tags as they fire and reports when the latest input completes an enabled
 * combination rule: the rule's tags in the last inputs (in order unless the rule is unordered), each
 * within the rule's interval of the one before, with no cancel tag between them and, when the rule
 * asks, the earlier tags still held.
 */
class InputTagCombinationEngine(
    private val assetProvider: () -> InputMappingAsset,
) {
    private data class Recorded(val tag: String, val timeNanos: Long)

    /**
     * Resolved tags, newest last, at most MAX_HISTORY.
     */
    private val history = ArrayDeque<Recorded>()
    /**
     * Tag -> bindings holding it. A tag is held while any of its bindings is.
     */
    private val held = linkedMapOf<String, MutableSet<String>>()

    @Synchronized
    fun record(tag: String, timeNanos: Long): InputTagCombinationMatch? {
        /**
         * Resolved so that history, held and the rules compare the same form of a tag.
         */
        val resolved = GameplayTagRegistry.resolve(tag)
        history.addLast(Recorded(resolved, timeNanos))
        while (history.size > MAX_HISTORY) history.removeFirst()
        /**
         * Among the completed rules the highest priority wins; on a tie the earlier rule is kept.
         */
        val rule = assetProvider().combinations
            .asSequence()
            .filter { it.enabled }
            .map(InputTagCombinationRule::normalized)
            .filter(::completes)
            .maxByOrNull { it.priority }
            ?: return null
        // A completed combination starts over, so its inputs cannot complete it a second time.
        history.clear()
        return InputTagCombinationMatch(
            ruleId = rule.id,
            outputTag = GameplayTagRegistry.resolve(rule.outputTag),
            consumeFinalInput = rule.consumeFinalInput,
            priority = rule.priority,
        )
    }

    @Synchronized
    fun activate(tag: String, bindingId: String) {
        held.getOrPut(GameplayTagRegistry.resolve(tag)) { linkedSetOf() } += bindingId
    }

    @Synchronized
    fun deactivate(tag: String, bindingId: String) {
        val resolved = GameplayTagRegistry.resolve(tag)
        val bindings = held[resolved] ?: return
        bindings -= bindingId
        if (bindings.isEmpty()) held.remove(resolved)
    }

    @Synchronized
    fun clear() {
        history.clear()
        held.clear()
    }

    /**
     * Forgets inputs too old to start any rule; returns how many were dropped.
     */
    @Synchronized
    fun tick(timeNanos: Long): Int {
        val longest = assetProvider().combinations
            .filter { it.enabled }
            .maxOfOrNull { rule -> rule.maxIntervalSeconds * (rule.inputTags.size - 1).coerceAtLeast(1) }
            ?: 0.0
        val cutoff = timeNanos - (longest * NANOS_PER_SECOND).toLong()
        var expired = 0
        // An input exactly at the cutoff is kept.
        while (history.isNotEmpty() && history.first().timeNanos < cutoff) {
            history.removeFirst()
            expired++
        }
        return expired
    }

    private fun completes(rule: InputTagCombinationRule): Boolean {
        val slots = rule.inputTags.map { GameplayTagRegistry.resolve(it) }
        // Rules with fewer than two tags, an empty tag or no output never complete.
        if (slots.size < 2 || slots.any(String::isEmpty) || rule.outputTag.isEmpty()) return false
        val cancelTags = rule.cancelTags.mapTo(hashSetOf()) { GameplayTagRegistry.resolve(it) }
        // The window runs back from the latest input, skipping inputs that belong to no slot.
        val window = ArrayList<Recorded>()
        for (entry in history.reversed()) {
            // A cancel tag newer than the oldest input the window needs rejects the rule; an older
            // one is not reached.
            if (entry.tag in cancelTags) return false
            if (entry.tag !in slots) continue
            window.add(0, entry)
            if (window.size == slots.size) break
        }
        if (window.size < slots.size) return false
        val tags = window.map { it.tag }
        // Unordered rules compare sorted lists, so a repeated tag must occur as often as in the
        // rule: [A, A, B] needs two A.
        val matchesSlots = if (rule.ordered) tags == slots else tags.sorted() == slots.sorted()
        if (!matchesSlots) return false
        val maxIntervalNanos = (rule.maxIntervalSeconds * NANOS_PER_SECOND).toLong()
        // Intervals are measured between kept inputs, so skipped inputs do not shorten them.
        if (window.zipWithNext().any { (previous, next) -> next.timeNanos - previous.timeNanos > maxIntervalNanos }) return false
        // The final input need not be held.
        return !rule.requirePreviousHeld || tags.dropLast(1).all { held[it]?.isNotEmpty() == true }
    }

    private companion object {
        const val MAX_HISTORY = 32
        const val NANOS_PER_SECOND = 1_000_000_000.0
    }
}
