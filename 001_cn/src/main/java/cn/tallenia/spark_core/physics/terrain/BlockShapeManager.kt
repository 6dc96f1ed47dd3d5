/*
 * Converts block states into lists of collision boxes and caches the result per state in a
 * concurrent map that all callers share.
 */
package cn.tallenia.spark_core.physics.terrain

import cn.tallenia.spark_core.physics.level.PhysicsLevel
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.AABB

/**
 * The collision boxes of block states, in block-local coordinates (0..1), cached per state.
 */
class BlockShapeManager(private val level: PhysicsLevel) {
    @Suppress("PropertyName")
    val SHAPE_CACHE: ConcurrentHashMap<BlockState, List<AABB>> = ConcurrentHashMap()

    fun boxesOf(state: BlockState, pos: BlockPos): List<AABB> {
        if (state.isAir) return emptyList()
        // States with a dynamic shape can differ by position, so they are computed on every call
        // and never cached.
        if (state.hasDynamicShape()) return state.getCollisionShape(level.mcLevel, pos).toAabbs()
        // The position matters only on the first call for a state; later calls reuse that result
        // at any position.
        return SHAPE_CACHE.getOrPut(state) {
            state.getCollisionShape(level.mcLevel, pos).toAabbs()
        }
    }
}
