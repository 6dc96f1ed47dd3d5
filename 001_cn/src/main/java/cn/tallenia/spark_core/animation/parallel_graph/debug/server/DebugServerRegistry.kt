/*
 * Holds at most one debug server adapter for the process. register throws IllegalStateException
 * while one is held. unregister stops a running adapter and clears the slot so a new one can be
 * registered. The query methods return false or null when the slot is empty.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import org.slf4j.LoggerFactory

object DebugServerRegistry {

    private val logger = LoggerFactory.getLogger(DebugServerRegistry::class.java)

    /**
     * Volatile so that reads on other threads see the latest assignment.
     */
    @Volatile
    private var adapter: DebugServerAdapter? = null

    fun getAdapter(): DebugServerAdapter? = adapter

    fun register(adapter: DebugServerAdapter) {
        check(this.adapter == null) { "DebugServerAdapter already registered" }
        this.adapter = adapter
        logger.info("DebugServerAdapter registered: {}", adapter::class.qualifiedName)
    }

    /** 停止正在运行的服务器并移除引用。 */
    fun unregister() {
        adapter?.let { if (it.isRunning) it.stop() }
        adapter = null
        logger.info("DebugServerAdapter unregistered")
    }

    fun isServerAvailable(): Boolean = adapter != null

    fun isServerRunning(): Boolean = adapter?.isRunning ?: false

    fun getServerInfo(): DebugServerAdapter.ServerInfo? = adapter?.getServerInfo()
}
