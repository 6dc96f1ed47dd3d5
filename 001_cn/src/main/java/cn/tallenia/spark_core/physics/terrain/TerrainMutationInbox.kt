package cn.tallenia.spark_core.physics.terrain

internal class TerrainMutationInbox(
    private val maxPendingSections: Int
) {
    private val lock = Any()
    /**
     * Insertion order is kept so snapshot returns the oldest pending sections first.
     */
    private val pending = LinkedHashMap<TerrainMutationKey, PendingTerrainMutation>()
    private var received = 0L
    private var merged = 0L
    private var dropped = 0L

    // Merges into an already pending entry for the same key; new keys are dropped once the inbox is full.
    fun enqueue(mutation: TerrainMutation): Boolean = synchronized(lock) {
        received++
        val incoming = PendingTerrainMutation.from(mutation)
        val current = pending[incoming.key]
        if (current != null) {
            pending[incoming.key] = current.merge(mutation)
            merged++
            true
        } else if (pending.size >= maxPendingSections) {
            dropped++
            false
        } else {
            pending[incoming.key] = incoming
            true
        }
    }

    /**
     * Returns a copy without removing anything; callers must acknowledge each entry once it has
     * been applied.
     */
    fun snapshot(maxSections: Int): List<PendingTerrainMutation> = synchronized(lock) {
        if (maxSections <= 0) {
            emptyList()
        } else {
            pending.values.take(maxSections)
        }
    }

    // Removes the entry only if it has not been replaced by a newer merge since the snapshot.
    fun acknowledge(expected: PendingTerrainMutation): Boolean = synchronized(lock) {
        // Compared by equality, so a merge after the snapshot makes this fail and the newer entry
        // stays queued.
        if (pending[expected.key] != expected) {
            false
        } else {
            pending.remove(expected.key)
            true
        }
    }

    fun stats(): TerrainMutationInboxStats = synchronized(lock) {
        TerrainMutationInboxStats(
            received = received,
            merged = merged,
            dropped = dropped,
            pendingSections = pending.size
        )
    }

    /**
     * Counters are not reset, so stats keep totals across clears.
     */
    fun clear() {
        synchronized(lock) {
            pending.clear()
        }
    }
}
