/*
 * Checks that the animation editor's preview pose follows the document's playhead. A one-bone
 * model and a two-second "wave" animation are put into the static ORIGINS maps under a test index
 * and recorded as clip sources, and the editor is opened on that clip. The local armRotationAt
 * helper sets scrubTime, ticks so the screen draws, and reads the arm's local x rotation. Halfway
 * through a linear 0 to 90 keyframe pair, the rotation must be half the end value.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import cn.tallenia.spark_core.animation.anim.origin.OAnimationSet
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.variable.dictionary.AnimationClipDictionary
import cn.velvatec.npc.client.ui.animation_editor.AnimationEditorClientDriver
import net.minecraft.client.Minecraft
import net.minecraft.resources.ResourceLocation
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class AnimationEditorPreviewTest {
    @Test
    fun `the preview model takes the animation's pose at the playhead`() {
        val host = StandInServer(true, PrintStream(ByteArrayOutputStream()))
        host.start()
        // The client reads its packs on its first tick; the model and its animation come after.
        host.tick()
        try {
            val index = ModelIndex("entity", ResourceLocation.fromNamespaceAndPath("dbe_npc", "preview_test"))
            // ORIGINS is shared static state keyed by index; the model and animation must be
            // stored before the clip dictionary is refreshed.
            OModel.ORIGINS[index] = OModel.parse("""{"minecraft:geometry":[{"bones":[{"name":"arm","pivot":[0,12,0]}]}]}""")
            OAnimationSet.ORIGINS[index] = OAnimationSet.parse(
                """{"animations":{"wave":{"animation_length":2.0,"bones":{"arm":{"rotation":{"0.0":[0,0,0],"2.0":[90,0,0]}}}}}}""",
            )
            AnimationClipDictionary.recordSources(index, "preview.animation.json", listOf("wave"))
            // The refresh runs after recordSources so that the open call below can find "wave" for
            // this index.
            AnimationClipDictionary.refresh()
            assertTrue(AnimationEditorClientDriver.open(index.toString(), "wave"))
            val screen = Minecraft.getInstance().screen as AnimationEditorScreen

            // Each tick draws the open screen; the preview follows the playhead.
            fun armRotationAt(time: Float): Double {
                screen.document.scrubTime = time
                host.tick()
                return screen.previewModel!!.pose.getBonePoseOrCreateEmpty("arm").getLocalRotation().x
            }
            val end = armRotationAt(2f)
            // A nonzero end value keeps the halving check from passing trivially, since 0 / 2 is
            // also 0.
            assertNotEquals(0.0, end)
            // The keyframes give 0 at 0.0 s and 90 at 2.0 s, so at 1.0 s linear interpolation
            // yields half; comparing against end / 2 works in whatever unit the pose stores.
            assertEquals(end / 2, armRotationAt(1f), 1e-4)
        } finally {
            // The finally block stops the host even when an assertion or the cast above fails.
            host.stop()
        }
    }
}
