/*
 * Types commands on the host's console and checks their result codes and their effect on the
 * world. The class uses one instance, so the host and output buffer are plain fields and the setup
 * and teardown need not be static. The @TempDir parameter supplies the game directory property,
 * which is cleared after the host stops. One test saves a looked-at NPC with a changed animation
 * graph and attributes to a template, loads it back and compares values; the other checks the
 * state tree editor command's console reply.
 */
package cn.velvatec.npc.command

import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.data.getNpcModelConfig
import cn.velvatec.npc.entity.spawn.BlankNpcSpawnService
import cn.velvatec.npc.server.preset.NpcLocalFileService
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.ai.attributes.Attributes
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

/** The commands NpcCommandRegister adds, typed on the stand-in host's console. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class NpcCommandsTest {
    /**
     * This buffer captures console output for the second test to search.
     */
    private val output = ByteArrayOutputStream()
    /**
     * Autoflush is on, so printed text reaches the buffer without an explicit flush.
     */
    private val host = StandInServer(false, PrintStream(output, true))

    @BeforeAll
    fun start(@TempDir gameDir: Path) {
        System.setProperty("dbe.gameDir", gameDir.toString())
        host.start()
    }

    @AfterAll
    fun stop() {
        host.stop()
        System.clearProperty("dbe.gameDir")
    }

    /**
     * Lists every BlankNpcEntity within 64 blocks of the player's bounding box; the NPC count and
     * the loaded NPC are read from this list.
     */
    private fun npcs() =
        host.player.serverLevel().getEntitiesOfClass(BlankNpcEntity::class.java, host.player.boundingBox.inflate(64.0))

    private fun npcCount() = npcs().size

    @Test
    fun `save writes the looked-at npc to a template and load spawns it again`() {
        val player = host.player
        val npc = BlankNpcSpawnService.create(player.serverLevel())!!
        // The player looks along +z, so the NPC two blocks ahead is the one under the crosshair.
        npc.moveTo(player.x, player.y, player.z + 2.0, 0f, 0f)
        assertTrue(player.serverLevel().addFreshEntity(npc))
        val graph = ResourceLocation.parse("dbe_npc:animation_graphs/scout")
        npc.getNpcModelConfig().setAnimationGraphBinding(graph, "scout_anim")
        // The basic editor keeps max health, speed and damage as attribute base values.
        npc.getAttribute(Attributes.MAX_HEALTH)!!.baseValue = 28.0
        // Health is set only after max health is raised, since Minecraft clamps health to the
        // current max.
        npc.health = 28f
        npc.getAttribute(Attributes.MOVEMENT_SPEED)!!.baseValue = 0.31
        npc.getAttribute(Attributes.ATTACK_DAMAGE)!!.baseValue = 3.5

        val before = npcCount()
        // perform returns the command's result: 1 here is success, 0 is failure.
        assertEquals(1, host.perform("dbe_npc save scout"))
        assertTrue(NpcLocalFileService.listTemplates().any { it.id == "scout" })

        assertEquals(1, host.perform("dbe_npc load scout"))
        assertEquals(before + 1, npcCount())
        // The template keeps the NPC's data, its animation graph among it.
        val loaded = npcs().last()
        assertEquals(graph, loaded.getNpcModelConfig().resolveAnimationGraphId())
        assertEquals(28f, loaded.health)
        assertEquals(28f, loaded.maxHealth)
        assertEquals(0.31, loaded.getAttribute(Attributes.MOVEMENT_SPEED)!!.baseValue)
        assertEquals(3.5, loaded.getAttribute(Attributes.ATTACK_DAMAGE)!!.baseValue)
        // A template that does not exist fails the command.
        assertEquals(0, host.perform("dbe_npc load nobody"))
    }

    @Test
    fun `state tree editor command answers`() {
        assertEquals(1, host.perform("state_tree editor dbe_npc:patrol"))
        // The captured output doubles as the failure message, so a miss shows what the console
        // printed.
        assertTrue("Opening state tree editor" in output.toString(), output.toString())
    }
}
