/*
 * Tracks the last graph id, a copy of the last parameters and the number of updates since the last
 * full sync, so select can send only the changed entries.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import net.minecraft.resources.ResourceLocation

/**
 * 参数广播裁剪状态。
 *
 * [select] 平时只发送相对上次改变的参数；切换 Graph、首次发送、强制同步或达到间隔时发送完整参数。
 */
class NetworkedGraphBroadcastTracker(
    private val fullSyncIntervalUpdates: Int = 20
) {
    private var lastGraphId: ResourceLocation? = null
    private var lastParameters: Map<String, Any> = emptyMap()
    private var updatesSinceFullSync: Int = 0

    init {
        require(fullSyncIntervalUpdates > 0)
    }

    fun select(
        graphId: ResourceLocation,
        currentParameters: Map<String, Any>,
        forceFullSync: Boolean = false
    ): Map<String, Any> {
        val nextUpdatesSinceFullSync = updatesSinceFullSync + 1
        // The first call always sends everything because the last id starts null; with the default
        // interval 20, after a full sync calls 1–19 send only changes and call 20 sends all.
        val shouldFullSync = forceFullSync ||
            lastGraphId != graphId ||
            nextUpdatesSinceFullSync >= fullSyncIntervalUpdates

        val outgoing = if (shouldFullSync) {
            currentParameters
        } else {
            // Keys removed since the last call are not included in a delta.
            currentParameters.filter { (name, value) -> lastParameters[name] != value }
        }

        lastGraphId = graphId
        lastParameters = currentParameters.toMap()
        updatesSinceFullSync = if (shouldFullSync) 0 else nextUpdatesSinceFullSync

        return outgoing
    }
}
