/*
 * Reads and writes one pack's action input routes as a single file on the input-mapping board,
 * using the pack storage's draft and official copies. Writes are normalized and validated before
 * encoding, so an invalid asset throws inside runCatching and nothing is written. writeAndCommit
 * chains writeDraft and commit, and discards the draft when either step fails or throws. Reads
 * return null when the file is absent, and a decode error comes back as a failed Result.
 */
package cn.velvatec.storage.input

import cn.velvatec.action.input.ActionInputRouteAsset
import cn.velvatec.action.input.ActionInputRouteCodec
import cn.velvatec.action.input.ActionInputRouteValidator
import cn.velvatec.storage.core.base.LocalStorageBoard
import cn.velvatec.storage.core.base.LocalStorageRef
import cn.velvatec.storage.core.sync.LocalStorageResult
import cn.velvatec.storage.pack.LocalPackRoots
import cn.velvatec.storage.pack.LocalPackStorage
import cn.velvatec.storage.pack.LocalPackStorageRegistry

/**
 * The action input routes of a pack, kept beside its input mapping.
 */
class ActionInputRouteAssetStorage(
    packId: String = "default",
    private val validator: ActionInputRouteValidator = ActionInputRouteValidator(),
    private val storage: LocalPackStorage = LocalPackStorageRegistry.storage(packId),
) {
    /**
     * This id is sanitized, but the default storage argument above was built from the raw id
     * passed in.
     */
    val packId: String = LocalPackRoots.safePackId(packId)

    fun readOfficial(): Result<ActionInputRouteAsset?> = readAsset(storage.readOfficial(ref()))

    fun readDraft(): Result<ActionInputRouteAsset?> = readAsset(storage.readDraft(ref()))

    fun writeDraft(asset: ActionInputRouteAsset): Result<LocalStorageResult> = runCatching {
        val normalized = asset.normalized()
        val report = validator.validate(normalized)
        require(report.valid) { report.errors.joinToString("；") }
        storage.writeDraft(ref(), ActionInputRouteCodec.encode(normalized))
    }

    /**
     * On failure the draft is dropped and the failure returned.
     */
    fun writeAndCommit(asset: ActionInputRouteAsset): Result<LocalStorageResult> = runCatching {
        val written = writeDraft(asset).getOrThrow()
        val result = if (written.ok) commit() else written
        // The discard's own outcome is ignored, so the caller gets the write or commit failure.
        if (!result.ok) runCatching { discard() }
        result
    }.onFailure { runCatching { discard() } }

    fun commit(): LocalStorageResult = storage.commitDraft(ref())

    fun discard(): LocalStorageResult = storage.discardDraft(ref())

    private fun readAsset(raw: String?): Result<ActionInputRouteAsset?> =
        if (raw == null) Result.success(null) else ActionInputRouteCodec.decode(raw)

    private fun ref(): LocalStorageRef = LocalStorageRef(LocalStorageBoard.INPUT_MAPPING, ASSET_ID, FILE_NAME)

    companion object {
        const val ASSET_ID = "default"
        const val FILE_NAME = "action_input_routes.json"
    }
}
