/*
 * Stores each NPC template as two files, metadata JSON and entity NBT, in the "default" local
 * pack, with a draft copy beside the official one. Each public call builds a fresh
 * LocalBoardStorage over the pack root, after ensuring the pack, and hands it a ref made of the
 * NPC board, the id and a fixed slot. The storage asks the private adapter for paths: the adapter
 * lists template folders for scans and maps a ref to its official, draft and operation-log paths.
 * Ids are cut to their last path segment before any path is built.
 */
package cn.velvatec.storage.npc

import cn.velvatec.storage.core.action.LocalFileStore
import cn.velvatec.storage.core.base.LocalStorageBoard
import cn.velvatec.storage.core.base.LocalStorageFileSet
import cn.velvatec.storage.core.base.LocalStorageFiles
import cn.velvatec.storage.core.base.LocalStorageRef
import cn.velvatec.storage.core.board.LocalBoardStorage
import cn.velvatec.storage.core.board.LocalBoardStorageAdapter
import cn.velvatec.storage.core.sync.LocalStorageResult
import cn.velvatec.storage.pack.LocalPackArchiveBackend
import cn.velvatec.storage.pack.LocalPackLayout
import cn.velvatec.storage.pack.LocalPackRoots
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

object NpcTemplateStorage {
    private const val SLOT = "template"
    private const val METADATA_SET = "metadata"
    private const val ENTITY_SET = "entity"
    private const val METADATA_FILE = "preset.json"
    private const val ENTITY_FILE = "entity.nbt"

    data class TemplateFiles(
        val metadataJson: String?,
        val entityNbt: ByteArray?
    )

    fun listTemplateIds(): List<String> = storage().scan(LocalStorageBoard.NPC).refs.map { it.id }

    fun officialDirectory(id: String): Path = adapter().officialDirectory(id)

    fun officialRoot(): Path = officialRoot(ensurePack = true)

    /**
     * A template counts as existing only when its entity set is present officially; metadata alone
     * is not enough, and a missing status gives false.
     */
    fun exists(id: String): Boolean {
        val status = storage().status(ref(id)).status ?: return false
        return status.files.any { it.name == ENTITY_SET && it.officialExists }
    }

    /**
     * The storage returns bytes keyed by set name, so a set with no official file becomes a null
     * field; metadata is decoded as UTF-8.
     */
    fun read(id: String): TemplateFiles {
        val files = storage().readOfficialBytes(ref(id))
        return TemplateFiles(
            metadataJson = files[METADATA_SET]?.toString(StandardCharsets.UTF_8),
            entityNbt = files[ENTITY_SET]
        )
    }

    /**
     * Both sets are staged in the draft location together; commit later copies them to the
     * official location, and discard drops them.
     */
    fun writeDraft(id: String, metadataJson: String, entityNbt: ByteArray): LocalStorageResult = storage().writeDraftBytes(
        ref(id),
        mapOf(
            METADATA_SET to metadataJson.toByteArray(StandardCharsets.UTF_8),
            ENTITY_SET to entityNbt
        )
    )

    fun commit(id: String): LocalStorageResult = storage().commitDraft(ref(id))

    fun discard(id: String): LocalStorageResult = storage().discardDraft(ref(id))

    fun stageDelete(id: String): LocalStorageResult = storage().delete(ref(id))

    private fun ref(id: String): LocalStorageRef = LocalStorageRef(LocalStorageBoard.NPC, id, SLOT)

    /**
     * A new storage, adapter and archive backend are built on every call, so no state is kept
     * between calls; ensurePack runs before root() is read.
     */
    private fun storage(): LocalBoardStorage {
        LocalPackRoots.ensurePack()
        return LocalBoardStorage(LocalFileStore(LocalPackRoots.root()), listOf(adapter()), LocalPackArchiveBackend("default"))
    }

    private fun adapter(): NpcTemplateStorageAdapter = NpcTemplateStorageAdapter()

    /**
     * The adapter's scan passes false so that listing does not trigger ensurePack; the public
     * overload passes true.
     */
    private fun officialRoot(ensurePack: Boolean): Path {
        if (ensurePack) {
            LocalPackRoots.ensurePack()
        }
        return LocalPackLayout.officialRoot("default", LocalStorageBoard.NPC)
    }

    private class NpcTemplateStorageAdapter : LocalBoardStorageAdapter {
        override val board: LocalStorageBoard = LocalStorageBoard.NPC

        /**
         * A missing root yields an empty list, folders without an entity.nbt are skipped, and the
         * folder name is taken as the id as is. Sorting by id gives a stable order.
         */
        override fun scan(): List<LocalStorageRef> {
            val root = officialRoot(ensurePack = false)
            if (!Files.isDirectory(root)) {
                return emptyList()
            }
            return Files.list(root).use { stream ->
                stream
                    .filter { Files.isDirectory(it) }
                    .filter { Files.isRegularFile(it.resolve(ENTITY_FILE)) }
                    .map { LocalStorageRef(LocalStorageBoard.NPC, it.name, SLOT) }
                    .toList()
                    .sortedBy { it.id }
            }
        }

        /**
         * Example: id "a/b" becomes "b", giving official <officialRoot>/b/preset.json, draft
         * <draftRoot>/b/preset.json, a per-id operation file under <operationsRoot>/b, a shared
         * operations.jsonl and the key "npc_template:b".
         */
        override fun files(ref: LocalStorageRef): LocalStorageFiles {
            require(ref.board == LocalStorageBoard.NPC) { "NPC template storage board mismatch." }
            val id = safeTemplateId(ref.id)
            val official = officialDirectory(id)
            val draft = LocalPackLayout.draftRoot("default", LocalStorageBoard.NPC).resolve(id).toAbsolutePath().normalize()
            val operation = LocalPackLayout.operationsRoot("default", LocalStorageBoard.NPC).resolve(id).toAbsolutePath().normalize()
            return LocalStorageFiles(
                listOf(
                    LocalStorageFileSet(
                        METADATA_SET,
                        official.resolve(METADATA_FILE).toAbsolutePath().normalize(),
                        draft.resolve(METADATA_FILE).toAbsolutePath().normalize()
                    ),
                    LocalStorageFileSet(
                        ENTITY_SET,
                        official.resolve(ENTITY_FILE).toAbsolutePath().normalize(),
                        draft.resolve(ENTITY_FILE).toAbsolutePath().normalize()
                    )
                ),
                operation.resolve("template.operation.properties").toAbsolutePath().normalize(),
                operationsRoot().resolve("operations.jsonl").toAbsolutePath().normalize(),
                "npc_template:$id"
            )
        }

        /**
         * This calls the outer public officialRoot(), so resolving a directory also runs
         * ensurePack.
         */
        fun officialDirectory(id: String): Path = officialRoot().resolve(safeTemplateId(id)).toAbsolutePath().normalize()

        private fun operationsRoot(): Path = LocalPackLayout.operationsRoot("default", LocalStorageBoard.NPC)

        // Keeps only the last path segment so an id cannot point outside the template root.
        private fun safeTemplateId(raw: String): String {
            // Example: " ..\x\y/ " becomes "../x/y/", then "../x/y", splits to [.., x, y], and
            // keeps "y"; a blank or slash-only id becomes "default".
            val clean = raw.trim().replace('\\', '/')
                .trim('/')
                .split('/')
                .lastOrNull()
                ?.trim()
                ?.ifBlank { null }
                ?: "default"
            // The last segment can still be a dot name, as in "a/..", which would resolve to the
            // parent of the root, so it is rejected.
            require(clean != "." && clean != "..") { "NPC template id escapes root." }
            return clean
        }
    }
}
