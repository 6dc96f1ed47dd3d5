package cn.velvatec.npc.ai.navigation.following

import cn.velvatec.npc.ai.navigation.core.LevelNavWorld
import cn.velvatec.npc.ai.navigation.core.NavAgentProfile
import cn.velvatec.npc.ai.navigation.core.NavFilter
import cn.velvatec.npc.ai.navigation.core.Path
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.Mob

/**
 * Finds where the floor of the path has gone since it was found: the node the mob walks to (a
 * walk edge) has no floor any more. Each gap is told once per path and node.
 */
class GapDetector(private val mob: Mob) {
    data class GapInfo(val pos: BlockPos, val nodeIndex: Int)

    private var lastReported: Pair<Path, Int>? = null

    fun check(path: Path, index: Int): GapInfo? {
        val node = path.nodes.getOrNull(index) ?: return null
        // Only walk nodes are checked. Jump, drop and leap nodes are never reported.
        if (node.edgeTag != Path.EdgeTag.WALK) return null
        val world = LevelNavWorld(mob.level())
        // Uses the humanoid profile and the default filter, not the entity's own. An avoided floor
        // therefore does not count as a gap.
        if (world.canStandAt(node.pos, AGENT, NavFilter.default(AGENT))) return null
        // Compared by identity: a newly found path reports the same node index again.
        if (lastReported?.let { it.first === path && it.second == index } == true) return null
        lastReported = path to index
        return GapInfo(node.pos, index)
    }

    private companion object {
        val AGENT = NavAgentProfile.HUMANOID
    }
}
