/*
 * Runs a started host to check a vanilla-look player. The player is switched to the vanilla
 * humanoid look and given a new animation graph through the same packets the editor sends. A
 * HumanoidModel baked for the test is then posed by setupAnim, as the player's renderer would pose
 * it. Under a graph that plays nothing, the head keeps its own turn. After a walk clip is saved
 * into the graph, the right leg ends at the clip's last angle. Before the host starts, dbe.gameDir
 * is pointed at a new temporary directory.
 */
package cn.tallenia.spark_core.animation.vanilla

import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.animation.model.DefaultHumanoidModel
import cn.velvatec.npc.network.editor.animation_graph.C2SCreateNpcAnimationGraphPayload
import cn.velvatec.npc.network.editor.animation_graph.C2SSaveNpcAnimationGraphConfigPayload
import cn.velvatec.npc.network.editor.player.C2SSwitchPlayerModelPayload
import cn.velvatec.storage.animation_graph.AnimationGraphFileStore
import net.minecraft.client.Minecraft
import net.minecraft.client.model.HumanoidModel
import net.minecraft.client.model.geom.EntityModelSet
import net.minecraft.client.model.geom.ModelLayers
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.player.Player
import net.neoforged.fml.loading.StandInServer
import net.neoforged.neoforge.network.PacketDistributor
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

class VanillaModelAnimationTest {
    companion object {
        /**
         * A single host is started for the whole class and stopped after it.
         */
        private lateinit var host: StandInServer

        @BeforeAll
        @JvmStatic
        fun start() {
            System.setProperty("dbe.gameDir", Files.createTempDirectory("spark-vanilla-model").toString())
            // The host's output goes into a stream that is never read.
            host = StandInServer(true, PrintStream(ByteArrayOutputStream())).apply { start() }
        }

        @AfterAll
        @JvmStatic
        fun stop() = host.stop()
    }

    @Test
    fun `a vanilla-look player's parts keep their pose under a graph that plays nothing and follow the clip it then plays`() {
        val player = Minecraft.getInstance().player!!
        // This model is separate from the renderer's own model. Only frame() poses it.
        val model = HumanoidModel<Player>(EntityModelSet().bakeLayer(ModelLayers.PLAYER))
        // A frame poses the model as the player's renderer does, with the head turned 20 degrees.
        fun frame() = model.setupAnim(player, 0f, 0f, player.tickCount + 1f, 20f, 0f)
        fun ticks(n: Int) = repeat(n) { host.tick(); Thread.sleep(5) }
        // Stays null until the player's graph controller has produced a pose.
        fun pose() = (player as IEntityAnimatable<*>).animController.graphAnimController?.lastPose?.boneTransforms
        // Gives up silently after 10 s; a failure then shows in the assertion that follows.
        fun tickUntil(done: () -> Boolean) {
            val deadline = System.nanoTime() + 10_000_000_000L
            while (!done() && System.nanoTime() < deadline) ticks(1)
        }
        val graphId = ResourceLocation.parse("dbe_npc:animation_graphs/vanilla_walk")
        // What the workspace's player panel sends to pick the vanilla look, then to create a graph for the player
        // (its template clip names no animation).
        PacketDistributor.sendToServer(C2SSwitchPlayerModelPayload(host.player.id, DefaultHumanoidModel.playerVanillaIndex.toString()))
        // Two ticks pass so the model switch is handled before the graph is created for the
        // player.
        ticks(2)
        PacketDistributor.sendToServer(C2SCreateNpcAnimationGraphPayload(host.player.id, "vanilla_walk", graphId.toString(), "animation"))
        tickUntil { pose() != null }
        frame()
        // No clip moves the head, so the head keeps the 20-degree yaw handed to setupAnim, in
        // radians.
        assertEquals(Math.toRadians(20.0), model.head.yRot.toDouble(), 1e-6)

        // The graph editor saves the clip as the humanoid's walk, played once.
        val source = AnimationGraphFileStore.read(graphId)!!
        // Edits the first editor node, which is expected to be the template's clip.
        source.blueprint.getAsJsonObject("ui").getAsJsonArray("nodes")[0].asJsonObject.getAsJsonObject("inputValues").run {
            addProperty("animationName", "walk")
            addProperty("sourceModelIndex", DefaultHumanoidModel.index.toString())
            addProperty("loop", false)
        }
        PacketDistributor.sendToServer(C2SSaveNpcAnimationGraphConfigPayload(host.player.id, source.blueprintName, source.config.toString(), blueprintJson = source.blueprint.toString()))
        // A rightLeg entry shows the walk clip has reached the pose. The 30 extra ticks let the
        // clip, played once, reach its end.
        tickUntil { pose()?.containsKey("rightLeg") == true }
        ticks(30)
        frame()
        // The walk ends with the right leg at 30 degrees; the vanilla model's X rotation is mirrored.
        assertEquals(-Math.toRadians(30.0), model.rightLeg.xRot.toDouble(), 1e-3)
    }
}
