package cn.tallenia.spark_core.animation.parallel_graph.binding

import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext

// Fallback accessor that ignores the context and yields no value
internal object ParseInputBindingAccessor : (GraphContext) -> Nothing? {
    /**
     * The Nothing? return type means this can only ever return null.
     */
    override fun invoke(context: GraphContext): Nothing? = null
}
