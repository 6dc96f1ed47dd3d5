package cn.tallenia.spark_core.animation.parallel_graph.execution

/**
 * Node memory is staged per frame by write and made visible by commitFrame.
 */
interface GraphNodeMemoryStore {
    /** Start a frame with current physics tick and update mode. */
    fun beginFrame(physicsTick: Long, updateMode: GraphUpdateMode)

    /** Read the value for [nodeId]/[key]. */
    fun <T> read(nodeId: String, key: String): T?

    /** Stage a value for [nodeId]/[key] in the *current* frame. */
    fun <T> write(nodeId: String, key: String, value: T?)

    /** Commit the current frame. */
    fun commitFrame()

    /** Clear all values for [nodeId]. */
    fun clearNode(nodeId: String)

    /** Reset all state. */
    fun reset()

    /** Current physics tick being staged for this frame. */
    val currentPhysicsTick: Long

    /** Current update mode for this frame. */
    val currentUpdateMode: GraphUpdateMode

    /**
     * Reads [key] from the global memory bucket.
     */
    fun <T> read(key: String): T? = read(GLOBAL_MEMORY_BUCKET, key)

    /**
     * Stages [value] for [key] in the global memory bucket.
     */
    fun <T> stage(key: String, value: T?) {
        // Global values share the store with node values under a reserved node id.
        write(GLOBAL_MEMORY_BUCKET, key, value)
    }

    /**
     * Same as [commitFrame].
     */
    fun commit() {
        commitFrame()
    }
}
