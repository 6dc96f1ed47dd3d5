/*
 * ensureLoaded must succeed before probe reads the native version, thread safety and thread count.
 * probe condenses these into one eligibility reason, and decideMultithreadedSpace combines that
 * with the system property to admit or refuse a multithreaded space. The load state lives in two
 * volatile fields written under this object's lock.
 */
package cn.tallenia.spark_core.physics.level

import cn.tallenia.spark_core.SparkCore
import com.jme3.bullet.PhysicsSpace
import com.jme3.bullet.util.NativeLibrary
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale

/**
 * Loads the Bullet native library (Libbulletjme, from the natives jar on the class path) once and
 * reports what it can do.
 */
object PhysicsNativeCapabilities {
    /**
     * Read through Boolean.getBoolean, so only the value "true", in any case, turns it on.
     */
    const val MULTITHREADED_PROPERTY = "spark_core.physics_multithreaded_space"

    data class Capabilities(
        val expectedVersion: String,
        val actualVersion: String?,
        val versionMatches: Boolean,
        val threadSafe: Boolean,
        val debugBuild: Boolean,
        val threadCount: Int,
        val multithreadedEligible: Boolean,
        val eligibilityReason: String,
        val probeFailure: String?,
    )

    @Volatile
    private var loadFailure: String? = null

    @Volatile
    private var loaded = false

    /** Loads the library on first call; later calls only report whether it is loaded. */
    @Synchronized
    fun ensureLoaded(): Boolean {
        // A successful load returns at once. After a failure loaded stays false, so every later
        // call tries the whole load again.
        if (loaded) return true
        loadFailure = runCatching {
            // Maps JVM architecture names to the folder name; for example amd64 becomes x86_64.
            // Other values are used as given, in lower case.
            val arch = when (val raw = System.getProperty("os.arch").lowercase(Locale.ROOT)) {
                "amd64", "x86_64" -> "x86_64"
                "aarch64", "arm64" -> "arm64"
                else -> raw
            }
            val os = System.getProperty("os.name").lowercase(Locale.ROOT)
            val (folder, file) = when {
                os.contains("win") -> "windows" to "bulletjme.dll"
                os.contains("mac") -> "osx" to "libbulletjme.dylib"
                else -> "linux" to "libbulletjme.so"
            }
            // Example: Windows on amd64 gives native/windows/x86_64/bulletjme.dll.
            val resource = "native/$folder/$arch/$file"
            val stream = PhysicsNativeCapabilities::class.java.classLoader.getResourceAsStream(resource)
                ?: error("native library $resource is not on the class path")
            // System.load needs a file path, so the resource is copied to a temporary file that is
            // deleted when the JVM exits.
            val target = Files.createTempFile("bulletjme", file)
            stream.use { Files.copy(it, target, StandardCopyOption.REPLACE_EXISTING) }
            target.toFile().deleteOnExit()
            System.load(target.toAbsolutePath().toString())
            NativeLibrary.setStartupMessageEnabled(false)
            // The native side looks up the Java classes it calls back on the first space it makes;
            // make that space here, under this lock, before the physics threads of two levels race.
            PhysicsSpace(PhysicsSpace.BroadphaseType.SIMPLE)
        }.exceptionOrNull()?.let { it.message ?: it.javaClass.simpleName }
        // The failure text is kept for probe; an exception without a message is recorded by its
        // simple class name.
        loaded = loadFailure == null
        if (!loaded) SparkCore.LOGGER.error("Bullet native library failed to load: {}", loadFailure)
        return loaded
    }

    fun probe(): Capabilities {
        if (!ensureLoaded()) {
            // Without the library no native call is made: the reason is native_unavailable and the
            // load failure is passed on.
            return Capabilities(NativeLibrary.expectedVersion, null, false, false, false, 0, false, "native_unavailable", loadFailure)
        }
        return runCatching {
            val actual = NativeLibrary.versionNumber()
            val threadSafe = NativeLibrary.isThreadSafe()
            val threads = NativeLibrary.countThreads()
            val matches = actual == NativeLibrary.expectedVersion
            // The checks run in this order, so a version mismatch is reported even when the build
            // is also not thread-safe or single-threaded.
            val reason = when {
                !matches -> "version_mismatch"
                !threadSafe -> "not_thread_safe"
                threads < 2 -> "single_thread"
                else -> "eligible"
            }
            Capabilities(NativeLibrary.expectedVersion, actual, matches, threadSafe, NativeLibrary.isDebug(), threads, reason == "eligible", reason, null)
        }.getOrElse {
            // Any exception from the native queries gives probe_failed with its message.
            Capabilities(NativeLibrary.expectedVersion, null, false, false, false, 0, false, "probe_failed", it.message)
        }
    }

    fun multithreadedSpaceRequested(): Boolean = java.lang.Boolean.getBoolean(MULTITHREADED_PROPERTY)

    fun decideMultithreadedSpace(requested: Boolean, capabilities: Capabilities): PhysicsMultithreadedSpaceDecision = when {
        // Example: a request with reason single_thread gives requested true, admitted false,
        // reason single_thread and no thread count.
        !requested -> PhysicsMultithreadedSpaceDecision(false, false, "not_requested", null)
        !capabilities.multithreadedEligible -> PhysicsMultithreadedSpaceDecision(true, false, capabilities.eligibilityReason, null)
        else -> PhysicsMultithreadedSpaceDecision(true, true, "admitted", capabilities.threadCount)
    }
}
