package cn.tallenia.spark_core.mixin

import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.entity.attack.IDamageSourceExtraData
import cn.velvatec.registry.NpcEntities
import net.neoforged.api.distmarker.Dist
import net.neoforged.fml.loading.StandInMixins
import net.neoforged.fml.loading.StandInServer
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
 * The host applies the mods' mixins to the game's classes: installed as its launcher does, before
 * any game class loads (this class touches entity classes only through casts, so loading it loads none).
 */
class MixinHostTest {
    companion object {
        private lateinit var host: StandInServer

        @BeforeAll
        @JvmStatic
        fun start() {
            System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-mixin-run").toString())
            StandInMixins.install(Dist.DEDICATED_SERVER)
            host = StandInServer(false, PrintStream(ByteArrayOutputStream())).apply { start() }
        }

        @AfterAll
        @JvmStatic
        fun stop() = host.stop()
    }

    @Test
    fun `an NPC of the started program is animatable and ticks with its animation controller`() {
        val level = ServerLifecycleHooks.getCurrentServer().overworld()
        val npc = NpcEntities.BLANK_NPC.get().create(level)
        assertTrue(npc is IEntityAnimatable<*>, "BlankNpcMixin was not applied")
        val animatable = npc as IEntityAnimatable<*>
        assertNotNull(animatable.animController)
        assertEquals(npc, animatable.animatable)
        npc.tick()
    }

    @Test
    fun `each damage source of the started program carries a blackboard of its own`() {
        val sources = ServerLifecycleHooks.getCurrentServer().overworld().damageSources()
        val first = sources.generic() as IDamageSourceExtraData
        val second = sources.generic() as IDamageSourceExtraData
        assertNotNull(first.getExtraData())
        assertNotSame(first.getExtraData(), second.getExtraData())
    }
}
