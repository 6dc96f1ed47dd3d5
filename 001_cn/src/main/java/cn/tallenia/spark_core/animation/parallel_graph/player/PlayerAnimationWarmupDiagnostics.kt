/*
 * Logs clip update and clip evaluate events for players during a startup window, as an opt-in
 * trace read once from a system property. Both recorders go through admit, which counts each call
 * per player id and stops logging once a player passes the limit. Updates and evaluations share
 * one counter. clear drops an entity's count so that its next calls are logged again.
 */
package cn.tallenia.spark_core.animation.parallel_graph.player

import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import org.slf4j.LoggerFactory
import java.util.concurrent.ConcurrentHashMap

/**
 * Logs the first [WARMUP_RECORDS] clip updates and evaluations of each player, to show how a
 * player's animation starts. Turned on with the system property
 * `spark.debug.player_animation_warmup`; [clear] restarts the window for an entity.
 */
object PlayerAnimationWarmupDiagnostics {
    private const val WARMUP_RECORDS = 40
    private val logger = LoggerFactory.getLogger("PlayerAnimationWarmup")
    private val enabled = java.lang.Boolean.getBoolean("spark.debug.player_animation_warmup")
    /**
     * Keyed by entity id. Counts keep growing past the limit, and only clear removes an entry.
     */
    private val recordCounts = ConcurrentHashMap<Int, Int>()

    fun enabled(): Boolean = enabled

    fun recordClipUpdate(
        graphContext: GraphContext?,
        graphId: String,
        nodeId: String,
        animationName: String?,
        physicsTick: Long,
        updateMode: String,
        forceUpdate: Boolean,
        contextWeight: Number,
        nodeWeight: Number,
        animWeight: Number?,
        animState: String,
        animTime: Number?,
        animEndTime: Number?,
        maxLength: Number?,
        deltaTime: Number,
        animationDeltaTime: Number,
        playSpeed: Number?,
        instanceSpeed: Number?,
        controllerSpeed: Number?,
        stateMachinePlayRate: Number?,
        effectiveSpeed: Number?,
        fixedSampleActive: Boolean,
        stateMachineId: String?,
        stateId: String?,
    ) {
        // Every admit call with a player counts toward the window, even past the limit. A disabled
        // trace or a non-player context returns before anything is counted.
        val player = admit(graphContext) ?: return
        logger.info(
            "[PlayerAnimationWarmup] update player={} graph={} node={} anim={} tick={} mode={} force={} weights={}/{}/{} state={} time={}->{}/{} dt={}/{} speed={}/{}/{}/{}/{} fixed={} sm={} state={}",
            player.id, graphId, nodeId, animationName, physicsTick, updateMode, forceUpdate,
            contextWeight, nodeWeight, animWeight, animState, animTime, animEndTime, maxLength,
            deltaTime, animationDeltaTime, playSpeed, instanceSpeed, controllerSpeed, stateMachinePlayRate,
            effectiveSpeed, fixedSampleActive, stateMachineId, stateId,
        )
    }

    fun recordClipEvaluate(
        context: GraphContext?,
        graphId: String,
        nodeId: String,
        animationName: String?,
        state: String,
        time: Number?,
        maxLength: Number?,
        pose: Any?,
        rootMotionDelta: Any?,
        rootBoneName: String?,
        fixedSampleActive: Boolean,
    ) {
        val player = admit(context) ?: return
        // Only whether a pose exists is logged, not the pose itself.
        logger.info(
            "[PlayerAnimationWarmup] evaluate player={} graph={} node={} anim={} state={} time={}/{} pose={} rootDelta={} rootBone={} fixed={}",
            player.id, graphId, nodeId, animationName, state, time, maxLength, pose != null, rootMotionDelta,
            rootBoneName, fixedSampleActive,
        )
    }

    fun clear(entity: Entity) {
        recordCounts.remove(entity.id)
    }

    private fun admit(context: GraphContext?): Player? {
        if (!enabled) return null
        val player = context?.animatable?.animatable as? Player ?: return null
        // merge inserts 1 for a new id and adds 1 otherwise, atomically per key. With a limit of
        // 40, the 40th call logs and the 41st is dropped.
        val count = recordCounts.merge(player.id, 1, Int::plus) ?: 1
        return player.takeIf { count <= WARMUP_RECORDS }
    }
}
