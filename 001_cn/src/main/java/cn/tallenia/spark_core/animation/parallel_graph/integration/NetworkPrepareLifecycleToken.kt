/*
 * Records the graph, entity, level, tick and sequence that a prepare step ran against; the atomic
 * flag lets consumeOnce succeed for exactly one caller across threads.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import net.minecraft.resources.ResourceLocation
import java.util.concurrent.atomic.AtomicBoolean

class NetworkPrepareLifecycleToken(
    val graphIdentity: Any,
    val graphDefinitionIdentity: Any,
    val graphId: ResourceLocation,
    val entityIdentity: Any,
    val levelIdentity: Any,
    val preparedGameTick: Long,
    val sequence: Long
) {
    private val consumed = AtomicBoolean(false)

    /**
     * 首次调用返回 true，后续全部返回 false。
     */
    fun consumeOnce(): Boolean {
        return consumed.compareAndSet(false, true)
    }
}
