/*
 * Reads and writes the single input mapping asset of one pack through a LocalPackStorage, always
 * addressing the same board, id and slot. Reads decode the stored text, giving a successful null
 * when nothing is stored. Writes normalize and validate the asset before encoding it into the
 * draft. writeAndCommit chains the draft write with commit and discards the draft when either step
 * fails.
 */
package cn.velvatec.storage.input

import cn.velvatec.input.asset.InputMappingAsset
import cn.velvatec.input.asset.InputMappingCodec
import cn.velvatec.input.asset.InputMappingValidator
import cn.velvatec.storage.core.base.LocalStorageBoard
import cn.velvatec.storage.core.base.LocalStorageRef
import cn.velvatec.storage.core.sync.LocalStorageResult
import cn.velvatec.storage.pack.LocalPackRoots
import cn.velvatec.storage.pack.LocalPackStorage
import cn.velvatec.storage.pack.LocalPackStorageRegistry

/**
 * 输入映射资产在 LocalPackStorage 中的专用访问器。
 */
class InputMappingAssetStorage(
    packId: String = "default",
    private val validator: InputMappingValidator = InputMappingValidator(),
    private val storage: LocalPackStorage = LocalPackStorageRegistry.storage(packId)
) {
    val packId: String = LocalPackRoots.safePackId(packId)

    fun readOfficial(): Result<InputMappingAsset?> = readAsset(storage.readOfficial(ref()))

    fun readDraft(): Result<InputMappingAsset?> = readAsset(storage.readDraft(ref()))

    /**
     * An invalid asset makes require throw, so a failure carrying the errors joined by "；" is
     * returned and nothing is written.
     */
    fun writeDraft(asset: InputMappingAsset): Result<LocalStorageResult> = runCatching {
        val normalized = asset.normalized()
        val report = validator.validate(normalized)
        require(report.valid) { report.errors.joinToString("；") }
        storage.writeDraft(ref(), InputMappingCodec.encode(normalized))
    }

    /**
     * A thrown error is rethrown after discard and ends up as a failed Result. A write or commit
     * result with ok false is returned as a success after the draft is discarded.
     */
    fun writeAndCommit(asset: InputMappingAsset): Result<LocalStorageResult> = runCatching {
        try {
            val written = writeDraft(asset).getOrThrow()
            if (!written.ok) {
                runCatching { discard() }
                written
            } else {
                commit().also { result -> if (!result.ok) runCatching { discard() } }
            }
        } catch (failure: Throwable) {
            // 任何失败都尝试丢弃草稿，再把原始异常抛出
            runCatching { discard() }
            throw failure
        }
    }

    fun commit(): LocalStorageResult = storage.commitDraft(ref())

    fun discard(): LocalStorageResult = storage.discardDraft(ref())

    /**
     * A null raw value means no stored asset. Otherwise the codec's own Result, success or
     * failure, is passed through.
     */
    private fun readAsset(raw: String?): Result<InputMappingAsset?> {
        return if (raw == null) Result.success(null) else InputMappingCodec.decode(raw)
    }

    /**
     * Built fresh on each call from constants, so reads, writes, commit and discard all target the
     * same entry.
     */
    private fun ref(): LocalStorageRef = LocalStorageRef(
        board = LocalStorageBoard.INPUT_MAPPING,
        id = ASSET_ID,
        slot = FILE_NAME
    )

    companion object {
        const val ASSET_ID = "default"
        const val FILE_NAME = "input_mapping.json"
    }
}
