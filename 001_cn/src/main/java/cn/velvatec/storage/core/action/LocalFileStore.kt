/*
 * Keeps named groups of local files, each with an official file, a draft file and optional
 * generated and temporary files. Writes land in drafts until a commit moves them over the official
 * files. Every public method first passes its paths through guarded, which makes them absolute and
 * rejects any path outside the allowed root when one is set. Delete and rename are staged as a
 * properties marker that commitDraftFiles reads back. Changes are appended to an optional journal,
 * and the Transactional variants snapshot affected files and write them back if the call throws.
 */
package cn.velvatec.storage.core.action

import cn.velvatec.storage.core.base.LocalStorageFileSet
import cn.velvatec.storage.core.base.LocalStorageFileSetStatus
import cn.velvatec.storage.core.base.LocalStorageFiles
import cn.velvatec.storage.core.base.LocalStorageFilesStatus
import cn.velvatec.storage.core.base.LocalStoragePrecheckResult

import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.Properties
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isDirectory

/**
 * Without an allowed root, paths are normalized but never checked for containment, stored paths
 * are always absolute, and empty directories are never cleaned up.
 */
public class LocalFileStore(private val allowedRoot: Path? = null) {
    /**
     * Normalized once so that the startsWith checks in guarded, storedPath, decodeStoredPath and
     * cleanupEmptyParents compare paths of the same form. Path.startsWith matches whole name
     * elements, so /data/rootx does not count as being under /data/root.
     */
    private val root = allowedRoot?.toAbsolutePath()?.normalize()

    public fun status(target: LocalStorageFiles): LocalStorageFilesStatus {
        val guarded = guarded(target)
        // Each flag is true when any set has that file. Each timestamp is the latest among the
        // sets that have the file, or null when none do; official times of 10:00 and 11:00 across
        // two sets report 11:00.
        val fileSets = guarded.fileSets.map { it.status() }
        return LocalStorageFilesStatus(
            officialExists = fileSets.any { it.officialExists },
            draftExists = fileSets.any { it.draftExists },
            generatedExists = fileSets.any { it.generatedExists },
            temporaryExists = fileSets.any { it.temporaryExists },
            operationDraftExists = guarded.operationDraft?.exists() == true,
            officialModifiedAt = fileSets.mapNotNull { it.officialModifiedAt }.maxOrNull(),
            draftModifiedAt = fileSets.mapNotNull { it.draftModifiedAt }.maxOrNull(),
            files = fileSets,
        )
    }

    public fun hasOperationDraft(target: LocalStorageFiles): Boolean = guarded(target).operationDraft?.exists() == true

