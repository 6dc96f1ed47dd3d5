/*
 * Routes storage operations for a ref to the adapter registered for its board, which maps the ref
 * to a file set, and hands the file I/O to the shared LocalFileStore. Each mutating call first
 * runs check, which combines the adapter's precheck with a file-store check and throws
 * IllegalArgumentException with the joined messages when it fails. When the adapter sets
 * rollbackMultiFileChanges, multi-file draft writes, commits, copies and renames use the store's
 * transactional variants. Results list one change per touched file, tagged with a file kind.
 * commitDraft runs inside the backend's official mutation and queues a refresh notification
 * afterwards.
 */
package cn.velvatec.storage.core.board

import cn.velvatec.storage.core.action.LocalFileStore
import cn.velvatec.storage.core.base.LocalStorageBoard
import cn.velvatec.storage.core.base.LocalStorageFileKind
import cn.velvatec.storage.core.base.LocalStorageFiles
import cn.velvatec.storage.core.base.LocalStoragePrecheckResult
import cn.velvatec.storage.core.base.LocalStorageRef
import cn.velvatec.storage.core.refresh.LocalStorageRefreshCenter
import cn.velvatec.storage.core.sync.LocalStorageAction
import cn.velvatec.storage.core.sync.LocalStorageChange
import cn.velvatec.storage.core.sync.LocalStorageResult

