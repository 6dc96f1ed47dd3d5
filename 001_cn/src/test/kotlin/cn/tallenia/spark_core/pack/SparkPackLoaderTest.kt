/*
 * Tests the pack loader end to end and its pieces alone. The first test writes package folders,
 * each with a pack.json and files, into a temporary root and points the loader at that root
 * through a system property. It then registers modules through a listener on a mod event bus,
 * reloads, and checks the load order, what each module read, the decoded sound and the snapshot
 * sent to remote sides. The second test calls orderPackages on in-memory packages to see how each
 * dependency type orders or drops them. The third round-trips a reload payload through its stream
 * codec.
 */
package cn.tallenia.spark_core.pack

import cn.tallenia.spark_core.event.SparkPackageReaderRegisterEvent
import cn.tallenia.spark_core.pack.graph.DependencyType
import cn.tallenia.spark_core.pack.graph.SparkPackage
import cn.tallenia.spark_core.pack.modules.ReadMode
import cn.tallenia.spark_core.pack.modules.SoundModule
import cn.tallenia.spark_core.pack.modules.SparkPackModule
import cn.tallenia.spark_core.pack.sync.SparkPackageReloadPayload
import io.netty.buffer.Unpooled
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.resources.ResourceLocation
import net.neoforged.bus.EventBus
import net.neoforged.fml.ModContainer
import net.neoforged.fml.ModList
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** A local-only module that keeps what it read, to see what the loader hands modules. */
object RecordingModule : SparkPackModule {
    override val id = "recorded"
    override val mode = ReadMode.LOCAL_ONLY
    /**
     * Each entry is "packageId:relative/path". The list lives on a singleton object, so it is
     * shared by every test in the JVM, and only onStart empties it.
     */
    val reads = mutableListOf<String>()

    override fun onStart(isClientSide: Boolean) = reads.clear()

    override fun read(pathSegments: List<String>, fileName: String, content: ByteArray, pack: SparkPackage, isClientSide: Boolean) {
        // Joins the folder segments and the file name under the package id, e.g. pack addon,
        // segments ["b"] and "c.txt" give "spark_core:addon:b/c.txt".
        reads += "${pack.meta.id}:${(pathSegments + fileName).joinToString("/")}"
    }
}

class SparkPackLoaderTest {
    /**
     * Writes pack.json with the given text, then each file at its relative path, creating parent
     * folders so nested paths such as "recorded/b/c.txt" can be written.
     */
    private fun pack(root: Path, folder: String, info: String, files: Map<String, ByteArray>) {
        val dir = root.resolve(folder)
        Files.createDirectories(dir)
        Files.writeString(dir.resolve("pack.json"), info)
        files.forEach { (path, bytes) ->
            val file = dir.resolve(path)
            Files.createDirectories(file.parent)
            Files.write(file, bytes)
        }
    }

