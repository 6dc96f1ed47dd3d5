/*
 * Keeps per-node key-value memory in two layers: writes go to a staged map during a frame and
 * merge into the committed map on commitFrame. beginFrame discards staged writes, so it starts
 * each frame; reads prefer staged values over committed ones.
 */
package cn.tallenia.spark_core.animation.parallel_graph.execution

class InMemoryGraphNodeMemoryStore : GraphNodeMemoryStore {
    private val committed = linkedMapOf<String, MutableMap<String, Any?>>()
    private val staged = linkedMapOf<String, MutableMap<String, Any?>>()

    /**
     * MIN_VALUE marks that no frame has begun yet; reset restores it.
     */
    override var currentPhysicsTick: Long = Long.MIN_VALUE
        private set

    override var currentUpdateMode: GraphUpdateMode = GraphUpdateMode.ADVANCE
        private set

    override fun beginFrame(physicsTick: Long, updateMode: GraphUpdateMode) {
        currentPhysicsTick = physicsTick
        currentUpdateMode = updateMode
        staged.clear()
        // In REUSE mode staged starts as a copy of committed, so reads match the last commit and,
        // since commitFrame returns early, writes never reach committed.
        if (updateMode == GraphUpdateMode.REUSE) {
            committed.forEach { (nodeId, values) ->
                staged[nodeId] = values.toMutableMap()
            }
        }
    }

    override fun commitFrame() {
        if (currentUpdateMode == GraphUpdateMode.REUSE) {
            return
        }
        staged.forEach { (nodeId, values) ->
            committed.getOrPut(nodeId) { linkedMapOf() }.putAll(values)
        }
    }

    override fun reset() {
        currentPhysicsTick = Long.MIN_VALUE
        currentUpdateMode = GraphUpdateMode.ADVANCE
        committed.clear()
        staged.clear()
    }

    override fun <T> read(nodeId: String, key: String): T? {
        val stagedValue = staged[nodeId]?.get(key)
        // The containsKey check lets a staged null hide a committed value, e.g. write(n, k, null)
        // followed by read(n, k) returns null rather than the committed value.
        if (stagedValue != null || staged[nodeId]?.containsKey(key) == true) {
            @Suppress("UNCHECKED_CAST")
            return stagedValue as T?
        }
        @Suppress("UNCHECKED_CAST")
        return committed[nodeId]?.get(key) as T?
    }

    override fun <T> write(nodeId: String, key: String, value: T?) {
        staged.getOrPut(nodeId) { linkedMapOf() }[key] = value
    }

    override fun clearNode(nodeId: String) {
        staged.remove(nodeId)
        committed.remove(nodeId)
    }
}
