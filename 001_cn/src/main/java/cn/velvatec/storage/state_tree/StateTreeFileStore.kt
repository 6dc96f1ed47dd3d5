/*
 * Maps state tree resource locations to folders and files in the default local pack, and moves
 * tree SCXML text, editor sidecar JSON and package manifests in and out of it. Reads of the stored
 * tree and manifest files run inside LocalPackAccess.read. Writes and file deletions first stage
 * content or a deletion in draft paths through a newly built LocalFileStore, then commit it inside
 * LocalPackAccess.mutate. The private storage-file builders pair each official path with a draft
 * path, an operation file and the one shared operations.jsonl journal, so the public methods only
 * choose which file sets to touch. Other methods walk the official root to list tree ids, gather
 * SCXML bytes from given roots, and look up a resource file on disk or on the classpath.
 */
package cn.velvatec.storage.state_tree

import cn.velvatec.state_tree.pack.StateTreeIdRules
import cn.velvatec.storage.core.action.LocalFileStore
import cn.velvatec.storage.core.base.LocalStorageBoard
import cn.velvatec.storage.core.base.LocalStorageFileSet
import cn.velvatec.storage.core.base.LocalStorageFiles
import cn.velvatec.storage.pack.LocalPackAccess
import cn.velvatec.storage.pack.LocalPackLayout
import cn.velvatec.storage.pack.LocalPackRoots
import cn.velvatec.util.CommonWorldRoots
import net.minecraft.resources.ResourceLocation
import java.net.URL
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.exists
import kotlin.io.path.isRegularFile

/**
 * Holds no state of its own; every path is rebuilt from the tree id on each call.
 */
object StateTreeFileStore {
    /**
     * Names of file sets; they key both the LocalStorageFileSet entries built below and the maps
     * passed to writeDraftFiles or read back from readOfficialFiles.
     */
    private const val FILE_SET_SIDECAR = "sidecar"
    private const val FILE_SET_SCXML = "scxml"
    private const val FILE_SET_MANIFEST = "manifest"

    /**
     * Official board folder of the default pack; tree folders, package folders and the namespaces
     * folder sit under it.
     */
    fun root(): Path = LocalPackLayout.officialRoot("default", LocalStorageBoard.STATE_TREE)

    /**
     * The directory comes from treeDirectory, which already normalizes it. The two file names here
     * are the same ones the draft sets and isModernTreeFile use, so they must change together.
     */
    fun files(treeId: ResourceLocation): StateTreeFiles {
        val directory = treeDirectory(treeId)
        val scxml = directory.resolve("tree.scxml").normalize()
        val sidecar = directory.resolve("tree.state_tree_editor.json").normalize()
        return StateTreeFiles(directory, scxml, sidecar)
    }

    fun directory(treeId: ResourceLocation): Path = files(treeId).directory

    /**
     * A blank namespace falls back to dbe_npc, the namespace that treeDirectory and namespaceBase
     * place directly under the root instead of under namespaces.
     */
    fun pathParts(treeId: ResourceLocation): StateTreePathParts {
        val namespace = treeId.namespace.ifBlank { "dbe_npc" }
        return StateTreePathParts(namespace, stateTreeSegments(treeId))
    }

    fun packageFiles(namespace: String, packageId: String): StateTreePackageFiles {
        // Unlike pathParts, this takes a raw package id, which packageDirectory cleans before it
        // becomes a folder name.
        val directory = packageDirectory(namespace.ifBlank { "dbe_npc" }, packageId)
        val manifest = directory.resolve("state_tree_pack.json").normalize()
        return StateTreePackageFiles(directory, manifest)
    }

    /**
     * Only trees with two or more segments belong to a package. A single-segment tree yields null,
     * and the manifest methods then do nothing, return null or return false.
     */
    fun packageFilesForTree(treeId: ResourceLocation): StateTreePackageFiles? {
        val parts = pathParts(treeId)
        val packageId = parts.packageId ?: return null
        return packageFiles(parts.namespace, packageId)
    }

    fun readPackageManifest(treeId: ResourceLocation): String? = withOfficialRead {
        // A tree without a package returns null from inside the read block instead of reading
        // anything.
        fileStore().readOfficialFiles(packageStorageFiles(treeId) ?: return@withOfficialRead null)[FILE_SET_MANIFEST]
    }