    /**
     * Builds a WAV file in memory: mono, 16-bit signed little-endian samples at 8000 Hz, all zero.
     */
    private fun wav(): ByteArray {
        val format = AudioFormat(8000f, 16, 1, true, false)
        val samples = ByteArray(800)
        val out = ByteArrayOutputStream()
        // 400 frames of 2 bytes use exactly the 800 sample bytes, which the test later expects
        // back with the header removed.
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(samples), format, 400), AudioFileFormat.Type.WAVE, out)
        return out.toByteArray()
    }

    @Test
    fun packagesLoadInDependencyOrderAndModulesFillTheirRegistries(@TempDir root: Path) {
        // base holds a sound for SoundModule and a file for RecordingModule.
        pack(root, "base", """{"id":"base"}""", mapOf("sounds/test/hit.wav" to wav(), "recorded/a.txt" to byteArrayOf(1)))
        // addon hard-depends on base, so it must load after it.
        pack(root, "addon", """{"id":"addon","dependencies":{"base":"hard"}}""", mapOf("recorded/b/c.txt" to byteArrayOf(2)))
        // broken hard-depends on a package that no folder provides, so the loader is expected to
        // drop it.
        pack(root, "broken", """{"id":"broken","dependencies":{"missing":"hard"}}""", mapOf("recorded/x.txt" to byteArrayOf(3)))
        // Cleared in the finally below, so later tests do not see this root.
        System.setProperty(SparkPackResourceLoader.ROOT_PROPERTY, root.toString())
        val bus = EventBus("test")
        // Modules reach the loader only through this register event on the bus of a mod container
        // added to the mod list.
        bus.addListener(SparkPackageReaderRegisterEvent::class.java) { event ->
            event.register(SoundModule)
            event.register(RecordingModule)
        }
        ModList.get().add(ModContainer("pack_test", bus))

        val result = try {
            SparkPackLoader.reloadLocalPackages(true, "test")
        } finally {
            System.clearProperty(SparkPackResourceLoader.ROOT_PROPERTY)
        }

        // The built-in package comes first, then base before its dependent addon, each with the
        // spark_core namespace; broken is absent.
        assertEquals(listOf("spark_core:builtin", "spark_core:base", "spark_core:addon"), result.loadedPackIds.map { it.toString() })
        // The module gets paths relative to its own "recorded" folder, and nothing from broken.
        assertEquals(listOf("spark_core:base:a.txt", "spark_core:addon:b/c.txt"), RecordingModule.reads)
        // "sounds/test/hit.wav" becomes test:hit: the first segment is the namespace and the
        // extension is dropped.
        val sound = SoundModule.getSound(ResourceLocation.fromNamespaceAndPath("test", "hit"))!!
        assertEquals(8000f, sound.audioFormat().sampleRate)
        // 800 bytes remain: the raw samples only, without the WAV header.
        assertEquals(800, sound.byteBuffer().remaining())
        // Local-only modules must not appear in what would be sent to clients.
        assertTrue(result.remoteSnapshot.none { "recorded" in it.entries }, "local-only modules stay local")
        // Index 1 is base, since the built-in package is at index 0.
        assertTrue(result.remoteSnapshot[1].entries.containsKey("sounds"))
    }

    /**
     * Builds an entry-less package whose own id and dependency keys all go through packId.
     */
    private fun meta(id: String, vararg deps: Pair<String, DependencyType>) = SparkPackage(
        SparkPackage.Meta(SparkPackResourceLoader.packId(id), dependencies = deps.associate { SparkPackResourceLoader.packId(it.first) to it.second }),
        emptyMap(),
    )

    @Test
    fun dependencyRulesOrderOrDropPackages() {
        // top soft-depends on mid, and mid override-depends on low, so each dependency is expected
        // to come before its dependant.
        val ordered = SparkPackLoader.orderPackages(
            listOf(meta("top", "mid" to DependencyType.SOFT), meta("mid", "low" to DependencyType.OVERRIDE), meta("low")),
            validateDependencies = true,
        ).map { it.meta.id.path }
        assertEquals(listOf("low", "mid", "top"), ordered)

        // b declares a conflict with a; b is dropped and a is kept.
        val conflicting = SparkPackLoader.orderPackages(listOf(meta("a"), meta("b", "a" to DependencyType.CONFLICT)), true)
        assertEquals(listOf("a"), conflicting.map { it.meta.id.path })

        val missingHard = listOf(meta("c", "gone" to DependencyType.HARD))
        // With validation, a package whose hard dependency is missing is dropped; without
        // validation, it is kept.
        assertTrue(SparkPackLoader.orderPackages(missingHard, validateDependencies = true).isEmpty())
        assertEquals(1, SparkPackLoader.orderPackages(missingHard, validateDependencies = false).size)

        // Two packages that hard-depend on each other are both kept; only the set is compared,
        // since their order is not asserted.
        val cycle = SparkPackLoader.orderPackages(listOf(meta("x", "y" to DependencyType.HARD), meta("y", "x" to DependencyType.HARD)), true)
        assertEquals(setOf("x", "y"), cycle.map { it.meta.id.path }.toSet())
    }

    @Test
    fun reloadPayloadCarriesPackagesOverTheWire() {
        val sent = SparkPackageReloadPayload(
            listOf(
                SparkPackage(
                    SparkPackage.Meta(SparkPackResourceLoader.packId("ns:p"), "2", mapOf(SparkPackResourceLoader.packId("q") to DependencyType.SOFT)),
                    mapOf("sounds" to mapOf("a/b.ogg" to byteArrayOf(7, 8))),
                ),
            ),
        )
        val buf = FriendlyByteBuf(Unpooled.buffer())
        SparkPackageReloadPayload.STREAM_CODEC.encode(buf, sent)
        val received = SparkPackageReloadPayload.STREAM_CODEC.decode(buf).packages.single()
        // Meta is compared by equality, including its id, second field and dependency map.
        assertEquals(sent.packages.single().meta, received.meta)
        // Byte arrays are compared by content, since ByteArray equality is identity.
        assertArrayEquals(byteArrayOf(7, 8), received.entries["sounds"]!!["a/b.ogg"])
        // Nothing is left unread, so the decoder consumed exactly the bytes the encoder wrote.
        assertFalse(buf.isReadable)
    }
}
