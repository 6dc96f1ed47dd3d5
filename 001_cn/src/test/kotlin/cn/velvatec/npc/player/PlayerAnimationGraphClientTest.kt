package cn.velvatec.npc.player

import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.animation.model.DefaultHumanoidModel
import cn.tallenia.spark_core.animation.parallel_graph.integration.ClientGraphAnimController
import cn.tallenia.spark_core.animation.parallel_graph.registry.GraphRegistry
import cn.velvatec.npc.network.editor.animation_graph.C2SCreateNpcAnimationGraphPayload
import net.minecraft.client.Minecraft
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.neoforged.fml.loading.StandInServer
import net.neoforged.neoforge.network.PacketDistributor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/** A graph bound to the player from the workspace animates the player on its own client too, and again after a restart. */
class PlayerAnimationGraphClientTest {
    /**
     * Any missing link in the chain counts as not posed, as does a controller with no last pose
     * yet.
     */
    private fun posed(entity: Entity?) = (entity as? IEntityAnimatable<*>)?.animController?.graphAnimController?.lastPose != null

    /**
     * The client's player must also be driven by a ClientGraphAnimController, not only have a
     * pose.
     */
    private fun clientPosed() = Minecraft.getInstance().player.let {
        (it as? IEntityAnimatable<*>)?.animController?.graphAnimController is ClientGraphAnimController && posed(it)
    }

    /** Ticks the host until both the server's and the client's player are posed by their graphs (10 s at most). */
    private fun bothPosed(host: StandInServer): Boolean {
        // 10_000_000_000 ns is 10 s.
        val deadline = System.nanoTime() + 10_000_000_000L
        while (!(posed(host.player) && clientPosed()) && System.nanoTime() < deadline) {
            host.tick()
            Thread.sleep(5)
        }
        // Checked again after the loop, so running out of time returns false.
        return posed(host.player) && clientPosed()
    }

    @Test
    fun `a graph created for the player in the workspace animates both sides, and after a restart`() {
        // Set before the host starts, so each test gets its own empty directory.
        System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-player-graph").toString())
        val first = StandInServer(true, PrintStream(ByteArrayOutputStream())).apply { start() }
        val graphId = ResourceLocation.parse("dbe_npc:animation_graphs/player_graph")
        // What the workspace's player panel sends when a graph is created for the player.
        PacketDistributor.sendToServer(C2SCreateNpcAnimationGraphPayload(first.player.id, "player_graph_anim", graphId.toString(), "animation"))
        assertTrue(bothPosed(first))
        first.stop()
        // A restarted game has only what its packs load; the player's graph comes back with the login's restore.
        GraphRegistry.replacePackSnapshot(setOf(graphId), emptyList())

        // dbe.gameDir still names the first host's directory, so the second host starts on what
        // the first one saved.
        val second = StandInServer(true, PrintStream(ByteArrayOutputStream())).apply { start() }
        try {
            assertTrue(bothPosed(second), "the saved binding animates the server's and the client's player after a restart")
        } finally {
            second.stop()
        }
    }

    @Test
    fun `a failed switch of a player with no saved model gives back the vanilla look`() {
        System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-player-switch").toString())
        val host = StandInServer(true, PrintStream(ByteArrayOutputStream())).apply { start() }
        try {
            val result = PlayerPresentationSwitchService.switchPresentation(
                host.player, DefaultHumanoidModel.index.location.toString(), "dbe_npc:animation_graphs/missing", null, false,
            )
            assertFalse(result.success)
            // The failed switch leaves the player on the vanilla model index.
            assertEquals(DefaultHumanoidModel.playerVanillaIndex, PlayerModelBindingService.currentModelIndex(host.player))
        } finally {
            host.stop()
        }
    }
}
