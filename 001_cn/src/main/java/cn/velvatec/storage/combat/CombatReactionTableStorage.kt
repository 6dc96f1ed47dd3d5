/*
 * Stores combat reaction tables as one `table.json` per id inside a pack, through a board storage
 * built from one adapter and a pack archive backend. Reads decode the JSON and check that the
 * decoded id matches the requested one, and readCurrent prefers the draft over the official copy.
 * Writes validate the asset, stage a draft and commit it, and deletes stage a removal and commit
 * it the same way. If staging or committing fails, the draft is discarded. Listing scans the
 * official and draft directories through the adapter, not through the storage.
 */
package cn.velvatec.storage.combat

import cn.velvatec.combat.reaction.CombatReactionTableAsset
import cn.velvatec.combat.reaction.CombatReactionTableCodec
import cn.velvatec.combat.reaction.CombatReactionTableNameRules
import cn.velvatec.combat.reaction.CombatReactionTableValidator
import cn.velvatec.storage.core.action.LocalFileStore
import cn.velvatec.storage.core.base.LocalStorageBoard
import cn.velvatec.storage.core.base.LocalStorageFiles
import cn.velvatec.storage.core.base.LocalStorageRef
import cn.velvatec.storage.core.board.LocalBoardStorage
import cn.velvatec.storage.core.board.LocalBoardStorageAdapter
import cn.velvatec.storage.pack.LocalPackArchiveBackend
import cn.velvatec.storage.pack.LocalPackLayout
import cn.velvatec.storage.pack.LocalPackRoots

import java.nio.file.Files
import java.nio.file.Path

/**
 * 功能：提供战斗反应表 JSON 的 board 存储。
 * 输入：pack id、反应表 id 和 `table.json` 内容。
 * 输出：草稿读取、提交、删除动作，以及 pack archive 联动。
 */
class CombatReactionTableStorage(packId: String = "default") {
    /** 反应表资产所属数据包 id。 */
    val packId: String = LocalPackRoots.safePackId(packId)

    /**
     * The same adapter instance goes to the storage and is kept here, because listing calls its
     * scan functions directly.
     */
    private val adapter = ReactionTableAdapter(this.packId)
    private val storage = LocalBoardStorage(
        LocalFileStore(LocalPackRoots.root()),
        listOf(adapter),
        LocalPackArchiveBackend(this.packId),
    )

    /** 列出官方和草稿中的反应表 id，按字典序返回。 */
    fun listIds(): List<String> {
        // Merges both listings and drops duplicates, so official [a, b] and draft [b, c] give [a,
        // b, c].
        return (adapter.scanOfficial() + adapter.scanDraft()).distinct().sorted()
    }

    /** 仅列出官方目录中的反应表 id。 */
    fun listOfficialIds(): List<String> {
        return adapter.scanOfficial()
    }

    /** 读取官方反应表；文件不存在时返回 null。 */
    fun readOfficial(id: String): Result<CombatReactionTableAsset?> {
        return read(storage.readOfficial(ref(id)), id)
    }

    /** 读取当前草稿反应表；草稿不存在时返回 null。 */
    fun readDraft(id: String): Result<CombatReactionTableAsset?> {
        return read(storage.readDraft(ref(id)), id)
    }

    /** 优先读取草稿，草稿不存在时回退官方。 */
    fun readCurrent(id: String): Result<CombatReactionTableAsset?> {
        // Only a missing draft (null) falls back to official; a draft that fails to read returns
        // that failure without trying the official copy.
        val draft = readDraft(id).getOrElse { return Result.failure(it) }
        return if (draft != null) Result.success(draft) else readOfficial(id)
    }

