/*
 * Stores a pack's action categories as one JSON file, using the pack storage's draft and official
 * copies. write encodes the asset into a draft and then commits it. read prefers a pending draft,
 * then the official file, then the defaults. ensureDefaults seeds or migrates the official file
 * through write, and every method reports failure as a failed Result.
 */
package cn.velvatec.storage.action

import cn.velvatec.action.authoring.ActionCategoryAsset
import cn.velvatec.action.authoring.ActionCategoryCodec
import cn.velvatec.storage.core.base.LocalStorageBoard
import cn.velvatec.storage.core.base.LocalStorageRef
import cn.velvatec.storage.core.sync.LocalStorageResult
import cn.velvatec.storage.pack.LocalPackStorage
import cn.velvatec.storage.pack.LocalPackStorageRegistry

/**
 * The action categories of a pack, kept in one file on the action board.
 */
class ActionCategoryStorage(
    packId: String = "default",
    private val storage: LocalPackStorage = LocalPackStorageRegistry.storage(packId),
) {
    /**
     * Writes the default (empty) category file when the pack has none, and rewrites a version 1
     * file in the current form.
     */
    fun ensureDefaults(): Result<Unit> = runCatching {
        // Only the official file is checked, so a pending draft neither counts as an existing file
        // nor gets migrated here.
        val raw = storage.readOfficial(REF)
        val asset = if (raw == null) {
            ActionCategoryAsset.defaults()
        } else {
            val decoded = ActionCategoryCodec.decodeDocument(raw).getOrThrow()
            // A file that needed no migration is left untouched; returning from runCatching here
            // yields success without writing.
            if (!decoded.migrated) return@runCatching
            decoded.asset
        }
        write(asset).getOrThrow().also { require(it.ok) { it.message } }
    }

    fun read(): Result<ActionCategoryAsset> = runCatching {
        // A draft shadows the official file, so callers see unsaved edits first.
        storage.readDraft(REF)?.let { return@runCatching ActionCategoryCodec.decode(it).getOrThrow() }
        storage.readOfficial(REF)?.let { ActionCategoryCodec.decode(it).getOrThrow() } ?: ActionCategoryAsset.defaults()
    }

    fun write(asset: ActionCategoryAsset): Result<LocalStorageResult> = runCatching {
        val written = storage.writeDraft(REF, ActionCategoryCodec.encode(asset))
        if (!written.ok) written else storage.commitDraft(REF)
    }

    companion object {
        const val ASSET_ID = "categories"
        const val FILE_NAME = "action_categories.json"
        private val REF = LocalStorageRef(LocalStorageBoard.ACTION, ASSET_ID, FILE_NAME)
    }
}
