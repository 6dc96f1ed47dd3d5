package cn.velvatec.npc.ai.navigation.core

import net.minecraft.core.BlockPos
import net.minecraft.world.level.Level

/**
 * A path the NPC path service found: the feet positions to walk through, each tagged with the edge
 * that leads into it. It goes stale at [expiresAtTick] (game time of [level]).
 */
class Path(
    val nodes: List<PathNode>,
    val target: BlockPos,
    private val level: Level,
    val expiresAtTick: Long,
) {
    /**
     * Only LEAP needs leave from a skill provider before it is crossed.
     */
    enum class EdgeTag(val requiresSkill: Boolean) {
        WALK(false),
        /** One block up. */
        JUMP(false),
        /** Down to a lower floor. */
        DROP(false),
        /** Over a one-block gap with no floor in reach; needs a traversal skill. */
        LEAP(true),
    }

    data class PathNode(val pos: BlockPos, val edgeTag: EdgeTag)

    /**
     * Stale from the expiry tick itself onward.
     */
    fun isExpired(): Boolean = level.gameTime >= expiresAtTick

    override fun toString(): String = "Path(nodes=${nodes.size}, target=$target)"
}
