package cn.tallenia.spark_core.animation.vanilla

import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.animation.anim.origin.AnimIndex
import cn.tallenia.spark_core.animation.model.DefaultHumanoidModel
import net.minecraft.client.Minecraft
import net.minecraft.client.model.HumanoidModel
import net.minecraft.client.model.geom.EntityModelSet
import net.minecraft.client.model.geom.ModelLayers
import net.minecraft.world.entity.player.Player
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

class VanillaModelAnimationTest {
    companion object {
        private lateinit var host: StandInServer

        @BeforeAll
        @JvmStatic
        fun start() {
            System.setProperty("dbe.gameDir", Files.createTempDirectory("spark-vanilla-model").toString())
            host = StandInServer(true, PrintStream(ByteArrayOutputStream())).apply { start() }
        }

        @AfterAll
        @JvmStatic
        fun stop() = host.stop()
    }

    @Test
    fun `a vanilla-look player's model parts follow the animation it plays after setupAnim`() {
        val player = Minecraft.getInstance().player!!
        val animatable = player as IEntityAnimatable<*>
        animatable.modelController.setModel(DefaultHumanoidModel.playerVanillaIndex)
        val model = HumanoidModel<Player>(EntityModelSet().bakeLayer(ModelLayers.PLAYER))
        animatable.animController.play(AnimIndex(DefaultHumanoidModel.index, "walk"))
        // Each tick the animation runs, then a frame poses the model as the player's renderer does.
        repeat(10) {
            animatable.animController.physTick()
            model.setupAnim(player, 0f, 0f, player.tickCount + 1f, 20f, 0f)
        }
        // The walk has the right leg at -30 degrees after 10 ticks; the vanilla model's X rotation is mirrored.
        assertEquals(Math.toRadians(30.0), model.rightLeg.xRot.toDouble(), 1e-3)
    }
}
