package cn.tallenia.spark_core.animation.parallel_graph.debug.server

/**
 * Debug Server 配置
 */
data class DebugServerConfig(
    val port: Int = 9090,
    val wsPort: Int? = null,
    val maxConnections: Int = 5,
    val accessToken: String? = null,
    val corsOrigins: List<String> = listOf("*"),
    val streamSamplingRate: Int = 1
)
