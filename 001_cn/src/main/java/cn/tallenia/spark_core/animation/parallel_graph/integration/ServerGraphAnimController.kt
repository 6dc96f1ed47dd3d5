/*
 * Sends networked animation-graph parameters from the server to clients tracking an entity, in two
 * steps: prepare captures an ordered parameter snapshot plus a token naming the graph, its
 * definition, the entity, its level, the game tick and a rising sequence number. Commit checks
 * that token against the current state through a gate, then sends what the tracker selects, or a
 * full set after a full-sync request. Diagnostics count each outcome.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import cn.tallenia.spark_core.animation.anim.AnimController
import cn.tallenia.spark_core.animation.parallel_graph.sync.AnimGraphSyncPayload
import kotlinx.coroutines.CoroutineDispatcher
import net.minecraft.world.entity.Entity
import java.util.concurrent.atomic.AtomicLong

/**
 * 服务端版本的 GraphAnimController。
 *
 * 提供便捷方法手动广播动画状态到客户端。
 */
class ServerGraphAnimController(
    animController: AnimController,
    dispatcher: CoroutineDispatcher? = null,
) : GraphAnimController(animController, isServer = true, dispatcher) {
    private val broadcastTracker = NetworkedGraphBroadcastTracker()
    private val fullSyncRequested = NetworkFullSyncRequestLatch()
    /**
     * Incremented on every prepare, so each token carries a different sequence value.
     */
    private val prepareSequence = AtomicLong()
    private val prepareCommitGate = NetworkPrepareCommitGate()

    fun requestFullSync() {
        fullSyncRequested.request()
    }

    /**
     * 在当前网络边界捕获服务端网络参数快照。
     * 返回 null 表示图尚未初始化或实体不可用。
     */
    internal fun prepareAnimStateBroadcast(): NetworkPrepareTicket? {
        // There is no ticket when there is no graph or the animatable is not an Entity, because
        // the token needs the entity's level and game time.
        val graph = graphInstance ?: return null
        val entity = animatable.animatable as? Entity ?: return null
        return NetworkPrepareTicket(
            graphId = graph.definition.id,
            lifecycle = NetworkPrepareLifecycleToken(
                graphIdentity = graph,
                graphDefinitionIdentity = graph.definition,
                graphId = graph.definition.id,
                entityIdentity = entity,
                levelIdentity = entity.level(),
                preparedGameTick = entity.level().gameTime,
                sequence = prepareSequence.incrementAndGet(),
            ),
            networkedParameters = immutableOrderedNetworkParameters(networkedParameters),
        ).also { AnimationRayQueryBroadcastDiagnostics.recordBroadcastPrepared() }
    }

    /**
     * 丢弃过期的 ticket，选择需要发送的参数增量，
     * 并发送给追踪该实体的客户端。
     */
    internal fun commitAnimStateBroadcast(ticket: NetworkPrepareTicket) {
        val entity = animatable.animatable as? Entity
        val currentGraph = graphInstance
        // The current values are null when the graph or entity is gone. A ticket the gate rejects
        // is only counted and dropped.
        if (!prepareCommitGate.accept(
                token = ticket.lifecycle,
                currentGraphIdentity = currentGraph,
                currentGraphDefinitionIdentity = currentGraph?.definition,
                currentGraphId = currentGraph?.definition?.id,
                currentEntityIdentity = entity,
                currentLevelIdentity = entity?.level(),
                currentGameTick = entity?.level()?.gameTime,
            )
        ) {
            AnimationRayQueryBroadcastDiagnostics.recordBroadcastDiscarded()
            return
        }

        val networkedParams = ticket.networkedParameters
        if (networkedParams.isEmpty()) {
            AnimationRayQueryBroadcastDiagnostics.recordBroadcastEmpty()
            return
        }
        // Consumed only after the gate and empty checks pass, so a full-sync request stays pending
        // across discarded or empty broadcasts.
        val forceFullSync = fullSyncRequested.consume()
        if (forceFullSync) AnimationRayQueryBroadcastDiagnostics.recordBroadcastFullSync()
        val payload = broadcastTracker.select(ticket.graphId, networkedParams, forceFullSync)
        if (payload.isEmpty()) {
            // An empty selection ends the commit without sending.
            AnimationRayQueryBroadcastDiagnostics.recordBroadcastNoDelta()
            return
        }
        AnimGraphSyncPayload.sendToAllTracking(animatable, ticket.graphId, payload)
        AnimationRayQueryBroadcastDiagnostics.recordBroadcastCommitted()
    }

    /**
     * Prepare and commit run back to back in one call, so no ticket outlives the tick.
     */
    override fun onTicked() = broadcastAnimState()

    /**
     * 手动广播当前动画状态到追踪该实体的所有客户端。
     */
    fun broadcastAnimState() {
        prepareAnimStateBroadcast()?.let(::commitAnimStateBroadcast)
    }
}
