package cn.tallenia.spark_core.gas

/**
 * A dot-separated tag path such as "state.combat.attacking".
 */
data class GameplayTag(val path: String) {
    /** True when this tag is [other] or one of its children ("a.b.c" matches "a.b", not "a.bc"). */
    fun matches(other: GameplayTag): Boolean =
        path == other.path || (other.path.isNotEmpty() && path.startsWith(other.path + "."))

    override fun toString(): String = path
}

/** Tags held with a count, so a tag added by two sources stays until both remove it. */
class GameplayTagContainer {
    /**
     * A linked map, so tags() lists tags in first-added order.
     */
    private val counts = LinkedHashMap<GameplayTag, Int>()

    @Synchronized
    fun add(tag: GameplayTag) {
        // A tag added twice and removed once is still held.
        counts[tag] = (counts[tag] ?: 0) + 1
    }

    @Synchronized
    fun remove(tag: GameplayTag) {
        // Removing a tag that was never added is ignored.
        val count = counts[tag] ?: return
        if (count <= 1) counts.remove(tag) else counts[tag] = count - 1
    }

    /** True when a held tag is [tag] or a child of it. */
    @Synchronized
    fun has(tag: GameplayTag): Boolean = counts.keys.any { it.matches(tag) }

    @Synchronized
    fun tags(): Set<GameplayTag> = counts.keys.toSet()

    /**
     * Drops every count at once, whatever the number of sources.
     */
    @Synchronized
    fun clear() = counts.clear()
}
