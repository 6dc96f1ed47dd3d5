package cn.tallenia.spark_core.command

import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.DebugGizmoSystem
import cn.tallenia.spark_core.animation.parallel_graph.debug.overlay.DebugBridge
import net.minecraft.client.Minecraft
import net.neoforged.fml.loading.StandInServer
import net.neoforged.neoforge.client.event.InputEvent
import net.neoforged.neoforge.common.NeoForge
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/** /sparkdebug, registered by the started client, answers its subcommands. */
class SparkDebugCommandTest {
    companion object {
        private val output = ByteArrayOutputStream()
        private lateinit var host: StandInServer

        @BeforeAll
        @JvmStatic
        fun start() {
            System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-sparkdebug").toString())
            host = StandInServer(true, PrintStream(output, true)).apply { start() }
        }

        @AfterAll
        @JvmStatic
        fun stop() = host.stop()
    }

    private fun type(line: String): Pair<Int, String> {
        output.reset()
        return host.perform(line) to output.toString().trim()
    }

    @Test
    fun `sparkdebug selects its target, sets and reports the root motion trajectory, and refuses bad values`() {
        val id = host.player.id
        val (selected, selectedAnswer) = type("/sparkdebug target $id")
        assertEquals(1, selected, selectedAnswer)
        assertTrue(selectedAnswer.startsWith("[chat] command.spark_core.debug.target.set"), selectedAnswer)
        assertSame(Minecraft.getInstance().level!!.getEntity(id), DebugBridge.getTargetEntity())

        val (missing, missingAnswer) = type("/sparkdebug target 99999")
        assertEquals(0, missing)
        assertEquals("[chat] command.spark_core.debug.target.set_failed", missingAnswer)

        assertEquals(1, type("/sparkdebug rootmotion maxSegments 42").first)
        val (_, status) = type("/sparkdebug rootmotion status")
        assertTrue(status.startsWith("[chat] §aRootMotionTraj status: enabled=") && "maxSegments=42 " in status, status)
        // Out of the argument's range 1..5000: refused before the handler, the value stays.
        assertEquals(0, type("/sparkdebug rootmotion maxSegments 0").first)
        assertTrue("maxSegments=42 " in type("/sparkdebug rootmotion status").second)

        val (reset, resetAnswer) = type("/sparkdebug target reset")
        assertEquals(1, reset)
        assertEquals("[chat] command.spark_core.debug.target.reset", resetAnswer)
    }

    @Test
    fun `the wheel moves the shown gizmo's camera within its range and is taken, and passes through while hidden`() {
        assertEquals("[chat] command.spark_core.debug.gizmo.enabled", type("/sparkdebug gizmo show").second)
        val start = DebugGizmoSystem.cameraDistance
        val wheel = { deltaY: Double -> NeoForge.EVENT_BUS.post(InputEvent.MouseScrollingEvent(0.0, deltaY, 0.0, 0.0)) }
        assertTrue(wheel(1.0).isCanceled)
        assertTrue(DebugGizmoSystem.cameraDistance < start)
        repeat(200) { wheel(-1.0) }
        assertEquals(15f, DebugGizmoSystem.cameraDistance)
        repeat(200) { wheel(1.0) }
        assertEquals(0.5f, DebugGizmoSystem.cameraDistance)

        type("/sparkdebug gizmo hide")
        assertFalse(wheel(1.0).isCanceled)
        assertEquals(0.5f, DebugGizmoSystem.cameraDistance)
    }
}
