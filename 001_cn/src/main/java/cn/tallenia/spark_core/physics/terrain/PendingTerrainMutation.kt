/*
 * Folds the terrain changes that land in one section during one game tick into a single record.
 * `from` seeds it with one change's section key, sequence and block position. `merge` then widens
 * the block bounds and raises the count for each further change. `wakeBox` turns the bounds into a
 * world-space box grown by a radius. Each step returns a new copy, so callers must keep the
 * returned value.
 */
package cn.tallenia.spark_core.physics.terrain

import net.minecraft.core.SectionPos
import net.minecraft.world.phys.AABB
import kotlin.math.max
import kotlin.math.min

/**
 * 同一更新批次中针对单个地形段的归并结果。
 */
internal data class PendingTerrainMutation(
    val key: TerrainMutationKey,
    val firstSequence: Long,
    val lastSequence: Long,
    val minX: Int,
    val minY: Int,
    val minZ: Int,
    val maxX: Int,
    val maxY: Int,
    val maxZ: Int,
    val mutationCount: Int
) {

    /**
     * 合并段内的下一处变化，扩展边界并累加变化次数。
     */
    fun merge(mutation: TerrainMutation): PendingTerrainMutation {
        // Key and firstSequence stay as created, and lastSequence takes the larger value, so a
        // change arriving out of order never lowers it.
        return copy(
            lastSequence = maxOf(lastSequence, mutation.sequence),
            minX = min(minX, mutation.pos.x),
            minY = min(minY, mutation.pos.y),
            minZ = min(minZ, mutation.pos.z),
            maxX = max(maxX, mutation.pos.x),
            maxY = max(maxY, mutation.pos.y),
            maxZ = max(maxZ, mutation.pos.z),
            mutationCount = mutationCount + 1
        )
    }

    /**
     * 计算段内变化体素边界加唤醒半径后的局部 AABB。
     */
    fun wakeBox(radius: Double): AABB {
        // Max sides add 1.0 because each block spans one unit, so one block at (3,5,7) with radius
        // 2 gives (1,3,5) to (6,8,10).
        return AABB(
            minX - radius,
            minY - radius,
            minZ - radius,
            maxX + 1.0 + radius,
            maxY + 1.0 + radius,
            maxZ + 1.0 + radius
        )
    }

    companion object {
        /**
         * 从一条地形变化开始创建待处理段。
         */
        fun from(mutation: TerrainMutation): PendingTerrainMutation {
            val pos = mutation.pos
            // Section coordinates floor-divide by 16, so block x -1 maps to section -1 and block x
            // 17 to section 1.
            return PendingTerrainMutation(
                key = TerrainMutationKey(
                    SectionPos.blockToSectionCoord(pos.x),
                    SectionPos.blockToSectionCoord(pos.y),
                    SectionPos.blockToSectionCoord(pos.z),
                    mutation.gameTick
                ),
                firstSequence = mutation.sequence,
                lastSequence = mutation.sequence,
                minX = pos.x,
                minY = pos.y,
                minZ = pos.z,
                maxX = pos.x,
                maxY = pos.y,
                maxZ = pos.z,
                mutationCount = 1
            )
        }
    }
}
