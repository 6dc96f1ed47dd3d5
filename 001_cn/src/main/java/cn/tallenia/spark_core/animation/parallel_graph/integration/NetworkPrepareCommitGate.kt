/*
 * Commits a prepare token only if every check passes. The token must not have been consumed
 * before, and its sequence must exceed the last committed one. Its graph, definition, entity and
 * level objects must be the very same references, its graph id must be equal, and a non-null
 * current tick must match its prepared tick. The token is consumed before any check, so a rejected
 * token cannot be retried; only success advances lastCommittedSequence.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import net.minecraft.resources.ResourceLocation

class NetworkPrepareCommitGate {
    private var lastCommittedSequence: Long = 0

    fun accept(
        token: NetworkPrepareLifecycleToken,
        currentGraphIdentity: Any?,
        currentGraphDefinitionIdentity: Any?,
        currentGraphId: ResourceLocation?,
        currentEntityIdentity: Any?,
        currentLevelIdentity: Any?,
        currentGameTick: Long?
    ): Boolean {
        if (!token.consumeOnce()) return false
        if (token.sequence <= lastCommittedSequence) return false
        if (currentGraphIdentity !== token.graphIdentity) return false
        if (currentGraphDefinitionIdentity !== token.graphDefinitionIdentity) return false
        if (currentGraphId != token.graphId) return false
        if (currentEntityIdentity !== token.entityIdentity) return false
        if (currentLevelIdentity !== token.levelIdentity) return false
        val preparedTick = token.preparedGameTick
        if (currentGameTick == null || currentGameTick != preparedTick) return false
        lastCommittedSequence = token.sequence
        return true
    }
}
