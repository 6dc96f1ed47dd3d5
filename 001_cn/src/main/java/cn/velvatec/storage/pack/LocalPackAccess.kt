/*
 * Locates each pack as a folder or zip under the root and runs reads and mutations on it under a
 * per-pack lock. A zip is unpacked lazily into a work folder, and a stamp file records the
 * archive's modification time, so the content is extracted again only when the archive has
 * changed. mutate counts nesting per thread. Only the outermost call publishes: it repacks a zip
 * and bumps the revision counter. Once the lock is released, it runs the callbacks that
 * afterPublish queued.
 */
package cn.velvatec.storage.pack

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.concurrent.withLock
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

/**
 * Finds pack containers under [LocalPackRoots.root] and gives guarded access to their content.
 *
 * A pack is a folder `<root>/<id>` or an archive `<root>/<id>.zip`. An archive is unpacked into
 * its work folder `<root>/.dbe-work/<id>/content` and packed again when a mutation publishes.
 * Drafts and operation records live in the work folder, outside the published content.
 */
object LocalPackAccess {
    private const val CONTENT_DIR = "content"
    /**
     * One lock per sanitized id, created on demand and kept; being reentrant, it lets a mutation
     * call read or mutate on the same pack.
     */
    private val locks = ConcurrentHashMap<String, ReentrantLock>()
    private val revisions = ConcurrentHashMap<String, AtomicLong>()
    private val pendingPublish = ConcurrentHashMap<String, MutableList<() -> Unit>>()
    /**
     * Per-thread count of open mutate calls per pack; an id is present only while at least one is
     * open, which is how mutate and afterPublish detect the outermost call.
     */
    private val mutationDepth = ThreadLocal.withInitial { mutableMapOf<String, Int>() }

    fun listCandidateIds(): List<String> = listContainers().map { it.packId }.distinct()

    fun listContainers(): List<LocalPackContainerRef> {
        val root = LocalPackRoots.root()
        if (!root.isDirectory()) return emptyList()
        val names = Files.list(root).use { paths ->
            paths.filter { path ->
                path.name != LocalPackRoots.WORK_DIR &&
                    (path.isDirectory() || (path.isRegularFile() && path.name.endsWith(".zip")))
            }.map { it.name.removeSuffix(".zip") }.toList()
        }
        // A folder and a zip with the same id give one name, and discover prefers the folder, so
        // that zip is not listed.
        return names.distinct().sorted().mapNotNull { discover(it) }
    }

    fun discover(packId: String): LocalPackContainerRef? {
        val id = LocalPackRoots.safePackId(packId)
        val directory = directoryPath(id)
        if (directory.isDirectory()) return LocalPackContainerRef(id, LocalPackContainerKind.DIRECTORY, directory, workRoot(id))
        val archive = archivePath(id)
        if (archive.isRegularFile()) return LocalPackContainerRef(id, LocalPackContainerKind.ZIP, archive, workRoot(id))
        return null
    }

    fun ensure(packId: String): LocalPackContainerRef {
        val id = LocalPackRoots.safePackId(packId)
        discover(id)?.let { return it }
        Files.createDirectories(directoryPath(id))
        return requireNotNull(discover(id))
    }

    fun ensurePack(packId: String): Path {
        val id = LocalPackRoots.safePackId(packId)
        ensure(id)
        // Only a missing pack.json is a change to publish; the empty board folders are not.
        if (!Files.isRegularFile(contentRoot(id).resolve(LocalPackRoots.PACK_INFO_FILE))) {
            // Going through mutate makes the new pack.json bump the revision and, for a zip pack,
            // land in the archive.
            mutate(id) { LocalPackInfoCodec.write(contentRoot(id), LocalPackInfo(id)) }
        }
        LocalPackLayout.ensurePackDirectories(id)
        return contentRoot(id)
    }

    fun contentRoot(packId: String): Path {
        val id = LocalPackRoots.safePackId(packId)
        val container = discover(id)
        // A folder pack, or an id with no container at all, resolves to the folder path, which may
        // not exist.
        if (container?.kind != LocalPackContainerKind.ZIP) return directoryPath(id)
        return unpacked(container)
    }

    fun archivePath(packId: String): Path =
        LocalPackRoots.root().resolve("${LocalPackRoots.safePackId(packId)}.zip").normalize()

    fun workRoot(packId: String): Path =
        LocalPackRoots.root().resolve(LocalPackRoots.WORK_DIR).resolve(LocalPackRoots.safePackId(packId)).normalize()

    fun physicalPath(packId: String): Path? = discover(packId)?.container

    fun draftsRoot(packId: String): Path = workRoot(packId).resolve(LocalPackLayout.DRAFTS_DIR)

    fun operationsRoot(packId: String): Path = workRoot(packId).resolve(LocalPackLayout.OPERATIONS_DIR)

    /**
     * Changes each time a mutation of the pack publishes.
     */
    fun contentRevision(packId: String): Long = revision(LocalPackRoots.safePackId(packId)).get()