    /**
     * Only normalizes the paths and checks the root; nothing on disk is touched. Any throwable
     * becomes a failed result carrying its message, or the exception's simple class name when the
     * message is null.
     */
    public fun checkWritable(target: LocalStorageFiles): LocalStoragePrecheckResult {
        return try {
            guarded(target)
            LocalStoragePrecheckResult.OK
        } catch (e: Throwable) {
            LocalStoragePrecheckResult.failed(e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * Runs the same checks stageCopy makes before copying, but copies nothing, so a later
     * stageCopy can still fail if the disk changes in between.
     */
    public fun checkCopy(source: LocalStorageFiles, target: LocalStorageFiles): LocalStoragePrecheckResult {
        return try {
            requireStageTargetReady(guarded(source), guarded(target), "Copy")
            LocalStoragePrecheckResult.OK
        } catch (e: Throwable) {
            LocalStoragePrecheckResult.failed(e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * Runs the same checks stageRename makes before copying, without copying or writing a marker.
     */
    public fun checkRename(source: LocalStorageFiles, target: LocalStorageFiles): LocalStoragePrecheckResult {
        return try {
            requireStageTargetReady(guarded(source), guarded(target), "Rename")
            LocalStoragePrecheckResult.OK
        } catch (e: Throwable) {
            LocalStoragePrecheckResult.failed(e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * The single-file readers require exactly one file set, decode the bytes as UTF-8 and return
     * null for an absent file. The generated and temporary readers also return null when that path
     * is not configured.
     */
    public fun readOfficial(target: LocalStorageFiles): String? = readBytes(singleSet(guarded(target)).official)?.toString(StandardCharsets.UTF_8)

    public fun readDraft(target: LocalStorageFiles): String? = readBytes(singleSet(guarded(target)).draft)?.toString(StandardCharsets.UTF_8)

    public fun readGenerated(target: LocalStorageFiles): String? = singleSet(guarded(target)).generated?.let { readBytes(it) }?.toString(StandardCharsets.UTF_8)

    public fun readTemporary(target: LocalStorageFiles): String? = singleSet(guarded(target)).temporary?.let { readBytes(it) }?.toString(StandardCharsets.UTF_8)

    /**
     * Keyed by file set name with a null value for each missing file, so every configured set
     * appears in the map even when none of its files exist.
     */
    public fun readOfficialFiles(target: LocalStorageFiles): Map<String, String?> = readOfficialFileBytes(target).mapValues { (_, content) ->
        content?.toString(StandardCharsets.UTF_8)
    }

    public fun readDraftFiles(target: LocalStorageFiles): Map<String, String?> = readDraftFileBytes(target).mapValues { (_, content) ->
        content?.toString(StandardCharsets.UTF_8)
    }

    public fun readOfficialFileBytes(target: LocalStorageFiles): Map<String, ByteArray?> = guarded(target).fileSets.associate { it.name to readBytes(it.official) }

    public fun readDraftFileBytes(target: LocalStorageFiles): Map<String, ByteArray?> = guarded(target).fileSets.associate { it.name to readBytes(it.draft) }

    /**
     * The String writers encode as UTF-8 and delegate to the byte versions, which hold the journal
     * logic.
     */
    public fun writeDraft(target: LocalStorageFiles, content: String) {
        writeDraftBytes(target, content.toByteArray(StandardCharsets.UTF_8))
    }

    public fun writeGenerated(target: LocalStorageFiles, content: String): Boolean = writeGeneratedBytes(target, content.toByteArray(StandardCharsets.UTF_8))

    public fun writeTemporary(target: LocalStorageFiles, content: String): Boolean = writeTemporaryBytes(target, content.toByteArray(StandardCharsets.UTF_8))

    public fun writeDraftFiles(target: LocalStorageFiles, contents: Map<String, String>): Set<String> {
        return writeDraftFileBytes(target, contents.mapValues { (_, content) ->
            content.toByteArray(StandardCharsets.UTF_8)
        })
    }

    /**
     * Same as writeDraftFiles, but the previous draft contents are restored if any write throws.
     */
    public fun writeDraftFilesTransactional(target: LocalStorageFiles, contents: Map<String, String>): Set<String> {
        return writeDraftFileBytesTransactional(target, contents.mapValues { (_, content) ->
            content.toByteArray(StandardCharsets.UTF_8)
        })
    }

    public fun writeGeneratedFiles(target: LocalStorageFiles, contents: Map<String, String>): Set<String> {
        return writeGeneratedFileBytes(target, contents.mapValues { (_, content) ->
            content.toByteArray(StandardCharsets.UTF_8)
        })
    }

    public fun writeTemporaryFiles(target: LocalStorageFiles, contents: Map<String, String>): Set<String> {
        return writeTemporaryFileBytes(target, contents.mapValues { (_, content) ->
            content.toByteArray(StandardCharsets.UTF_8)
        })
    }

    /**
     * Unknown names fail before any file is written, but a failure partway through leaves the
     * earlier drafts written. The journal line is appended only after every write succeeds, and it
     * lists the names in the iteration order of contents.
     */
    public fun writeDraftFileBytes(target: LocalStorageFiles, contents: Map<String, ByteArray>): Set<String> {
        val guarded = guarded(target)
        return writeFiles(guarded, contents) { it.draft }.also {
            appendJournalIfChanged(
                guarded,
                LocalFileOperation.WRITE_DRAFT,
                changed = it,
            )
        }
    }

    /**
     * Only the draft paths named in contents are snapshotted, so a rollback rewrites or deletes
     * only those files.
     */
    public fun writeDraftFileBytesTransactional(target: LocalStorageFiles, contents: Map<String, ByteArray>): Set<String> {
        val guarded = guarded(target)
        val fileSetByName = guarded.fileSets.associateBy { it.name }
        // Checked before the snapshot so an unknown name fails with a clear message, not a
        // NoSuchElementException from getValue below.
        requireKnownFileSets(contents.keys, fileSetByName.keys)
        val snapshot = contents.keys
            .map { name -> fileSetByName.getValue(name).draft }
            .snapshot()
        return try {
            // guarded runs again inside on paths that are already absolute and normalized, which
            // leaves them unchanged.
            writeDraftFileBytes(guarded, contents)
        } catch (failure: Throwable) {
            rollback(snapshot, failure)
        }
    }

    /**
     * Names whose set has no generated path are skipped and left out of the result, so an empty
     * result can also mean nothing was configured.
     */
    public fun writeGeneratedFileBytes(target: LocalStorageFiles, contents: Map<String, ByteArray>): Set<String> {
        val guarded = guarded(target)
        return writeOptionalFiles(guarded, contents) { it.generated }.also {
            appendJournalIfChanged(
                guarded,
                LocalFileOperation.WRITE_GENERATED,
                changed = it,
            )
        }
    }

    public fun writeTemporaryFileBytes(target: LocalStorageFiles, contents: Map<String, ByteArray>): Set<String> {
        val guarded = guarded(target)
        return writeOptionalFiles(guarded, contents) { it.temporary }.also {
            appendJournalIfChanged(
                guarded,
                LocalFileOperation.WRITE_TEMPORARY,
                changed = it,
            )
        }
    }

    /**
     * Always journals one WRITE_DRAFT entry with the set name as detail.
     */
    public fun writeDraftBytes(target: LocalStorageFiles, content: ByteArray) {
        val guarded = guarded(target)
        val fileSet = singleSet(guarded)
        fileSet.draft.writeAtomically(content)
        appendJournal(guarded, LocalFileOperation.WRITE_DRAFT, detail = fileSet.name)
    }

    /**
     * Returns false without writing or journaling when the set has no generated path;
     * writeTemporaryBytes does the same for the temporary path.
     */
    public fun writeGeneratedBytes(target: LocalStorageFiles, content: ByteArray): Boolean {
        val guarded = guarded(target)
        val fileSet = singleSet(guarded)
        val generated = fileSet.generated ?: return false
        generated.writeAtomically(content)
        appendJournal(guarded, LocalFileOperation.WRITE_GENERATED, detail = fileSet.name)
        return true
    }

    public fun writeTemporaryBytes(target: LocalStorageFiles, content: ByteArray): Boolean {
        val guarded = guarded(target)
        val fileSet = singleSet(guarded)
        val temporary = fileSet.temporary ?: return false
        temporary.writeAtomically(content)
        appendJournal(guarded, LocalFileOperation.WRITE_TEMPORARY, detail = fileSet.name)
        return true
    }

    /**
     * True when at least one draft was moved or, for a staged delete, at least one file was
     * removed.
     */
    public fun commitDraft(target: LocalStorageFiles): Boolean = commitDraftFiles(target).isNotEmpty()

    /**
     * The pending marker selects the path. DELETE removes every file of every set, drafts
     * included, plus the marker, and commits nothing. Otherwise each existing draft replaces its
     * official file, and a RENAME marker then deletes all files of the recorded source. Sets
     * without a draft keep their official file.
     */
    public fun commitDraftFiles(target: LocalStorageFiles): Set<String> {
        val guarded = guarded(target)
        // Source paths read from the marker are guarded again, so a source outside the root is
        // rejected before any file is moved or deleted.
        val operation = guarded.readPendingOperation()?.let { pending ->
            pending.copy(source = pending.source?.let { this.guarded(it) })
        }
        // The marker is removed only after deleteFiles finishes, so a failure while deleting
        // leaves the marker in place.
        if (operation?.operation == PendingOperation.DELETE) {
            return deleteFiles(guarded).also { changed ->
                guarded.operationDraft?.let(Files::deleteIfExists)
                guarded.operationDraft?.parent?.cleanupEmptyParents()
                appendJournalIfChanged(
                    guarded,
                    LocalFileOperation.COMMIT_DRAFT,
                    changed = changed,
                )
            }
        }
        val changed = linkedSetOf<String>()
        guarded.fileSets.forEach { fileSet ->
            if (fileSet.draft.exists()) {
                // The official directory may not exist yet for a freshly staged copy or rename
                // target.
                fileSet.official.parent.createDirectories()
                fileSet.draft.moveReplacing(fileSet.official)
                // Removes draft directories left empty by the move, up to but not including the
                // root.
                fileSet.draft.parent.cleanupEmptyParents()
                changed += fileSet.name
            }
        }
        if (operation?.operation == PendingOperation.RENAME) {
            // Source deletion runs after all moves, so the source files still exist if a move
            // throws. They are removed even when no target draft existed to move.
            operation?.source?.let(::deleteFiles)
            guarded.operationDraft?.let(Files::deleteIfExists)
            guarded.operationDraft?.parent?.cleanupEmptyParents()
        }
        appendJournalIfChanged(
            guarded,
            LocalFileOperation.COMMIT_DRAFT,
            changed = changed,
        )
        return changed
    }

    /**
     * The snapshot covers all target paths including the marker, plus the rename source's paths
     * when a RENAME is pending, so a failed commit restores both sides. The journal is not in the
     * snapshot.
     */
    public fun commitDraftFilesTransactional(target: LocalStorageFiles): Set<String> {
        val guarded = guarded(target)
        val operation = guarded.readPendingOperation()
        // This first read only decides which extra paths to snapshot; commitDraftFiles reads the
        // marker again itself.
        val sourcePaths = operation?.source?.let { this.guarded(it) }?.storagePaths().orEmpty()
        val snapshot = (guarded.storagePaths() + sourcePaths).snapshot()
        return try {
            commitDraftFiles(guarded)
        } catch (failure: Throwable) {
            rollback(snapshot, failure)
        }
    }

    public fun discardDraft(target: LocalStorageFiles): Boolean = discardDraftFiles(target).isNotEmpty()

    /**
     * Removing the marker counts as changing every set, so discarding a staged delete with no
     * drafts still reports all set names and journals DISCARD_DRAFT.
     */
    public fun discardDraftFiles(target: LocalStorageFiles): Set<String> {
        val guarded = guarded(target)
        val changed = linkedSetOf<String>()
        guarded.fileSets.forEach { fileSet ->
            if (fileSet.draft.deleteIfExists()) {
                fileSet.draft.parent.cleanupEmptyParents()
                changed += fileSet.name
            }
        }
        if (guarded.operationDraft?.deleteIfExists() == true) {
            guarded.operationDraft?.parent?.cleanupEmptyParents()
            changed += guarded.fileSets.map { it.name }
        }
        appendJournalIfChanged(
            guarded,
            LocalFileOperation.DISCARD_DRAFT,
            changed = changed,
        )
        return changed
    }

    /**
     * Does not look for an existing marker; writing replaces its content. Throws
     * IllegalStateException when no operation draft path is configured. The result lists every
     * configured name, although no file changes until commit.
     */
    public fun stageDelete(target: LocalStorageFiles): Set<String> {
        val guarded = guarded(target)
        guarded.writePendingOperation(PendingOperation.DELETE)
        val changed = guarded.fileSets.map { it.name }.toCollection(linkedSetOf())
        appendJournalIfChanged(
            guarded,
            LocalFileOperation.STAGE_DELETE,
            changed = changed,
        )
        return changed
    }

    /**
     * No marker is written, so a normal commit of the target's drafts makes the copy permanent and
     * leaves the source in place.
     */
    public fun stageCopy(source: LocalStorageFiles, target: LocalStorageFiles): Set<String> {
        val guardedSource = guarded(source)
        val guardedTarget = guarded(target)
        requireStageTargetReady(guardedSource, guardedTarget, action = "Copy")
        val changed = copyCurrentContentToDraft(guardedSource, guardedTarget)
        appendJournalIfChanged(
            guardedTarget,
            LocalFileOperation.STAGE_COPY,
            changed = changed,
        )
        return changed
    }

    /**
     * Only target paths are snapshotted because stageCopy creates only target drafts; a rollback
     * deletes drafts that were absent before.
     */
    public fun stageCopyTransactional(source: LocalStorageFiles, target: LocalStorageFiles): Set<String> {
        val guardedTarget = guarded(target)
        val snapshot = guardedTarget.storagePaths().snapshot()
        return try {
            stageCopy(source, guardedTarget)
        } catch (failure: Throwable) {
            rollback(snapshot, failure)
        }
    }

    /**
     * The RENAME marker and journal line are written only when something was copied, so a source
     * with no content stages nothing and returns an empty set. The marker records the source paths
     * that commitDraftFiles later deletes.
     */
    public fun stageRename(source: LocalStorageFiles, target: LocalStorageFiles): Set<String> {
        val guardedSource = guarded(source)
        val guardedTarget = guarded(target)
        requireStageTargetReady(guardedSource, guardedTarget, action = "Rename")
        return copyCurrentContentToDraft(guardedSource, guardedTarget).also { changed ->
            if (changed.isNotEmpty()) {
                guardedTarget.writePendingOperation(PendingOperation.RENAME, source = guardedSource)
                appendJournalIfChanged(
                    guardedTarget,
                    LocalFileOperation.STAGE_RENAME,
                    changed = changed,
                )
            }
        }
    }

    public fun stageRenameTransactional(source: LocalStorageFiles, target: LocalStorageFiles): Set<String> {
        val guardedTarget = guarded(target)
        // The marker path is part of the snapshot, so a failure after the marker is written
        // deletes it again.
        val snapshot = guardedTarget.storagePaths().snapshot()
        return try {
            stageRename(source, guardedTarget)
        } catch (failure: Throwable) {
            rollback(snapshot, failure)
        }
    }

    /**
     * Returns the raw lines in file order; empty when no journal is configured or nothing has been
     * written yet.
     */
    public fun journalLines(target: LocalStorageFiles): List<String> {
        val journal = guarded(target).journal ?: return emptyList()
        if (!journal.exists()) return emptyList()
        return Files.readAllLines(journal, StandardCharsets.UTF_8)
    }

    /**
     * The same paths as allPaths minus the journal; used for snapshots, so a rollback never
     * rewrites the journal.
     */
    private fun LocalStorageFiles.storagePaths(): List<Path> = buildList {
        fileSets.forEach { fileSet ->
            add(fileSet.official)
            add(fileSet.draft)
            fileSet.generated?.let(::add)
            fileSet.temporary?.let(::add)
        }
        operationDraft?.let(::add)
    }

    private fun LocalStorageFileSet.status(): LocalStorageFileSetStatus = LocalStorageFileSetStatus(
        name = name,
        officialExists = official.exists(),
        draftExists = draft.exists(),
        generatedExists = generated?.exists() == true,
        temporaryExists = temporary?.exists() == true,
        officialModifiedAt = official.modifiedAt(),
        draftModifiedAt = draft.modifiedAt(),
    )

    private fun readBytes(file: Path): ByteArray? = if (file.exists()) Files.readAllBytes(file) else null

    private fun writeFiles(
        target: LocalStorageFiles,
        contents: Map<String, ByteArray>,
        resolve: (LocalStorageFileSet) -> Path,
    ): Set<String> {
        val fileSetByName = target.fileSets.associateBy { it.name }
        requireKnownFileSets(contents.keys, fileSetByName.keys)
        return contents.map { (name, content) ->
            val fileSet = fileSetByName.getValue(name)
            resolve(fileSet).writeAtomically(content)
            name
        }.toCollection(linkedSetOf())
    }

    private fun writeOptionalFiles(
        target: LocalStorageFiles,
        contents: Map<String, ByteArray>,
        resolve: (LocalStorageFileSet) -> Path?,
    ): Set<String> {
        val fileSetByName = target.fileSets.associateBy { it.name }
        requireKnownFileSets(contents.keys, fileSetByName.keys)
        return contents.mapNotNull { (name, content) ->
            val fileSet = fileSetByName.getValue(name)
            val path = resolve(fileSet) ?: return@mapNotNull null
            path.writeAtomically(content)
            name
        }.toCollection(linkedSetOf())
    }

    /**
     * Sets with no source content are skipped, so their target files are not checked and may
     * already exist.
     */
    private fun requireStageTargetReady(source: LocalStorageFiles, target: LocalStorageFiles, action: String) {
        requireMatchingFileSets(source, target, action = action)
        // An existing marker blocks staging, so a copy or rename cannot overwrite a staged delete
        // or rename.
        if (target.operationDraft?.exists() == true) {
            throw IllegalArgumentException("$action target already has a pending operation.")
        }
        val targetByName = target.fileSets.associateBy { it.name }
        source.fileSets.forEach { sourceFileSet ->
            val targetFileSet = targetByName.getValue(sourceFileSet.name)
            val content = sourceFileSet.currentContent() ?: return@forEach
            // Both target files must be absent so the plain Files.copy below does not hit an
            // existing draft and the later commit does not replace an existing official file.
            require(!targetFileSet.official.exists()) { "$action target official file already exists." }
            require(!targetFileSet.draft.exists()) { "$action target draft file already exists." }
            require(!content.samePath(targetFileSet.draft)) { "$action target must be different from source." }
        }
    }

    /**
     * Files.copy without REPLACE_EXISTING throws if the draft exists, which
     * requireStageTargetReady rules out first. A failure partway through leaves the earlier copies
     * in place.
     */
    private fun copyCurrentContentToDraft(source: LocalStorageFiles, target: LocalStorageFiles): Set<String> {
        val targetByName = target.fileSets.associateBy { it.name }
        return source.fileSets.mapNotNull { sourceFileSet ->
            val targetFileSet = targetByName.getValue(sourceFileSet.name)
            val content = sourceFileSet.currentContent() ?: return@mapNotNull null
            targetFileSet.draft.parent.createDirectories()
            Files.copy(content, targetFileSet.draft)
            sourceFileSet.name
        }.toCollection(linkedSetOf())
    }

    /**
     * An existing draft takes priority over the official file, so staging copies the newest
     * written content, not the committed one.
     */
    private fun LocalStorageFileSet.currentContent(): Path? = when {
        draft.exists() -> draft
        official.exists() -> official
        else -> null
    }

    private fun deleteFiles(target: LocalStorageFiles): Set<String> {
        val changed = linkedSetOf<String>()
        target.fileSets.forEach { fileSet ->
            val deleted = fileSet.official.deleteIfExists() or
                fileSet.draft.deleteIfExists() or
                (fileSet.generated?.deleteIfExists() == true) or
                (fileSet.temporary?.deleteIfExists() == true)
            if (deleted) changed += fileSet.name
            // Cleanup runs for every set even when nothing was deleted, pruning empty directories
            // under the root.
            fileSet.official.parent.cleanupEmptyParents()
            fileSet.draft.parent.cleanupEmptyParents()
            fileSet.generated?.parent?.cleanupEmptyParents()
            fileSet.temporary?.parent?.cleanupEmptyParents()
        }
        return changed
    }

    private fun Path.writeAtomically(content: ByteArray) {
        parent.createDirectories()
        // The temp file sits in the target's own directory, so the final move stays on one file
        // system and can be atomic.
        val temp = Files.createTempFile(parent, ".${fileName}.", ".tmp")
        try {
            Files.write(temp, content)
            temp.moveReplacing(this)
        } finally {
            // After a successful move the temp file is gone and this does nothing; after a failed
            // write or move it removes the leftover.
            temp.deleteIfExists()
        }
    }

    /**
     * Paths are normalized and deduplicated, so a path listed twice is captured once; null marks a
     * file that was absent.
     */
    private fun Iterable<Path>.snapshot(): FileSnapshot = FileSnapshot(
        map { it.toAbsolutePath() }.map { it.normalize() }.distinct().associateWith { path ->
            if (path.exists()) Files.readAllBytes(path) else null
        },
    )

    /**
     * Returns Nothing, so callers can use it as the catch branch of a try expression. A restore
     * failure is attached as suppressed, and the original failure is what propagates.
     */
    private fun LocalFileStore.rollback(snapshot: FileSnapshot, failure: Throwable): Nothing {
        try {
            restore(snapshot)
        } catch (restoreFailure: Throwable) {
            failure.addSuppressed(restoreFailure)
        }
        throw failure
    }

    /**
     * Files absent at snapshot time are deleted. Others are rewritten atomically, which recreates
     * parent directories that cleanupEmptyParents may have removed. Directories created by the
     * failed call are left in place.
     */
    private fun LocalFileStore.restore(snapshot: FileSnapshot) {
        snapshot.contents.forEach { (path, content) ->
            if (content == null) {
                path.deleteIfExists()
            } else {
                path.writeAtomically(content)
            }
        }
    }

    private fun requireKnownFileSets(requested: Set<String>, configured: Set<String>) {
        // For example, requested {a, b} with configured {a} fails with a message listing b.
        val unknown = requested - configured
        require(unknown.isEmpty()) { "Storage file set is not configured: ${unknown.joinToString(",")}" }
    }

    private fun requireMatchingFileSets(source: LocalStorageFiles, target: LocalStorageFiles, action: String) {
        // Names are compared as sets, so order and duplicates do not matter, but a name present on
        // only one side fails.
        val sourceNames = source.fileSets.map { it.name }.toSet()
        val targetNames = target.fileSets.map { it.name }.toSet()
        require(sourceNames == targetNames) { "$action requires matching storage file sets." }
    }

    private fun Path.moveReplacing(target: Path) {
        try {
            // ATOMIC_MOVE throws an IOException subtype when the file system cannot move
            // atomically. Any IOException from this first attempt leads to a plain replacing move.
            Files.move(this, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: IOException) {
            Files.move(this, target, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * The marker is a Properties file. operation holds the enum name. For a rename it also holds
     * source.label, the comma-joined set names, and per-set keys such as source.main.official,
     * with each path in storedPath form.
     */
    private fun LocalStorageFiles.writePendingOperation(operation: PendingOperation, source: LocalStorageFiles? = null) {
        val draft = operationDraft ?: error("Storage operation draft is not configured.")
        draft.parent.createDirectories()
        val properties = Properties()
        properties.setProperty("operation", operation.name)
        source?.let {
            properties.setProperty("source.label", it.label)
            properties.setProperty("source.fileSets", it.fileSets.joinToString(",") { fileSet -> fileSet.name })
            it.fileSets.forEach { fileSet ->
                val prefix = "source.${fileSet.name}"
                properties.setProperty("$prefix.official", fileSet.official.storedPath())
                properties.setProperty("$prefix.draft", fileSet.draft.storedPath())
                fileSet.generated?.let { generated -> properties.setProperty("$prefix.generated", generated.storedPath()) }
                fileSet.temporary?.let { temporary -> properties.setProperty("$prefix.temporary", temporary.storedPath()) }
            }
        }
        // newOutputStream with no options creates or truncates the file, so a new marker fully
        // replaces an old one.
        Files.newOutputStream(draft).use { properties.store(it, null) }
    }

    /**
     * Returns null when no marker path is configured or the file is absent. A missing or unknown
     * operation value makes valueOf throw. Source paths are decoded only for RENAME.
     */
    private fun LocalStorageFiles.readPendingOperation(): PendingDraftOperation? {
        val draft = operationDraft ?: return null
        if (!draft.exists()) return null
        val properties = Properties()
        Files.newInputStream(draft).use { properties.load(it) }
        val operation = PendingOperation.valueOf(properties.getProperty("operation"))
        val source = if (operation == PendingOperation.RENAME) properties.readSourceFiles() else null
        return PendingDraftOperation(
            operation = operation,
            source = source,
        )
    }

    private fun Properties.readSourceFiles(): LocalStorageFiles {
        // Blank names are dropped, so an empty or missing source.fileSets yields a source with no
        // sets, whose deletion removes nothing.
        val names = getProperty("source.fileSets", "").split(",").filter { it.isNotBlank() }
        return LocalStorageFiles(
            label = getProperty("source.label", ""),
            fileSets = names.map { name ->
                val prefix = "source.$name"
                LocalStorageFileSet(
                    name = name,
                    official = getProperty("$prefix.official").decodeStoredPath(),
                    draft = getProperty("$prefix.draft").decodeStoredPath(),
                    generated = getProperty("$prefix.generated")?.decodeStoredPath(),
                    temporary = getProperty("$prefix.temporary")?.decodeStoredPath(),
                )
            },
        )
    }

    private fun appendJournal(target: LocalStorageFiles, operation: LocalFileOperation, detail: String = "") {
        // Does nothing when no journal is configured. Each path field joins name=path pairs with
        // semicolons, such as main=@root/docs/main.txt;extra=@root/docs/extra.txt. An unset
        // generated or temporary path leaves the value after the equals sign empty.
        val journal = target.journal ?: return
        journal.parent.createDirectories()
        val line = LocalFileJournalEntry(
            operation = operation,
            label = target.label,
            official = target.fileSets.joinToString(";") { "${it.name}=${it.official.storedPath()}" },
            draft = target.fileSets.joinToString(";") { "${it.name}=${it.draft.storedPath()}" },
            generated = target.fileSets.joinToString(";") { fileSet -> "${fileSet.name}=${fileSet.generated?.storedPath().orEmpty()}" },
            temporary = target.fileSets.joinToString(";") { fileSet -> "${fileSet.name}=${fileSet.temporary?.storedPath().orEmpty()}" },
            detail = detail,
        ).toLine()
        // CREATE with APPEND starts the file on first use and adds to its end afterwards.
        Files.writeString(journal, line + System.lineSeparator(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
    }

    private fun appendJournalIfChanged(
        target: LocalStorageFiles,
        operation: LocalFileOperation,
        changed: Set<String>,
    ) {
        // Calls that changed no set leave no journal line; detail is the changed names joined by
        // commas.
        if (changed.isEmpty()) return
        appendJournal(target, operation, detail = changed.joinToString(","))
    }

    private fun Path.modifiedAt() = if (exists()) getLastModifiedTime().toInstant() else null

    private fun guarded(target: LocalStorageFiles): LocalStorageFiles {
        // Normalization runs even without a root, so callers always get absolute paths. The
        // journal and marker paths are checked too, so every path the store touches must lie under
        // the root.
        val normalized = target.normalized()
        val guardedRoot = root ?: return normalized
        normalized.allPaths().forEach { path ->
            require(path.startsWith(guardedRoot)) { "Storage path escapes the allowed root." }
        }
        return normalized
    }

    private fun LocalStorageFiles.normalized(): LocalStorageFiles = copy(
        fileSets = fileSets.map { it.normalized() },
        operationDraft = operationDraft?.toAbsolutePath()?.normalize(),
        journal = journal?.toAbsolutePath()?.normalize(),
    )

    private fun LocalStorageFileSet.normalized(): LocalStorageFileSet = copy(
        official = official.toAbsolutePath().normalize(),
        draft = draft.toAbsolutePath().normalize(),
        generated = generated?.toAbsolutePath()?.normalize(),
        temporary = temporary?.toAbsolutePath()?.normalize(),
    )

    private fun LocalStorageFiles.allPaths(): List<Path> = buildList {
        fileSets.forEach { fileSet ->
            add(fileSet.official)
            add(fileSet.draft)
            fileSet.generated?.let(::add)
            fileSet.temporary?.let(::add)
        }
        operationDraft?.let(::add)
        journal?.let(::add)
    }

    private fun singleSet(target: LocalStorageFiles): LocalStorageFileSet {
        // Zero sets and several sets both fail here.
        require(target.fileSets.size == 1) { "Single-content action requires exactly one storage file set." }
        return target.fileSets.single()
    }

    private fun Path.samePath(other: Path): Boolean = toAbsolutePath().normalize() == other.toAbsolutePath().normalize()

    // Paths under the allowed root are stored relative to it with an "@root/" prefix.
    private fun Path.storedPath(): String {
        // With root /data/store, /data/store/a/b.txt becomes @root/a/b.txt. Backslashes are turned
        // into forward slashes. Outside the root, or with no root, the absolute normalized path is
        // stored.
        val normalized = toAbsolutePath().normalize()
        val guardedRoot = this@LocalFileStore.root
        return if (guardedRoot != null && normalized.startsWith(guardedRoot)) {
            "@root/${guardedRoot.relativize(normalized).toString().replace('\\', '/')}"
        } else {
            normalized.toString()
        }
    }

    private fun String.decodeStoredPath(): Path {
        // Absolute stored paths are not checked against the root here; commitDraftFiles checks the
        // decoded source by passing it through guarded.
        if (!startsWith("@root/")) return Path.of(this).toAbsolutePath().normalize()
        // A marker holding root-relative paths can only be read by a store that has an allowed
        // root.
        val guardedRoot = root ?: throw IllegalArgumentException("Root-relative storage operation requires an allowed root.")
        val relative = removePrefix("@root/")
        require(relative.isNotBlank()) { "Stored operation path is blank." }
        val resolved = guardedRoot.resolve(relative).normalize()
        // Because the path is normalized first, a value such as @root/../other resolves outside
        // the root and is rejected.
        require(resolved.startsWith(guardedRoot)) { "Stored operation path escapes the allowed root." }
        return resolved
    }

    private fun Path?.cleanupEmptyParents() {
        // Does nothing when no root is set. Otherwise it walks upward, deleting each empty
        // directory, and stops at the root, at the first non-empty directory or at a path that is
        // not an existing directory. With root /r and /r/a/b empty, it removes /r/a/b, then /r/a
        // if that is now empty, and stops at /r.
        val stop = root ?: return
        var current = this?.toAbsolutePath()?.normalize()
        while (current != null && current.startsWith(stop) && current != stop && current.isDirectory()) {
            // use closes the directory stream, which Files.list keeps open until it is closed.
            val empty = Files.list(current).use { stream -> !stream.findAny().isPresent }
            if (!empty) return
            current.deleteIfExists()
            current = current.parent
        }
    }

    /**
     * Only these two operations are written to the marker; a copy needs no marker.
     */
    private enum class PendingOperation {
        DELETE,
        RENAME,
    }

    private data class PendingDraftOperation(
        val operation: PendingOperation,
        val source: LocalStorageFiles?,
    )

    /**
     * Maps each normalized path to its bytes, or to null for a file that did not exist when
     * captured.
     */
    private data class FileSnapshot(val contents: Map<Path, ByteArray?>)
}
