package cn.tallenia.spark_core.gametest

import net.minecraft.core.BlockPos
import net.minecraft.gametest.framework.GameTestHelper
import net.neoforged.fml.loading.StandInServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

/**
 * `/test runall` on the started host runs spark_core's stair IK game test. Gap: no root-motion
 * takeover carries the body along the step path (nothing publishes spark.stair_path.takeover.*),
 * so the mesh recovery check fails; every other check of the test must pass.
 */
class StairMeshRestoreIkGameTestsTest {
    @Test
    fun `the stair game test gets through every check but mesh recovery`() {
        System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-gametest").toString())
        val host = StandInServer(false, PrintStream(ByteArrayOutputStream())).apply { start() }
        try {
            val results = host.runGameTests().filter { it.startsWith("StairMeshRestoreIkGameTests.") }
            assertEquals(
                listOf("StairMeshRestoreIkGameTests.fastMeshRestoreFrontLegIkDiagnostics: failed (mesh recovery offset/active state was never observed)"),
                results,
            )
            // Run again with a helper that records each check instead of stopping at the first failure.
            val failed = mutableListOf<String>()
            val helper = object : GameTestHelper(host.server.overworld(), BlockPos(64, 100, 0)) {
                override fun assertTrue(condition: Boolean, message: String) {
                    if (!condition) failed += message
                }
            }
            StairMeshRestoreIkGameTests.fastMeshRestoreFrontLegIkDiagnostics(helper)
            while (!helper.isDone && helper.tick < 20 * 13) {
                host.tick()
                helper.tick()
            }
            assertEquals(listOf("mesh recovery offset/active state was never observed"), failed)
        } finally {
            host.stop()
        }
    }
}
