/*
 * Checks, inside a started StandInServer, that mixins have added interfaces to game classes. A
 * blank NPC is an IEntityAnimatable and an AbilityHost and can tick. The first player accepts a
 * model switch through PlayerBasicEditorService. Each generic damage source has its own extra
 * data. One host is started for the whole class in the companion's @BeforeAll and stopped in
 * @AfterAll, so all three tests share its server and player.
 */
package net.neoforged.fml.loading

import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.entity.attack.IDamageSourceExtraData
import cn.tallenia.spark_core.gas.AbilityHost
import cn.velvatec.npc.network.editor.player.C2SSwitchPlayerModelPayload
import cn.velvatec.npc.server.editor.PlayerBasicEditorService
import cn.velvatec.registry.NpcEntities
import net.neoforged.neoforge.server.ServerLifecycleHooks
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/**
 * The host applies the mods' mixins to the game's classes (installed before any class of the game loads, by
 * MixinSessionListener as by the host's launcher).
 */
class StandInMixinsTest {
    companion object {
        private lateinit var host: StandInServer

        @BeforeAll
        @JvmStatic
        fun start() {
            // A fresh game folder is set before the host starts, replacing any folder set earlier
            // in the JVM.
            System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-mixin-run").toString())
            // The host's output goes to a byte stream that is never read.
            host = StandInServer(false, PrintStream(ByteArrayOutputStream())).apply { start() }
        }

        @AfterAll
        @JvmStatic
        fun stop() = host.stop()
    }

    @Test
    fun `an NPC of the started program is animatable and an ability host, and ticks with its animation controller`() {
        val level = ServerLifecycleHooks.getCurrentServer().overworld()
        // create may return null, and the is check below then fails.
        val npc = NpcEntities.BLANK_NPC.get().create(level)
        assertTrue(npc is IEntityAnimatable<*>, "BlankNpcMixin was not applied")
        val animatable = npc as IEntityAnimatable<*>
        assertNotNull(animatable.animController)
        // The controller's animatable and the ability component's owner must both be this same
        // NPC.
        assertEquals(npc, animatable.animatable)
        assertEquals(npc, (npc as AbilityHost).abilitySystemComponent.owner)
        // The tick passes if it does not throw.
        npc.tick()
    }

    @Test
    fun `the player of the started program is animatable, a model switch reaches its model controller`() {
        val player = ServerLifecycleHooks.getCurrentServer().playerList.players[0]
        assertTrue(player is IEntityAnimatable<*>, "PlayerMixin was not applied")
        val result = PlayerBasicEditorService.switchPlayerModel(player, C2SSwitchPlayerModelPayload(player.id, "spark_core:humanoid_slim"))
        assertTrue(result.ok, result.toString())
        // If model is null, the ?. chain gives the string "null", which fails the comparison.
        assertEquals("spark_core:humanoid_slim", (player as IEntityAnimatable<*>).modelController.model?.index?.location.toString())
    }

    @Test
    fun `each damage source of the started program carries a blackboard of its own`() {
        val sources = ServerLifecycleHooks.getCurrentServer().overworld().damageSources()
        // Two generic() calls give two sources, and their extra data must be distinct objects.
        val first = sources.generic() as IDamageSourceExtraData
        val second = sources.generic() as IDamageSourceExtraData
        assertNotNull(first.getExtraData())
        assertNotSame(first.getExtraData(), second.getExtraData())
    }
}