    /** 校验、写入草稿并提交官方目录；如果草稿写入或提交失败，会尽量移除草稿。 */
    fun writeAndCommit(id: String, asset: CombatReactionTableAsset): Result<Unit> {
        return runCatching {
            // The asset must already carry the normalized id, so passing an id whose normalized
            // form differs from asset.id is rejected.
            val normalizedId = CombatReactionTableNameRules.normalize(id)
            require(asset.id == normalizedId) { "反应表 ID 与保存位置不一致。" }
            val validation = CombatReactionTableValidator.validate(asset)
            if (!validation.valid) {
                // All validation errors are joined into one message.
                throw IllegalArgumentException(validation.errors.joinToString("；"))
            }
            val target = ref(normalizedId)
            try {
                val draft = storage.writeDraft(target, CombatReactionTableCodec.encode(asset))
                require(draft.ok) { "反应表草稿写入失败。" }
                val committed = storage.commitDraft(target)
                require(committed.ok) { "反应表提交失败。" }
            } catch (failure: Throwable) {
                // The discard is wrapped so that a cleanup error cannot replace the original
                // failure, which is rethrown.
                runCatching { storage.discardDraft(target) }
                throw failure
            }
        }
    }

    /** 删除官方反应表；找不到时返回失败。 */
    fun deleteAndCommit(id: String): Result<Unit> {
        return runCatching {
            // The raw id is checked against the official and draft listings without normalization,
            // so a missing id fails before storage is touched.
            require(listIds().contains(id)) { "反应表不存在。" }
            val target = ref(id)
            try {
                val staged = storage.delete(target)
                require(staged.ok) { "反应表删除准备失败。" }
                // The deletion staged on the draft side is applied through the same commit step
                // used by writes.
                val committed = storage.commitDraft(target)
                require(committed.ok) { "反应表删除失败。" }
            } catch (failure: Throwable) {
                runCatching { storage.discardDraft(target) }
                throw failure
            }
        }
    }

    private fun read(raw: String?, expectedId: String): Result<CombatReactionTableAsset?> {
        // A missing file is success(null), not a failure; readCurrent relies on this to fall back.
        if (raw == null) return Result.success(null)
        return CombatReactionTableCodec.decode(raw).map { asset ->
            require(asset.id == expectedId) { "反应表 ID 与文件位置不一致。" }
            asset
        }
    }

    private fun ref(id: String): LocalStorageRef {
        // Every storage access builds its ref here, so ids that break the name rules are rejected
        // and the slot is always FILE_NAME.
        require(CombatReactionTableNameRules.isValid(id)) { "反应表 ID 无效。" }
        return LocalStorageRef(LocalStorageBoard.OTHERS, id, FILE_NAME)
    }

    /** 把反应表 slot 映射到 pack 下的 reaction_tables 目录。 */
    private class ReactionTableAdapter(
        private val packId: String,
    ) : LocalBoardStorageAdapter {
        override val board = LocalStorageBoard.OTHERS

        override fun files(ref: LocalStorageRef): LocalStorageFiles {
            // Rejects refs for any other board or slot, so this adapter only resolves reaction
            // table files.
            require(ref.board == board && ref.slot == FILE_NAME) { "反应表存储位置无效。" }
            return LocalPackLayout.reactionTableFiles(packId, ref.id, ref.slot)
        }

        override fun scan(): List<LocalStorageRef> {
            // The storage scan reports official ids only, not draft ids.
            return scanOfficial().map { LocalStorageRef(board, it, FILE_NAME) }
        }

        /** 扫描官方 `reaction_tables/{id}/table.json`。 */
        fun scanOfficial(): List<String> {
            LocalPackRoots.ensurePack(packId)
            return scanRoot(LocalPackLayout.officialRoot(packId, board).resolve("reaction_tables"))
        }

        /** 扫描草稿 `reaction_tables/{id}/table.json`。 */
        fun scanDraft(): List<String> {
            LocalPackRoots.ensurePack(packId)
            return scanRoot(LocalPackLayout.draftRoot(packId, board).resolve("reaction_tables"))
        }

        private fun scanRoot(root: Path): List<String> {
            // A missing directory yields an empty list instead of an error.
            if (!Files.isDirectory(root)) return emptyList()
            // `use` closes the directory stream, and only subfolders holding a regular
            // `table.json` count, with the folder name taken as the id.
            Files.list(root).use { paths ->
                return paths
                    .filter { Files.isDirectory(it) }
                    .filter { Files.isRegularFile(it.resolve(FILE_NAME)) }
                    .map { it.fileName.toString() }
                    .toList()
                    .sorted()
            }
        }
    }

    companion object {
        /**
         * Serves both as the ref slot and as the file name inside each id folder.
         */
        const val FILE_NAME = "table.json"
    }
}
