package cn.tallenia.spark_core.animation.parallel_graph.player

import net.minecraft.world.entity.Entity

/**
 * Head warmup diagnostics keep no state of their own; clearing an entity is a no-op, like the
 * recorders in [PlayerInputWarmupDiagnostics].
 */
object PlayerHeadWarmupDiagnostics {
    /**
     * Does nothing, so it is safe to call for any entity at any time.
     */
    fun clear(entity: Entity) = Unit
}
