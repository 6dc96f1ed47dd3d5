package cn.tallenia.spark_core.state_machine.graph

import cn.tallenia.spark_core.gas.GameplayTag

/**
 * Runs a state graph: one node is current, and the gameplay tags of the current node are the
 * graph's tags.
 */
class StateGraphController(initialNode: StateGraphNode) {

    /** A state of the graph and the tags it grants while current. */
    data class StateGraphNode(val name: String, val tags: Set<GameplayTag> = emptySet())

    /** The tags the graph holds now. */
    class Tags {
        private val tags = LinkedHashSet<GameplayTag>()

        /**
         * Returns a copy, so callers cannot change the graph's tags.
         */
        fun all(): Set<GameplayTag> = tags.toSet()

        /**
         * Only the controller replaces tags. LinkedHashSet keeps the node's iteration order.
         */
        internal fun replace(with: Set<GameplayTag>) {
            tags.clear()
            tags.addAll(with)
        }
    }

    val tags = Tags()

    var currentNode: StateGraphNode = initialNode
        private set

    /**
     * Tags match the initial node from construction on.
     */
    init {
        tags.replace(initialNode.tags)
    }

    /** Makes [node] current; the tags become the node's. */
    fun transitionTo(node: StateGraphNode) {
        // Transitioning to the current node is allowed and leaves the same tags.
        currentNode = node
        tags.replace(node.tags)
    }
}