    fun writePackageManifest(treeId: ResourceLocation, content: String) {
        val storageFiles = packageStorageFiles(treeId) ?: return
        // The draft is written before the transaction opens; only the commit runs inside mutate.
        fileStore().writeDraftFiles(storageFiles, mapOf(FILE_SET_MANIFEST to content))
        withOfficialTransaction { fileStore().commitDraftFiles(storageFiles) }
    }

    fun deletePackageManifest(treeId: ResourceLocation): Boolean {
        val storageFiles = packageStorageFiles(treeId) ?: return false
        val store = fileStore()
        store.stageDelete(storageFiles)
        // True only when commitDraftFiles returns a non-empty collection.
        return withOfficialTransaction { store.commitDraftFiles(storageFiles).isNotEmpty() }
    }

    fun deletePackageDirectoryIfEmpty(treeId: ResourceLocation): Boolean {
        val files = packageFilesForTree(treeId) ?: return false
        // Removes the package folder and then each empty parent, stopping below the official root,
        // which is itself never removed.
        return withOfficialTransaction { deleteEmptyParents(files.directory, rootLimitFor(files.directory)) }
    }

    /**
     * Checks the combined scxml and sidecar storage set; if the pack read yields null, the tree
     * counts as missing.
     */
    fun exists(treeId: ResourceLocation): Boolean =
        withOfficialRead { fileStore().status(treeStorageFiles(treeId)).officialExists }
            ?: false

    /**
     * Reads through the combined set that treeStorageFiles builds, then picks the sidecar entry; a
     * missing key gives null.
     */
    fun readSidecar(treeId: ResourceLocation): String? = withOfficialRead {
        fileStore().readOfficialFiles(treeStorageFiles(treeId))[FILE_SET_SIDECAR]
    }

    fun readScxml(treeId: ResourceLocation): String? = withOfficialRead {
        fileStore().readOfficialFiles(treeStorageFiles(treeId))[FILE_SET_SCXML]
    }

    /**
     * Reads the given path directly as UTF-8, outside LocalPackAccess and the storage file sets.
     */
    fun readScxmlFile(file: Path): String = Files.readString(file, StandardCharsets.UTF_8)

    /**
     * A file on disk wins over the classpath: run folders are tried first, then the world overlay,
     * and only then the classpath candidates.
     */
    fun resourceUrl(resourceLocation: ResourceLocation): URL?
    {
        resolveResourceFile(resourceLocation)?.toUri()?.toURL()?.let { return it }
        return classpathResourceUrl(resourceLocation)
    }

    fun writeSidecar(treeId: ResourceLocation, content: String) {
        // Uses the sidecar-only set, so only the sidecar is staged and committed, and its own
        // operation file keeps it apart from scxml writes.
        val storageFiles = sidecarStorageFiles(treeId)
        fileStore().writeDraftFiles(storageFiles, mapOf(FILE_SET_SIDECAR to content))
        withOfficialTransaction { fileStore().commitDraftFiles(storageFiles) }
    }

    fun writeScxml(treeId: ResourceLocation, content: String) {
        val storageFiles = scxmlStorageFiles(treeId)
        fileStore().writeDraftFiles(storageFiles, mapOf(FILE_SET_SCXML to content))
        withOfficialTransaction { fileStore().commitDraftFiles(storageFiles) }
    }

    /**
     * Stages deletion of the SCXML set alone, so the sidecar is left as it is. The commit result
     * is ignored, so the caller is not told whether a file was there.
     */
    fun deleteScxmlIfExists(treeId: ResourceLocation) {
        val storageFiles = scxmlStorageFiles(treeId)
        val store = fileStore()
        store.stageDelete(storageFiles)
        withOfficialTransaction { store.commitDraftFiles(storageFiles) }
    }

    /**
     * Stages deletion of both the sidecar and the SCXML through the combined set; the result is
     * true only when the commit result is non-empty.
     */
    fun deleteFiles(treeId: ResourceLocation): Boolean {
        val storageFiles = treeStorageFiles(treeId)
        val store = fileStore()
        store.stageDelete(storageFiles)
        return withOfficialTransaction { store.commitDraftFiles(storageFiles).isNotEmpty() }
    }

    /**
     * A tree with both files is found twice by the walk, so distinct drops the repeat before the
     * ids are sorted as strings.
     */
    fun listTreeIds(): List<String> = listModernTreeIds().distinct().sorted()

    /**
     * Same walk, but only folders holding tree.scxml count, so trees that have only a sidecar are
     * left out.
     */
    fun listScxmlTreeIds(): List<String> = listModernScxmlTreeIds().distinct().sorted()

