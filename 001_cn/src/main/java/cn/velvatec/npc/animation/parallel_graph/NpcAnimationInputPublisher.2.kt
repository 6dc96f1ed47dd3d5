package cn.velvatec.npc.animation.parallel_graph

/**
 * Graph parameters are published only on the logical server side; the client never publishes them.
 */
internal fun shouldPublishNpcGraphParameters(isClientSide: Boolean): Boolean {
    return !isClientSide
}
