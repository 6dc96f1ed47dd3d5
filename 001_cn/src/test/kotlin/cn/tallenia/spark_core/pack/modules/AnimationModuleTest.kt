/*
 * Checks that starting a server loads a package's animation file into the model named by its
 * folder path. An overlay folder's copy of the same file replaces the animations it holds, and the
 * built-in sets remain. The game directory and the overlay root go in through system properties
 * before the host starts.
 */
package cn.tallenia.spark_core.pack.modules

import cn.tallenia.spark_core.animation.anim.origin.OAnimationSet
import cn.tallenia.spark_core.animation.model.DefaultHumanoidModel
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.parallel_graph.variable.dictionary.AnimationClipDictionary
import net.minecraft.resources.ResourceLocation
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.OutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

class AnimationModuleTest {
    /**
     * Builds a set of two animations: swing with the given length, and idle with no fields.
     */
    private fun animationSet(length: Float) = """{"animations":{"swing":{"animation_length":$length},"idle":{}}}"""

    private fun write(file: Path, text: String) {
        Files.createDirectories(file.parent)
        Files.writeString(file, text)
    }

    /**
     * A package's animation file, read when the server starts, gives its model the animations under
     * their full names with their source file recorded (what the animation editor saves back to);
     * the overlay's copy of the file replaces the animations it holds, and the built-in sets stay.
     */
    @Test
    fun `a package's animations are loaded for their model and the overlay replaces them`(@TempDir root: Path) {
        val gameDir = root.resolve("game")
        write(gameDir.resolve("spark_core/knights/pack.json"), """{"id":"knights"}""")
        write(gameDir.resolve("spark_core/knights/animations/packtest/entity/knight/moves.animation.json"), animationSet(1f))
        // The overlay holds only swing, at 2.5, so idle is expected to keep the package's entry.
        write(root.resolve("overlay/animations/packtest/entity/knight/moves.animation.json"), """{"animations":{"swing":{"animation_length":2.5}}}""")
        System.setProperty("dbe.gameDir", gameDir.toString())
        System.setProperty("spark.overlay.root", root.resolve("overlay").toString())
        // The host's output goes to a stream that discards it.
        val host = StandInServer(false, PrintStream(OutputStream.nullOutputStream())).apply { start() }
        try {
            val knight = ModelIndex("entity", ResourceLocation.fromNamespaceAndPath("packtest", "knight"))
            val set = OAnimationSet.getOrEmpty(knight)
            // Names get the file's base name "moves" as prefix, and the file's order is kept.
            assertEquals(listOf("moves.swing", "moves.idle"), set.animations.keys.toList())
            // 2.5 comes from the overlay, not the package's 1.
            assertEquals(2.5f, set.getAnimation("moves.swing")!!.animationLength)
            // The source is recorded as the bare file name, not its folder path.
            assertEquals(listOf("moves.animation.json"), AnimationClipDictionary.getSourceFilesForModel(knight)["moves.swing"])
            // The built-in humanoid set still holds walk.
            assertTrue(OAnimationSet.getOrEmpty(DefaultHumanoidModel.index).hasAnimation("walk"))
        } finally {
            host.stop()
            System.clearProperty("spark.overlay.root")
        }
    }
}