    private fun listModernTreeIds(): List<String> = withOfficialRead {
        val root = root()
        if (!root.exists()) return@withOfficialRead emptyList<String>()

        val ids = mutableListOf<String>()
        // use closes the walk stream, which keeps directory handles open until it is closed.
        Files.walk(root).use { paths ->
            paths.filter { Files.isRegularFile(it) && isModernTreeFile(it.fileName.toString()) }
                .forEach { file ->
                    val relative = root.relativize(file.parent).toString().replace('\\', '/')
                    // Each id comes from the file's parent folder relative to the root. A file
                    // directly in the root gives an empty path, which modernTreeId rejects.
                    modernTreeId(relative)?.let(ids::add)
                }
        }
        ids
    } ?: emptyList()

    private fun listModernScxmlTreeIds(): List<String> = withOfficialRead {
        val root = root()
        if (!root.exists()) return@withOfficialRead emptyList<String>()

        val ids = mutableListOf<String>()
        Files.walk(root).use { paths ->
            paths.filter { Files.isRegularFile(it) && it.fileName.toString().equals("tree.scxml", ignoreCase = true) }
                .forEach { file ->
                    val relative = root.relativize(file.parent).toString().replace('\\', '/')
                    modernTreeId(relative)?.let(ids::add)
                }
        }
        ids
    } ?: emptyList()

    /**
     * The match ignores case, so TREE.SCXML also counts, though files() builds lower-case names.
     */
    private fun isModernTreeFile(fileName: String): Boolean =
        fileName.equals("tree.scxml", ignoreCase = true) || fileName.equals("tree.state_tree_editor.json", ignoreCase = true)

    fun collectScxmlEntries(roots: Iterable<Path>): Map<String, ByteArray> {
        // The lambda is built once, so the same collection can run inside the pack read or
        // directly.
        val collect = {
            val result = linkedMapOf<String, ByteArray>()
            for (root in roots) {
                // Roots are handled in order. When two roots hold the same relative path, the
                // later root's bytes replace the earlier ones, while the key keeps its first
                // position in the linked map.
                collectScxmlRoot(root, result)
            }
            result
        }
        // Falls back to collecting outside the pack session when the read yields nothing
        return withOfficialRead(collect) ?: collect()
    }

