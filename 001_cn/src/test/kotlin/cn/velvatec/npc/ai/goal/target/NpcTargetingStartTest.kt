package cn.velvatec.npc.ai.goal.target

import cn.velvatec.npc.ai.faction.core.NpcFactionService
import cn.velvatec.npc.ai.faction.data.NpcFactionRelation
import cn.velvatec.npc.ai.rotation.runtime.NpcRotationApi
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import java.nio.file.Path
import net.minecraft.core.BlockPos
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.block.Blocks
import net.neoforged.api.distmarker.Dist
import net.neoforged.fml.loading.ModLoader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class NpcTargetingStartTest {
    /**
     * With the mods loaded and registered by the host's loader: an NPC spawned through the spawn
     * service, of a faction hostile to another NPC's faction, sees that NPC 4 blocks away, builds up
     * its search score, takes it as its target and turns its head to it; it drops the target once
     * the other is out of reach.
     */
    @Test
    fun `a spawned NPC finds a hostile NPC, turns to it and lets it go out of reach`(@TempDir dir: Path) {
        // Registers the mods before any NPC is spawned; without this, create returns null.
        ModLoader.start(Dist.DEDICATED_SERVER)
        val level = MinecraftServer(dir).overworld()
        // A stone floor from x=-30 to 30 gives both NPCs ground to stand on.
        for (x in -30..30) for (z in -3..3) level.setBlockAndUpdate(BlockPos(x, 0, z), Blocks.STONE.defaultBlockState())
        val other = BlankNpcSpawnService.create(level) ?: error("the entity registry installed no spawner")
        other.moveTo(0.5, 1.0, 0.5)
        level.addFreshEntity(other)
        NpcFactionService.createFaction("guards", "Guards")
        NpcFactionService.setNpcFaction(other, "guards")

        val npc = BlankNpcSpawnService.create(level)!!
        // East of the other, turned 30 degrees away from it (it lies at yaw 90): within the field of view.
        npc.moveTo(4.5, 1.0, 0.5, 60f, 0f)
        level.addFreshEntity(npc)
        // As the creator wand does on spawning.
        NpcRotationApi.setImmediateYaw(npc, 60f)
        NpcFactionService.createFaction("bandits", "Bandits")
        NpcFactionService.setNpcFaction(npc, "bandits")
        // Set only once both factions exist.
        NpcFactionService.setRelation("bandits", "guards", NpcFactionRelation.HOSTILE)

        var ticks = 0
        // Finding the target takes several ticks while the search score builds up. 200 is only an
        // upper bound, and the failure message reports how many ticks ran.
        while (npc.target == null && ticks < 200) {
            level.tick()
            ticks++
        }
        assertSame(other, npc.target, "no target after $ticks ticks")
        repeat(10) { level.tick() }
        // Yaw 90 faces -x, straight at the other NPC from x=4.5.
        assertEquals(90f, npc.yHeadRot, 1.0f)

        // x=-40 is past the floor's west end and 44.5 blocks from the NPC.
        other.teleportTo(-40.0, 1.0, 0.5)
        repeat(5) { level.tick() }
        assertNull(npc.target)
    }
}
