/*
 * Tests PathService.findPath on a small stone floor in a fresh ServerLevel. It covers a detour
 * around a wall, then step-up, drop and leap edges, and shows that a filter without leaps cannot
 * cross a gap. A path is a list of nodes whose edgeTag says how each node was reached. Positions
 * are feet positions, one block above the floor.
 */
package cn.velvatec.npc.ai.navigation

import cn.velvatec.npc.ai.navigation.core.NavAgentProfile
import cn.velvatec.npc.ai.navigation.core.NavFilter
import cn.velvatec.npc.ai.navigation.core.Path
import java.nio.file.Path as FilePath
import net.minecraft.core.BlockPos
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PathServiceTest {
    /**
     * The HUMANOID profile and its default filter are shared by both tests; the last check
     * switches leaps off on a copy of the filter.
     */
    private val agent = NavAgentProfile.HUMANOID
    private val filter = NavFilter.default(agent)

    private fun level(dir: FilePath): ServerLevel {
        val level = ServerLevel(MinecraftServer(dir), Level.OVERWORLD)
        // A stone floor at y=0 from x=0..9, z=0..4; feet stand at y=1.
        for (x in 0..9) for (z in 0..4) level.setBlockAndUpdate(BlockPos(x, 0, z), Blocks.STONE.defaultBlockState())
        return level
    }

    @Test
    fun aPathGoesAroundAWallAndEndsAtTheGoal(@TempDir dir: FilePath) {
        val level = level(dir)
        // A two-high wall across x=5 except at z=4.
        for (z in 0..3) for (y in 1..2) level.setBlockAndUpdate(BlockPos(5, y, z), Blocks.STONE.defaultBlockState())
        val path = PathService.findPath(level, BlockPos(1, 1, 0), BlockPos(8, 1, 0), agent, filter)!!
        assertEquals(BlockPos(8, 1, 0), path.nodes.last().pos)
        assertTrue(path.nodes.any { it.pos == BlockPos(5, 1, 4) })
        assertTrue(path.nodes.all { it.edgeTag == Path.EdgeTag.WALK })
        // Consecutive nodes are one block apart.
        path.nodes.zipWithNext().forEach { (a, b) -> assertEquals(1, a.pos.distManhattan(b.pos)) }
    }

    @Test
    fun stepsUpOneBlockDropsDownAndLeapsAOneBlockGap(@TempDir dir: FilePath) {
        val level = level(dir)
        level.setBlockAndUpdate(BlockPos(3, 1, 0), Blocks.STONE.defaultBlockState())
        // The block at (3, 1, 0) is a one-block step; standing on it puts the feet at y 2, reached
        // by a JUMP edge.
        val up = PathService.findPath(level, BlockPos(1, 1, 0), BlockPos(3, 2, 0), agent, filter)!!
        assertEquals(Path.EdgeTag.JUMP, up.nodes.last().edgeTag)
        // Going from the step down to y 1, the first node is tagged DROP.
        val down = PathService.findPath(level, BlockPos(3, 2, 0), BlockPos(5, 1, 0), agent, filter)!!
        assertEquals(Path.EdgeTag.DROP, down.nodes.first().edgeTag)
        // A gap through the whole width at x=7: the far side is reached by a leap, or not at all without leaps.
        for (z in 0..4) level.removeBlock(BlockPos(7, 0, z), false)
        // The step at (3, 1, 0) is still there, but a start at x 5 only crosses the gap. With the
        // floor at x 7 removed, landing at x 8 is a LEAP.
        val across = PathService.findPath(level, BlockPos(5, 1, 0), BlockPos(9, 1, 0), agent, filter)!!
        assertTrue(across.nodes.any { it.edgeTag == Path.EdgeTag.LEAP && it.pos == BlockPos(8, 1, 0) })
        // With allowLeaps false there is no route, because the gap spans every z, and findPath
        // returns null.
        assertNull(PathService.findPath(level, BlockPos(5, 1, 0), BlockPos(9, 1, 0), agent, filter.copy(allowLeaps = false)))
    }
}