    /**
     * A missing or non-directory root is skipped without error.
     */
    private fun collectScxmlRoot(root: Path, result: MutableMap<String, ByteArray>) {
        if (!Files.isDirectory(root)) return
        Files.walk(root).use { paths ->
            paths.filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".scxml", ignoreCase = true) }
                .sorted()
                .forEach { file ->
                    val relative = normalizeRelativePath(root, file)
                    // Only files under entities/ or state_trees/ after normalization are kept.
                    // Sorting the walk above keeps the insertion order the same from run to run.
                    if (relative.startsWith("entities/") || relative.startsWith("state_trees/")) {
                        result[relative] = Files.readAllBytes(file)
                    }
                }
        }
    }

    /**
     * Turns a file into a forward-slash path relative to its root and drops one leading ./, scxml/
     * and / in that order. For example, scxml/entities/guard.scxml becomes entities/guard.scxml.
     */
    private fun normalizeRelativePath(root: Path, file: Path): String {
        var relative = root.relativize(file).toString().replace('\\', '/')
        if (relative.startsWith("./")) relative = relative.removePrefix("./")
        if (relative.startsWith("scxml/")) relative = relative.removePrefix("scxml/")
        if (relative.startsWith("/")) relative = relative.removePrefix("/")
        return relative
    }

    private fun resolveResourceFile(resourceLocation: ResourceLocation): Path? {
        scanRunDirectories(resourceLocation)?.let { return it }
        return resolveOverlayPath(resourceLocation)
    }

    private fun classpathResourceUrl(resourceLocation: ResourceLocation): URL? =
        classpathCandidates(resourceLocation)
            .firstNotNullOfOrNull { path -> javaClass.getResource(path) }

    /**
     * Tried in list order, and the first resource the class loader finds wins. For namespace mymod
     * and path trees/a.scxml, the first probe is /assets/dbe_npc/mymod/trees/a.scxml, and several
     * later probes ignore the namespace.
     */
    private fun classpathCandidates(resourceLocation: ResourceLocation): List<String> {
        val namespace = resourceLocation.namespace
        val path = resourceLocation.path
        return listOf(
            "/assets/dbe_npc/$namespace/$path",
            "/assets/$namespace/$path",
            "/assets/dbe_npc/$path",
            "/assets/sparkcore/$namespace/$path",
            "/dbe_npc/dbe_npc/$path",
            "/sparkcore/sparkcore/$path"
        )
    }


    /**
     * Relative paths resolve against the working directory, and the namespace is ignored. The
     * first existing regular file in list order wins.
     */
    private fun scanRunDirectories(resourceLocation: ResourceLocation): Path? {
        val resourcePath = resourceLocation.path
        val candidateRoots = listOf(
            Paths.get("run", "npc", "npc", resourcePath),
            Paths.get("npc", "npc", resourcePath),
            Paths.get("run-client", "npc", "npc", resourcePath),
            Paths.get("run-server", "npc", "npc", resourcePath),
            Paths.get("run", "sparkcore", "sparkcore", resourcePath),
            Paths.get("run-client", "sparkcore", "sparkcore", resourcePath),
            Paths.get("run-server", "sparkcore", "sparkcore", resourcePath),
        )

        return candidateRoots
            .map { it.toAbsolutePath().normalize() }
            .firstOrNull { it.exists() && it.isRegularFile() }
    }

    /**
     * Looks in the world's spark_modules folder, first in the folder named after the namespace,
     * then in each pack folder until one holds the file. Returns null if spark_modules is missing
     * or no folder has the file. Files.list gives no fixed order, so with several matches the
     * chosen file can vary.
     */
    private fun resolveOverlayPath(resourceLocation: ResourceLocation): Path? {
        val levelRoot = CommonWorldRoots.getLevelRoot()
        val resourcePath = resourceLocation.path

        val modulesRoot = levelRoot.resolve("spark_modules")
        if (modulesRoot.exists() && Files.isDirectory(modulesRoot)) {
            val namespacePath = modulesRoot.resolve(resourceLocation.namespace)
                .resolve("state_tree")
                .resolve("scxml")
                .resolve(resourcePath)
            resolveIfFile(namespacePath)?.let { return it }

            var fallback: Path? = null
            Files.list(modulesRoot).use { paths ->
                paths.filter { Files.isDirectory(it) }
                    .forEach { packDir ->
                        if (fallback == null) {
                            val candidate = packDir.resolve("state_tree")
                                .resolve("scxml")
                                .resolve(resourcePath)
                            fallback = resolveIfFile(candidate)
                        }
                    }
            }
            fallback?.let { return it }
        }

        return null
    }

    private fun resolveIfFile(path: Path): Path? =
        if (path.exists() && Files.isRegularFile(path)) path else null

    private fun treeDirectory(treeId: ResourceLocation): Path {
        val parts = pathParts(treeId)
        // Example: with segments village and guard, namespace mymod maps to
        // root/namespaces/mymod/village/guard, while dbe_npc maps to root/village/guard.
        val packRoot = if (parts.namespace == "dbe_npc") root() else root().resolve("namespaces").resolve(parts.namespace)
        return packRoot.resolve(parts.treeSegments.joinToString("/")).toAbsolutePath().normalize()
    }

    private fun packageDirectory(namespace: String, packageId: String): Path {
        val packRoot = if (namespace == "dbe_npc") root() else root().resolve("namespaces").resolve(namespace)
        // Separators and blank, . or .. segments are removed before the rest are joined with
        // underscores, so a/../b becomes the single folder name a_b. An empty result becomes
        // default_npc.
        val parts = packageId
            .replace('\\', '/')
            .trim('/')
            .split('/')
            .map { it.trim() }
            .filter { it.isNotBlank() && it != "." && it != ".." }
        return packRoot.resolve(parts.joinToString("_").ifBlank { "default_npc" }).toAbsolutePath().normalize()
    }

    /**
     * The combined set used for existence checks, reads and full deletion. Its operation file is
     * separate from those of the sidecar-only and scxml-only sets below.
     */
    private fun treeStorageFiles(treeId: ResourceLocation): LocalStorageFiles {
        val official = files(treeId)
        val draft = draftTreeDirectory(treeId)
        val operation = operationTreeDirectory(treeId)
        return LocalStorageFiles(
            fileSets = listOf(
                LocalStorageFileSet(
                    name = FILE_SET_SIDECAR,
                    official = official.sidecar,
                    draft = draft.resolve("tree.state_tree_editor.json").toAbsolutePath().normalize()
                ),
                LocalStorageFileSet(
                    name = FILE_SET_SCXML,
                    official = official.scxml,
                    draft = draft.resolve("tree.scxml").toAbsolutePath().normalize()
                )
            ),
            operationDraft = operation.resolve("tree.operation.properties").toAbsolutePath().normalize(),
            journal = operationJournal(),
            label = "state_tree:$treeId"
        )
    }

    /**
     * The label and operation file name differ from the other sets, while the journal is shared by
     * all of them.
     */
    private fun sidecarStorageFiles(treeId: ResourceLocation): LocalStorageFiles {
        val official = files(treeId)
        val draft = draftTreeDirectory(treeId)
        val operation = operationTreeDirectory(treeId)
        return LocalStorageFiles(
            fileSets = listOf(
                LocalStorageFileSet(
                    name = FILE_SET_SIDECAR,
                    official = official.sidecar,
                    draft = draft.resolve("tree.state_tree_editor.json").toAbsolutePath().normalize()
                )
            ),
            operationDraft = operation.resolve("tree.state_tree_editor.operation.properties").toAbsolutePath().normalize(),
            journal = operationJournal(),
            label = "state_tree:$treeId:sidecar"
        )
    }

    private fun scxmlStorageFiles(treeId: ResourceLocation): LocalStorageFiles {
        val official = files(treeId)
        val draft = draftTreeDirectory(treeId)
        val operation = operationTreeDirectory(treeId)
        return LocalStorageFiles(
            fileSets = listOf(
                LocalStorageFileSet(
                    name = FILE_SET_SCXML,
                    official = official.scxml,
                    draft = draft.resolve("tree.scxml").toAbsolutePath().normalize()
                )
            ),
            operationDraft = operation.resolve("tree.scxml.operation.properties").toAbsolutePath().normalize(),
            journal = operationJournal(),
            label = "state_tree:$treeId:scxml"
        )
    }

    /**
     * Null for trees without a package. The draft folder name comes from safePackageSegment, which
     * applies the same cleaning as packageDirectory, so draft and official folders get matching
     * names.
     */
    private fun packageStorageFiles(treeId: ResourceLocation): LocalStorageFiles? {
        val files = packageFilesForTree(treeId) ?: return null
        val draft = draftPackageDirectory(treeId)
        val operation = operationPackageDirectory(treeId)
        return LocalStorageFiles(
            fileSets = listOf(
                LocalStorageFileSet(
                    name = FILE_SET_MANIFEST,
                    official = files.manifest,
                    draft = draft.resolve("state_tree_pack.json").toAbsolutePath().normalize()
                )
            ),
            operationDraft = operation.resolve("state_tree_pack.operation.properties").toAbsolutePath().normalize(),
            journal = operationJournal(),
            label = "state_tree:$treeId:manifest"
        )
    }

    /**
     * Mirrors treeDirectory, using the draft root instead of the official root.
     */
    private fun draftTreeDirectory(treeId: ResourceLocation): Path {
        val parts = pathParts(treeId)
        return namespaceBase(LocalPackLayout.draftRoot("default", LocalStorageBoard.STATE_TREE), parts.namespace)
            .resolve(parts.treeSegments.joinToString("/"))
            .toAbsolutePath()
            .normalize()
    }

    /**
     * Mirrors treeDirectory, using the operations root; operation files for a tree live here.
     */
    private fun operationTreeDirectory(treeId: ResourceLocation): Path {
        val parts = pathParts(treeId)
        return namespaceBase(LocalPackLayout.operationsRoot("default", LocalStorageBoard.STATE_TREE), parts.namespace)
            .resolve(parts.treeSegments.joinToString("/"))
            .toAbsolutePath()
            .normalize()
    }

    /**
     * Only called from packageStorageFiles, after that method has checked that the tree has a
     * package.
     */
    private fun draftPackageDirectory(treeId: ResourceLocation): Path {
        val parts = pathParts(treeId)
        return namespaceBase(LocalPackLayout.draftRoot("default", LocalStorageBoard.STATE_TREE), parts.namespace)
            .resolve(safePackageSegment(parts.packageId ?: "default_npc"))
            .toAbsolutePath()
            .normalize()
    }

    private fun operationPackageDirectory(treeId: ResourceLocation): Path {
        val parts = pathParts(treeId)
        return namespaceBase(LocalPackLayout.operationsRoot("default", LocalStorageBoard.STATE_TREE), parts.namespace)
            .resolve(safePackageSegment(parts.packageId ?: "default_npc"))
            .toAbsolutePath()
            .normalize()
    }

    /**
     * Same dbe_npc rule as treeDirectory: that namespace sits at the root itself, and others go
     * under namespaces.
     */
    private fun namespaceBase(root: Path, namespace: String): Path =
        if (namespace == "dbe_npc") root else root.resolve("namespaces").resolve(namespace).toAbsolutePath().normalize()

    private fun safePackageSegment(packageId: String): String =
        packageId
            .replace('\\', '/')
            .trim('/')
            .split('/')
            .map { it.trim() }
            .filter { it.isNotBlank() && it != "." && it != ".." }
            .joinToString("_")
            .ifBlank { "default_npc" }

    /**
     * One journal for the whole board, shared by every storage set this object builds.
     */
    private fun operationJournal(): Path =
        LocalPackLayout.operationsRoot("default", LocalStorageBoard.STATE_TREE).resolve("operations.jsonl").toAbsolutePath().normalize()

    /**
     * ensurePack runs before each new store is built on the pack root.
     */
    private fun fileStore(): LocalFileStore {
        LocalPackRoots.ensurePack()
        return LocalFileStore(LocalPackRoots.root())
    }

    /**
     * Returns null when LocalPackAccess.read yields null; callers turn that into false, an empty
     * list or a direct fallback.
     */
    internal fun <T> withOfficialRead(action: () -> T): T? =
        LocalPackAccess.read("default") { action() }

    fun <T> withOfficialTransaction(action: () -> T): T = LocalPackAccess.mutate("default") { action() }

    /**
     * Hands the callback to the default pack's publish hook; LocalPackAccess decides when it runs.
     */
    fun afterOfficialCommit(action: () -> Unit) = LocalPackAccess.afterPublish("default", action)

    private fun stateTreeSegments(treeId: ResourceLocation): List<String> =
        StateTreeIdRules.treeSegments(treeId)

    private fun rootLimitFor(directory: Path): Path =
        root().toAbsolutePath().normalize()

    /**
     * Deletes start and then its parents one by one, while each one stays below stopAt and is a
     * directory. deleteIfExists throws on a non-empty folder, runCatching turns that into false,
     * and the loop stops. Returns true if at least one folder was removed.
     */
    private fun deleteEmptyParents(start: Path, stopAt: Path): Boolean {
        var current = start.toAbsolutePath().normalize()
        val limit = stopAt.toAbsolutePath().normalize()
        var deleted = false
        while (current.startsWith(limit) && current != limit && Files.isDirectory(current)) {
            val removed = runCatching { Files.deleteIfExists(current) }.getOrDefault(false)
            if (!removed) break
            deleted = true
            current = current.parent ?: break
        }
        return deleted
    }

    /**
     * Turns a folder path relative to the root back into an id. namespaces/mymod/village/guard
     * gives mymod:state_trees/village/guard, while namespaces/mymod alone has fewer than three
     * parts and gives null. Other paths use dbe_npc with a leading dbe_npc folder dropped, so
     * village/guard gives dbe_npc:state_trees/village/guard.
     */
    private fun modernTreeId(relative: String): String? {
        val parts = relative.replace('\\', '/').trim('/').split('/').filter { it.isNotBlank() }
        if (parts.isEmpty()) {
            return null
        }
        if (parts.first() == "namespaces") {
            if (parts.size < 3) {
                return null
            }
            val namespace = parts[1]
            val path = parts.drop(2).joinToString("/")
            return if (namespace.isNotBlank() && path.isNotBlank()) {
                ResourceLocation.fromNamespaceAndPath(namespace, "state_trees/$path").toString()
            } else {
                null
            }
        }
        val namespace = "dbe_npc"
        val path = if (parts.first() == "dbe_npc" && parts.size >= 2) parts.drop(1).joinToString("/") else parts.joinToString("/")
        return if (namespace.isNotBlank() && path.isNotBlank()) {
            ResourceLocation.fromNamespaceAndPath(namespace, "state_trees/$path").toString()
        } else {
            null
        }
    }

    data class StateTreeFiles(val directory: Path, val scxml: Path, val sidecar: Path)

    data class StateTreePackageFiles(
        val directory: Path,
        val manifest: Path
    )

    /**
     * The three derived values are computed once, at construction. With segments village and
     * guard, the package is village and the local id is guard. A single segment guard has no
     * package and local id guard, and an empty list gives local id main.
     */
    data class StateTreePathParts(val namespace: String, val treeSegments: List<String>) {
        val isPackaged: Boolean = treeSegments.size >= 2
        val packageId: String? = if (isPackaged) treeSegments.first() else null
        val treeLocalId: String = (if (isPackaged) treeSegments.drop(1).joinToString("/") else treeSegments.joinToString("/")).ifBlank { "main" }
    }
}
