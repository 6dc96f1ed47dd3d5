package cn.tallenia.spark_core

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SparkCoreStartTest {

    /**
     * Starts the stand-in host as its start command does (a process of its own, as a client) with
     * one spark_core package in its game folder, types a command of each mod and stops it: both
     * mods load, spark_core's start-up registration runs (its package loader reads the game folder
     * when the server starts) and the command each mod registered answers the player.
     */
    @Test
    fun `the host starts both mods and a command of each answers`(@TempDir gameDir: Path) {
        Files.createDirectories(gameDir.resolve("spark_core/base"))
        // One package with an id, so the loader has something to find and report.
        Files.writeString(gameDir.resolve("spark_core/base/pack.json"), """{"id":"base"}""")
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        val log = gameDir.resolve("host.log")
        // Same java and class path as the test, with the temporary game folder passed as a system
        // property.
        val process = ProcessBuilder(
            java, "-Ddbe.gameDir=$gameDir", "-cp", System.getProperty("java.class.path"),
            "net.neoforged.fml.loading.StandInMixins", "--client",
        ).redirectError(log.toFile()).start()
        // Closing stdin after the last line lets the host read to the end; "stop" is what makes it
        // exit.
        process.outputStream.bufferedWriter().use { it.write("/sparkdebug overlay show\n/state_tree editor demo\nstop\n") }
        // Blocks until the host closes stdout, so waitFor below only confirms the exit.
        val output = process.inputStream.bufferedReader().readText()
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), "the host did not stop")
        // stdout and the stderr log together form the failure message.
        val report = output + "\n--- log ---\n" + Files.readString(log)
        assertTrue("[host] server started with mods [spark_core, dbe_npc]" in output, report)
        // Checked in the report, not the output, since the loader's line may go to the log.
        assertTrue("package(s) under $gameDir" in report, report)
        assertTrue("[chat] command.spark_core.debug.overlay.shown" in output, report)
        assertTrue("[chat] Opening state tree editor: dbe_npc:state_trees/demo" in output, report)
        assertTrue(output.trimEnd().endsWith("[host] server stopped"), report)
    }
}
