package cn.tallenia.spark_core.gametest

import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/**
 * `/test runall` on the started host runs spark_core's stair IK game test: the built-in player
 * graph's step-up path takes the body over the slab edge as a root-motion takeover, and the mesh
 * recovery follows it, so every check of the test passes.
 */
class StairMeshRestoreIkGameTestsTest {
    @Test
    fun `the stair game test passes`() {
        System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-gametest").toString())
        val host = StandInServer(false, PrintStream(ByteArrayOutputStream())).apply { start() }
        try {
            val results = host.runGameTests().filter { it.startsWith("StairMeshRestoreIkGameTests.") }
            assertEquals(listOf("StairMeshRestoreIkGameTests.fastMeshRestoreFrontLegIkDiagnostics: passed"), results)
        } finally {
            host.stop()
        }
    }
}
