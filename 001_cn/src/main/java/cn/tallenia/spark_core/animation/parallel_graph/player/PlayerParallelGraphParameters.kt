package cn.tallenia.spark_core.animation.parallel_graph.player

/**
 * Servers always publish; on a client only the local player publishes its own parameters.
 */
fun shouldPublishPlayerGraphParameters(isClientSide: Boolean, isLocalPlayer: Boolean): Boolean {
    return !isClientSide || isLocalPlayer
}
