/*
 * Scores an NPC's possible targets by passing the cached visible ray count, a distance correction,
 * the raw distance and the world tick into NpcSearchScore.update, together with the per-target
 * state from NpcSearchScoreCache. Each evaluation is recorded in NpcSearchDebug. getScore and
 * setScore read and overwrite the cached score directly. updateTargetScore and getSearchTarget run
 * a full scoring step at the level's current game time.
 */
package cn.velvatec.npc.ai.searching.core

import cn.velvatec.npc.ai.searching.debug.NpcSearchDebug
import cn.velvatec.npc.ai.searching.score.NpcSearchScore
import cn.velvatec.npc.ai.searching.score.NpcSearchScoreCache
import cn.velvatec.npc.ai.searching.vision.NpcSearchVision
import cn.velvatec.npc.ai.searching.vision.NpcSearchVisionCache
import cn.velvatec.npc.entity.BlankNpcEntity
import net.minecraft.world.entity.LivingEntity

object NpcSearchCore {
    fun getScore(npc: BlankNpcEntity, target: LivingEntity): Double = NpcSearchScoreCache.score(npc, target.uuid)

    fun isTargetScoreAllowed(npc: BlankNpcEntity, target: LivingEntity): Boolean {
        // Uses the cached score and the default config's threshold; no update is run.
        return getScore(npc, target) >= NpcSearchScore.defaultConfig().threshold
    }

    fun setScore(npc: BlankNpcEntity, target: LivingEntity, score: Double) {
        // NaN and infinite scores are dropped. If the cache returns no state, nothing is written.
        if (!score.isFinite()) return
        NpcSearchScoreCache.state(npc, target.uuid)?.score = score
    }

    fun updateTargetScore(npc: BlankNpcEntity, target: LivingEntity): NpcSearchScore.Result {
        return scoreTarget(npc, target, npc.level().gameTime).result
    }

    /**
     * Returns the first candidate, in list order, whose result is allowed. It returns null for an
     * empty list or when none is allowed. All candidates share one worldTick.
     */
    fun getSearchTarget(npc: BlankNpcEntity, candidates: List<LivingEntity>): LivingEntity? {
        if (candidates.isEmpty()) return null
        val worldTick = npc.level().gameTime
        var selected: LivingEntity? = null
        // Every candidate is scored so its state advances; the first allowed one is chosen.
        for (candidate in candidates) {
            val evaluation = scoreTarget(npc, candidate, worldTick)
            if (selected == null && evaluation.result.allowed) {
                selected = candidate
            }
        }
        return selected
    }

    private data class SearchEvaluation(
        val result: NpcSearchScore.Result,
        val visibleRayCount: Int
    )

    /**
     * No caller here passes a config, so the default config is always used.
     */
    private fun scoreTarget(
        npc: BlankNpcEntity,
        target: LivingEntity,
        worldTick: Long,
        config: NpcSearchScore.Config = NpcSearchScore.defaultConfig()
    ): SearchEvaluation {
        val state = NpcSearchScoreCache.state(npc, target.uuid)
        val visibleRayCount = NpcSearchVisionCache.visibleRayCount(npc, target, worldTick)
        val result = NpcSearchScore.update(
            state,
            config,
            NpcSearchScore.Input(
                visibleRayCount,
                NpcSearchVision.distanceCorrection(npc, target),
                npc.distanceTo(target).toDouble(),
                worldTick
            )
        )
        /**
         * Every evaluation is recorded, including those for candidates that are not selected.
         */
        NpcSearchDebug.record(npc, NpcSearchDebug.Sample(target.uuid, visibleRayCount, result.score, result.allowed, worldTick))
        return SearchEvaluation(result, visibleRayCount)
    }
}