    /**
     * Returns null when the pack has no container.
     */
    fun <T> read(packId: String, action: (LocalPackSession) -> T): T? {
        val id = LocalPackRoots.safePackId(packId)
        return lock(id).withLock {
            val container = discover(id) ?: return@withLock null
            action(session(container))
        }
    }

    /**
     * Runs [action] with the pack locked, creating the pack folder when absent. When the outermost
     * mutation ends, an archive pack is packed again and the callbacks of [afterPublish] run.
     */
    fun <T> mutate(packId: String, action: (LocalPackSession) -> T): T {
        val id = LocalPackRoots.safePackId(packId)
        val depth = mutationDepth.get()
        val result = lock(id).withLock {
            val container = ensure(id)
            depth.merge(id, 1, Int::plus)
            try {
                action(session(container))
            } finally {
                // The entry is removed at zero so that `id !in depth` marks the end of the
                // outermost call. The finally keeps the count right when action throws, but then
                // the also block is skipped, so a failed action publishes nothing.
                if (depth.merge(id, -1, Int::plus) == 0) depth.remove(id)
            }.also {
                if (id !in depth) publish(container)
            }
        }
        // Queued callbacks run after the lock is released.
        if (id !in depth) {
            pendingPublish.remove(id)?.forEach { it() }
        }
        return result
    }

    /**
     * Inside a mutation of the pack the callback waits for the publish; otherwise it runs now.
     */
    fun afterPublish(packId: String, action: () -> Unit) {
        val id = LocalPackRoots.safePackId(packId)
        if (id in mutationDepth.get()) {
            pendingPublish.computeIfAbsent(id) { mutableListOf() }.add(action)
        } else {
            action()
        }
    }

    private fun session(container: LocalPackContainerRef): LocalPackSession =
        LocalPackSession(
            container = container,
            packRoot = contentRoot(container.packId),
            draftsRoot = draftsRoot(container.packId),
            operationsRoot = operationsRoot(container.packId),
        )

    private fun publish(container: LocalPackContainerRef) {
        if (container.kind == LocalPackContainerKind.ZIP) {
            val content = unpacked(container)
            // The archive is written to a sibling .tmp file and then moved over the original, so a
            // failure while zipping leaves the old archive in place.
            val temporary = container.container.resolveSibling("${container.container.name}.tmp")
            ZipOutputStream(Files.newOutputStream(temporary)).use { zip ->
                Files.walk(content).use { paths ->
                    paths.filter { it.isRegularFile() }.sorted().forEach { file ->
                        zip.putNextEntry(ZipEntry(content.relativize(file).toString().replace('\\', '/')))
                        Files.copy(file, zip)
                        zip.closeEntry()
                    }
                }
            }
            Files.move(temporary, container.container, StandardCopyOption.REPLACE_EXISTING)
            // The stamp becomes the repacked archive's own modification time, so the next unpacked
            // call reuses the content folder instead of extracting what was just written.
            Files.writeString(stampFile(container.packId), Files.getLastModifiedTime(container.container).toMillis().toString())
        }
        revision(container.packId).incrementAndGet()
    }

    private fun unpacked(container: LocalPackContainerRef): Path {
        val content = workRoot(container.packId).resolve(CONTENT_DIR)
        val marker = stampFile(container.packId)
        val stamp = Files.getLastModifiedTime(container.container).toMillis().toString()
        // If the archive's mtime in millis equals the stamp text, the existing folder is reused;
        // any other value, or a missing stamp, clears it and extracts again.
        if (content.isDirectory() && marker.isRegularFile() && Files.readString(marker) == stamp) return content
        if (content.isDirectory()) {
            // Reverse sorted order deletes the deepest paths first, so each directory is empty
            // when it is removed.
            Files.walk(content).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
        }
        Files.createDirectories(content)
        ZipInputStream(Files.newInputStream(container.container)).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entry ->
                val target = content.resolve(entry.name).normalize()
                // Normalizing before the prefix check catches entry names with .. segments that
                // would resolve outside the content folder.
                require(target.startsWith(content)) { "Local pack archive entry escapes its container: ${entry.name}" }
                if (entry.isDirectory) {
                    Files.createDirectories(target)
                } else {
                    Files.createDirectories(target.parent)
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING)
                }
            }
        }
        // The stamp is written only after every entry is extracted, so an interrupted extract is
        // redone on the next call.
        Files.writeString(marker, stamp)
        return content
    }

    private fun stampFile(id: String): Path = workRoot(id).resolve("content.stamp")

    private fun directoryPath(id: String): Path = LocalPackRoots.root().resolve(id).normalize()

    private fun lock(id: String): ReentrantLock = locks.computeIfAbsent(id) { ReentrantLock() }

    private fun revision(id: String): AtomicLong = revisions.computeIfAbsent(id) { AtomicLong() }
}
