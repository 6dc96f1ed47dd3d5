/*
 * Collects the regular files under a base directory whose path ends in .json into an
 * insertion-ordered map, keyed by path relative to the base with forward slashes. Files are
 * visited sorted by that key, so the map iterates in path order. A missing base gives an empty
 * map, and a file that cannot be read is logged and left out.
 */
package cn.tallenia.spark_core.pack.modules

import java.nio.file.Files
import java.nio.file.Path
import org.slf4j.Logger

internal object OverlayEntryScanner {
    fun collectJsonFiles(baseDir: Path, label: String, logger: Logger): Map<String, ByteArray> {
        if (!Files.exists(baseDir) || !Files.isDirectory(baseDir)) return emptyMap()
        val result = linkedMapOf<String, ByteArray>()
        try {
            Files.walk(baseDir).use { stream ->
                stream.filter { Files.isRegularFile(it) && it.toString().endsWith(".json") }
                    .sorted(compareBy<Path> { baseDir.relativize(it).toString().replace('\\', '/') })
                    .forEach { path ->
                        val relative = baseDir.relativize(path).toString().replace('\\', '/')
                        if (relative.isBlank()) return@forEach
                        runCatching { Files.readAllBytes(path) }
                            .onSuccess { result[relative] = it }
                            .onFailure {
                                logger.warn("Failed to read {} overlay entry {}: {}", label, path, it.message)
                            }
                    }
            }
        } catch (e: Exception) {
            // Files read before the walk failed stay in the result, so the returned map can be
            // partial.
            logger.warn("Failed to scan {} overlay entries from {}: {}", label, baseDir, e.message)
        }
        return result
    }
}
