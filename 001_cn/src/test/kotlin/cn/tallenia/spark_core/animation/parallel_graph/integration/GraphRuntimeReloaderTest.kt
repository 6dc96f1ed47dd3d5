/*
 * Checks that refreshing graph controllers from a thread other than the client's rebuilds nothing
 * at once and leaves the rebuild to the client's next tick. A StandInServer is started and ticked,
 * and a test mob on the client level is bound to an explicit graph.
 * GraphRuntimeReloader.refreshAllControllers then runs on a separate thread, and the controller's
 * graph instance is compared before and after one more host tick. The host is stopped in finally
 * whatever the outcome.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import cn.tallenia.spark_core.animation.model.DefaultHumanoidModel
import net.minecraft.resources.ResourceLocation
import net.minecraft.client.Minecraft
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class GraphRuntimeReloaderTest {

    @Test
    fun aReloadOffTheClientThreadRebuildsAClientEntitysGraphOnTheClientsNextTick() {
        // The host's printed output goes into a byte buffer that nothing reads.
        val host = StandInServer(true, PrintStream(ByteArrayOutputStream())).apply { start() }
        try {
            host.tick()
            val graphId = ResourceLocation.parse("sparkcore:player_layered_locomotion")
            val mob = GraphAnimControllerTest.TestMob(GraphAnimControllerTest.TestMob.TYPE, Minecraft.getInstance().level)
            mob.modelController.setModel(DefaultHumanoidModel.index)
            assertTrue(GraphAnimControllerBinding.bindExplicitGraph(mob, graphId))
            val controller = mob.animController.graphAnimController!!
            val before = controller.graphInstance
            // A pack reload may run off the client thread, as a save handled on another thread does.
            var rebuilt = -1
            // join makes the assertions wait until the thread has written its count into rebuilt.
            Thread { rebuilt = GraphRuntimeReloader.refreshAllControllers("pack_reload") }.apply { start() }.join()
            assertEquals(0, rebuilt)
            assertSame(before, controller.graphInstance)
            host.tick()
            // Only after the host ticks does the controller hold a new graph instance.
            assertNotSame(before, controller.graphInstance)
        } finally {
            host.stop()
        }
    }
}