class LocalBoardStorage(
    private val fileStore: LocalFileStore,
    adapters: Iterable<LocalBoardStorageAdapter>,
    private val backend: LocalBoardStorageBackend = LocalBoardStorageBackend.DIRECT,
) {
    /**
     * associateBy keeps the last adapter when two report the same board, so a later registration
     * silently replaces an earlier one.
     */
    private val adaptersByBoard = adapters.associateBy { it.board }

    /**
     * An unregistered board makes adapter() throw IllegalStateException instead of returning an
     * empty scan.
     */
    fun scan(board: LocalStorageBoard): LocalBoardStorageScanResult =
        LocalBoardStorageScanResult(board = board, refs = adapter(board).scan())

    fun check(
        ref: LocalStorageRef,
        action: LocalStorageAction,
        destination: LocalStorageRef? = null,
    ): LocalStoragePrecheckResult {
        // The non-local return inside also hands back a failing adapter precheck unchanged, so the
        // file store is never consulted in that case.
        val boardCheck = adapter(ref.board).precheck(action, ref, destination).also { if (!it.ok) return it }
        // For COPY and RENAME, a null destination or a destination on another board throws
        // IllegalArgumentException rather than producing a failed result. Every other action,
        // STATUS included, goes through checkWritable on the source files only.
        val fileCheck = when (action) {
            LocalStorageAction.COPY -> {
                val target = requireNotNull(destination) { "Copy requires a destination." }
                requireSameBoard(ref, target)
                fileStore.checkCopy(files(ref), files(target))
            }
            LocalStorageAction.RENAME -> {
                val target = requireNotNull(destination) { "Rename requires a destination." }
                requireSameBoard(ref, target)
                fileStore.checkRename(files(ref), files(target))
            }
            else -> fileStore.checkWritable(files(ref))
        }
        // The merged result is ok only if both checks passed, and it lists the adapter's messages
        // before the store's.
        return boardCheck.merge(fileCheck)
    }

    /**
     * Status skips the precheck and always reports ok = true.
     */
    fun status(ref: LocalStorageRef): LocalStorageResult =
        LocalStorageResult(ref, LocalStorageAction.STATUS, ok = true, status = fileStore.status(files(ref)))

    /**
     * Reads skip the precheck and pass the store's result through unchanged.
     */
    fun readOfficial(ref: LocalStorageRef): String? = fileStore.readOfficial(files(ref))

    fun readDraft(ref: LocalStorageRef): String? = fileStore.readDraft(files(ref))

    fun readOfficialBytes(ref: LocalStorageRef): Map<String, ByteArray?> = fileStore.readOfficialFileBytes(files(ref))

    fun readDraftBytes(ref: LocalStorageRef): Map<String, ByteArray?> = fileStore.readDraftFileBytes(files(ref))

    /**
     * A single-file draft write always reports ok with one DRAFT change that names no file.
     */
    fun writeDraft(ref: LocalStorageRef, content: String): LocalStorageResult {
        requireCheck(check(ref, LocalStorageAction.WRITE_DRAFT))
        fileStore.writeDraft(files(ref), content)
        return changed(ref, LocalStorageAction.WRITE_DRAFT, LocalStorageFileKind.DRAFT)
    }

    fun writeDraftFiles(ref: LocalStorageRef, contents: Map<String, String>): LocalStorageResult {
        requireCheck(check(ref, LocalStorageAction.WRITE_DRAFT))
        val target = files(ref)
        // Only the adapter flag chooses between the transactional and plain store call. For
        // example, if the store returns {"a", "b"}, the result carries two DRAFT changes. An empty
        // set gives ok = false with an empty message, because no message is passed here.
        val changedFiles = if (adapter(ref.board).rollbackMultiFileChanges) {
            fileStore.writeDraftFilesTransactional(target, contents)
        } else {
            fileStore.writeDraftFiles(target, contents)
        }
        return changedFiles(ref, LocalStorageAction.WRITE_DRAFT, LocalStorageFileKind.DRAFT, changedFiles)
    }

    fun writeDraftBytes(ref: LocalStorageRef, contents: Map<String, ByteArray>): LocalStorageResult {
        requireCheck(check(ref, LocalStorageAction.WRITE_DRAFT))
        val target = files(ref)
        val changedFiles = if (adapter(ref.board).rollbackMultiFileChanges) {
            fileStore.writeDraftFileBytesTransactional(target, contents)
        } else {
            fileStore.writeDraftFileBytes(target, contents)
        }
        return changedFiles(ref, LocalStorageAction.WRITE_DRAFT, LocalStorageFileKind.DRAFT, changedFiles)
    }

    fun writeGenerated(ref: LocalStorageRef, content: String): LocalStorageResult {
        requireCheck(check(ref, LocalStorageAction.WRITE_GENERATED))
        // A false return from the store gives ok = false, no changes and the configuration
        // message.
        val ok = fileStore.writeGenerated(files(ref), content)
        return changed(
            ref = ref,
            action = LocalStorageAction.WRITE_GENERATED,
            kind = LocalStorageFileKind.GENERATED,
            ok = ok,
            message = if (ok) "" else "Generated file is not configured.",
        )
    }

    fun writeGeneratedFiles(ref: LocalStorageRef, contents: Map<String, String>): LocalStorageResult {
        requireCheck(check(ref, LocalStorageAction.WRITE_GENERATED))
        // Generated multi-file writes have no transactional variant, so the adapter's rollback
        // flag has no effect here.
        val changedFiles = fileStore.writeGeneratedFiles(files(ref), contents)
        return changedFiles(
            ref = ref,
            action = LocalStorageAction.WRITE_GENERATED,
            kind = LocalStorageFileKind.GENERATED,
            fileSets = changedFiles,
            message = if (changedFiles.isEmpty()) "Generated file is not configured." else "",
        )
    }

    fun writeGeneratedBytes(ref: LocalStorageRef, contents: Map<String, ByteArray>): LocalStorageResult {
        requireCheck(check(ref, LocalStorageAction.WRITE_GENERATED))
        val changedFiles = fileStore.writeGeneratedFileBytes(files(ref), contents)
        return changedFiles(
            ref = ref,
            action = LocalStorageAction.WRITE_GENERATED,
            kind = LocalStorageFileKind.GENERATED,
            fileSets = changedFiles,
            message = if (changedFiles.isEmpty()) "Generated file is not configured." else "",
        )
    }

    fun writeTemporary(ref: LocalStorageRef, content: String): LocalStorageResult {
        requireCheck(check(ref, LocalStorageAction.WRITE_TEMPORARY))
        val ok = fileStore.writeTemporary(files(ref), content)
        return changed(
            ref = ref,
            action = LocalStorageAction.WRITE_TEMPORARY,
            kind = LocalStorageFileKind.TEMPORARY,
            ok = ok,
            message = if (ok) "" else "Temporary file is not configured.",
        )
    }

    fun writeTemporaryFiles(ref: LocalStorageRef, contents: Map<String, String>): LocalStorageResult {
        requireCheck(check(ref, LocalStorageAction.WRITE_TEMPORARY))
        // As with generated files, the rollback flag is not consulted, and an empty returned set
        // is reported as an unconfigured temporary file.
        val changedFiles = fileStore.writeTemporaryFiles(files(ref), contents)
        return changedFiles(
            ref = ref,
            action = LocalStorageAction.WRITE_TEMPORARY,
            kind = LocalStorageFileKind.TEMPORARY,
            fileSets = changedFiles,
            message = if (changedFiles.isEmpty()) "Temporary file is not configured." else "",
        )
    }

    fun writeTemporaryBytes(ref: LocalStorageRef, contents: Map<String, ByteArray>): LocalStorageResult {
        requireCheck(check(ref, LocalStorageAction.WRITE_TEMPORARY))
        val changedFiles = fileStore.writeTemporaryFileBytes(files(ref), contents)
        return changedFiles(
            ref = ref,
            action = LocalStorageAction.WRITE_TEMPORARY,
            kind = LocalStorageFileKind.TEMPORARY,
            fileSets = changedFiles,
            message = if (changedFiles.isEmpty()) "Temporary file is not configured." else "",
        )
    }

    fun commitDraft(ref: LocalStorageRef): LocalStorageResult {
        // The precheck and the commit both run inside the block passed to mutateOfficial, and the
        // block's value becomes the result. A failed precheck throws out of that block, so the
        // notification below is never queued.
        val result = backend.mutateOfficial {
            requireCheck(check(ref, LocalStorageAction.COMMIT_DRAFT))
            val target = files(ref)
            // The operation draft is sampled before committing. Only when it was present does the
            // result add an OPERATION_DRAFT change.
            val hadOperationDraft = fileStore.hasOperationDraft(target)
            val changedFiles = if (adapter(ref.board).rollbackMultiFileChanges) {
                fileStore.commitDraftFilesTransactional(target)
            } else {
                fileStore.commitDraftFiles(target)
            }
            val ok = changedFiles.isNotEmpty()
            LocalStorageResult(
                ref = ref,
                action = LocalStorageAction.COMMIT_DRAFT,
                ok = ok,
                changes = if (ok) {
                    // Each committed file yields both an OFFICIAL and a DRAFT change. For example,
                    // {"main"} with an operation draft gives three changes: OFFICIAL main, DRAFT
                    // main and OPERATION_DRAFT.
                    changes(ref, LocalStorageFileKind.OFFICIAL, changedFiles) +
                        changes(ref, LocalStorageFileKind.DRAFT, changedFiles) +
                        if (hadOperationDraft) listOf(LocalStorageChange(ref, LocalStorageFileKind.OPERATION_DRAFT)) else emptyList()
                } else {
                    emptyList()
                },
                message = if (ok) "" else "Draft file does not exist.",
            )
        }
        // The notification is queued even when the commit reported ok = false.
        backend.afterOfficialCommit {
            LocalStorageRefreshCenter.notifyAfterOfficialChange(result, reason = "local_board_commit")
        }
        return result
    }

    fun discardDraft(ref: LocalStorageRef): LocalStorageResult {
        requireCheck(check(ref, LocalStorageAction.DISCARD_DRAFT))
        // An empty returned set gives ok = false with the message "Draft file does not exist."
        val changedFiles = fileStore.discardDraftFiles(files(ref))
        return changedFiles(
            ref = ref,
            action = LocalStorageAction.DISCARD_DRAFT,
            kind = LocalStorageFileKind.DRAFT,
            fileSets = changedFiles,
            message = if (changedFiles.isEmpty()) "Draft file does not exist." else "",
        )
    }

    /**
     * Changes always hold one OPERATION_DRAFT entry, even when nothing was staged and ok is false.
     */
    fun delete(ref: LocalStorageRef): LocalStorageResult {
        requireCheck(check(ref, LocalStorageAction.DELETE))
        val changedFiles = fileStore.stageDelete(files(ref))
        return LocalStorageResult(
            ref = ref,
            action = LocalStorageAction.DELETE,
            ok = changedFiles.isNotEmpty(),
            changes = listOf(LocalStorageChange(ref, LocalStorageFileKind.OPERATION_DRAFT)),
            message = if (changedFiles.isEmpty()) "No file was marked for delete." else "",
        )
    }

    fun copy(source: LocalStorageRef, destination: LocalStorageRef): LocalStorageResult {
        // The board match is enforced here as well as inside check, so a cross-board copy fails
        // before the adapter precheck runs.
        requireSameBoard(source, destination)
        requireCheck(check(source, LocalStorageAction.COPY, destination))
        val sourceFiles = files(source)
        val destinationFiles = files(destination)
        val changedFiles = if (adapter(source.board).rollbackMultiFileChanges) {
            fileStore.stageCopyTransactional(sourceFiles, destinationFiles)
        } else {
            fileStore.stageCopy(sourceFiles, destinationFiles)
        }
        // The result is keyed to the destination, and its DRAFT changes name the files staged
        // under it.
        return LocalStorageResult(
            ref = destination,
            action = LocalStorageAction.COPY,
            ok = changedFiles.isNotEmpty(),
            changes = changes(destination, LocalStorageFileKind.DRAFT, changedFiles),
            message = if (changedFiles.isEmpty()) "No file was copied to draft." else "",
        )
    }

    fun rename(source: LocalStorageRef, destination: LocalStorageRef): LocalStorageResult {
        requireSameBoard(source, destination)
        requireCheck(check(source, LocalStorageAction.RENAME, destination))
        val sourceFiles = files(source)
        val destinationFiles = files(destination)
        val changedFiles = if (adapter(source.board).rollbackMultiFileChanges) {
            fileStore.stageRenameTransactional(sourceFiles, destinationFiles)
        } else {
            fileStore.stageRename(sourceFiles, destinationFiles)
        }
        // Unlike copy, rename always adds an OPERATION_DRAFT change for the destination, even when
        // no file was staged.
        return LocalStorageResult(
            ref = destination,
            action = LocalStorageAction.RENAME,
            ok = changedFiles.isNotEmpty(),
            changes = changes(destination, LocalStorageFileKind.DRAFT, changedFiles) +
                LocalStorageChange(destination, LocalStorageFileKind.OPERATION_DRAFT),
            message = if (changedFiles.isEmpty()) "No file was renamed to draft." else "",
        )
    }

    /**
     * When ok is false the change list is empty, so callers never see a change for a write that
     * did not happen.
     */
    private fun changed(
        ref: LocalStorageRef,
        action: LocalStorageAction,
        kind: LocalStorageFileKind,
        ok: Boolean = true,
        message: String = "",
    ): LocalStorageResult =
        LocalStorageResult(
            ref = ref,
            action = action,
            ok = ok,
            changes = if (ok) listOf(LocalStorageChange(ref, kind)) else emptyList(),
            message = message,
        )

    /**
     * ok follows from whether any file came back, and the message is kept only when the set is
     * empty.
     */
    private fun changedFiles(
        ref: LocalStorageRef,
        action: LocalStorageAction,
        kind: LocalStorageFileKind,
        fileSets: Set<String>,
        message: String = "",
    ): LocalStorageResult =
        LocalStorageResult(
            ref = ref,
            action = action,
            ok = fileSets.isNotEmpty(),
            changes = changes(ref, kind, fileSets),
            message = if (fileSets.isEmpty()) message else "",
        )

    private fun changes(
        ref: LocalStorageRef,
        kind: LocalStorageFileKind,
        fileSets: Set<String>,
    ): List<LocalStorageChange> =
        fileSets.map { LocalStorageChange(ref, kind, it) }

    /**
     * The adapter is resolved again on every call, so an unregistered board fails here with
     * IllegalStateException.
     */
    private fun files(ref: LocalStorageRef): LocalStorageFiles = adapter(ref.board).files(ref)

    private fun adapter(board: LocalStorageBoard): LocalBoardStorageAdapter =
        checkNotNull(adaptersByBoard[board]) { "Storage board is not registered: $board" }

    private fun requireSameBoard(source: LocalStorageRef, destination: LocalStorageRef) {
        // Boards are compared by identity, so two distinct but equal board instances are rejected.
        require(source.board === destination.board) { "Action must stay inside the same board." }
    }

    private fun requireCheck(result: LocalStoragePrecheckResult) {
        // The messages are joined with "; ". When there are no messages, or all are blank, the
        // generic text is used instead.
        require(result.ok) { result.messages.joinToString("; ").ifBlank { "Storage precheck failed." } }
    }

    private fun LocalStoragePrecheckResult.merge(other: LocalStoragePrecheckResult): LocalStoragePrecheckResult =
        LocalStoragePrecheckResult(
            ok = ok && other.ok,
            messages = messages + other.messages,
        )
}
