/*
 * Maps resource assets, named by namespace, category and name within a local pack, onto local pack
 * storage, and provides draft and official reads, writes, commits and file operations for each
 * asset's model, texture and animation files. An AssetRef names the asset and an AssetFile picks
 * the file kind. An AssetFileRef combines the two into a RESOURCE-board storage ref whose id is
 * the sanitized asset directory and whose slot is the file kind's storage file name. Each public
 * operation looks up its pack storage by the ref's safe pack id and delegates to it, while
 * listAssets works in reverse, turning scanned storage ids back into AssetRefs.
 */
package cn.velvatec.storage.resource

import cn.velvatec.storage.core.base.LocalStorageBoard
import cn.velvatec.storage.core.base.LocalStorageRef
import cn.velvatec.storage.core.sync.LocalStorageResult
import cn.velvatec.storage.pack.LocalPackRoots
import cn.velvatec.storage.pack.LocalPackStorage
import cn.velvatec.storage.pack.LocalPackStorageRegistry
import java.nio.charset.StandardCharsets

object ResourceMainAssetStorage {

    /**
     * Key under which byte contents are written and read in the storage's per-slot map; a byte
     * read returns null when the map has no entry for it.
     */
    private const val FILE_SET = "main"

    /**
     * Each kind has one fixed storage file name; manualFileNames are extra names also recognized
     * when listing, and extension drives accepts().
     */
    enum class AssetFile(
        val storageFileName: String,
        private val manualFileNames: Set<String>,
        private val extension: String,
    ) {
        MODEL("model.json", setOf("default.json"), ".json"),
        TEXTURE("texture.png", setOf("default.png"), ".png"),
        ANIMATION("default.animation.json", emptySet(), ".animation.json");

        /**
         * This is only a case-insensitive suffix test, so MODEL also accepts "wolf.animation.json"
         * because it ends with ".json".
         */
        fun accepts(fileName: String): Boolean {
            return fileName.lowercase().endsWith(extension)
        }

        /**
         * MODEL and TEXTURE match their storage name or a manual name after lowercasing, e.g.
         * MODEL matches "Default.JSON".
         */
        fun matchesStorageFile(fileName: String, assetName: String = ""): Boolean {
            val clean = fileName.lowercase()
            // ANIMATION matches any ".animation.json" file except the model names and
            // "<assetName>.json", and a blank assetName skips that last check; e.g.
            // "walk.animation.json" under asset "wolf" matches.
            if (this == ANIMATION) {
                val cleanAssetName = assetName.trim().lowercase()
                return clean.endsWith(extension) &&
                    clean != MODEL.storageFileName &&
                    clean !in MODEL.manualFileNames &&
                    (cleanAssetName.isBlank() || clean != "$cleanAssetName.json")
            }
            return clean == storageFileName || clean in manualFileNames
        }
    }

    data class AssetRef(
        val namespace: String,
        val category: String,
        val name: String,
        val packId: String = "default",
    ) {
        /**
         * Construction throws on a blank, multi-segment, "." or ".." value, yet the raw strings
         * are stored unchanged.
         */
        init {
            safeSegment(namespace, "Resource asset namespace")
            safeSegment(category, "Resource asset category")
            safeSegment(name, "Resource asset name")
        }

        val safePackId: String
            get() = LocalPackRoots.safePackId(packId)

        /**
         * Recomputed from the sanitized segments on each access, e.g. ("Demo","Mobs","Wolf") gives
         * "demo/mobs/wolf", which is the storage id.
         */
        val storageDirectory: String
            get() = "${safeSegment(namespace, "Resource asset namespace")}/" +
                "${safeSegment(category, "Resource asset category")}/" +
                safeSegment(name, "Resource asset name")

        val namespaceDirectory: String
            get() = "${safeSegment(namespace, "Resource asset namespace")}/" +
                safeSegment(category, "Resource asset category")

        val safeName: String
            get() = safeSegment(name, "Resource asset name")
    }

    data class AssetFileRef(
        val asset: AssetRef,
        val file: AssetFile,
    ) {
        /**
         * Models and textures use a flat file named after the asset, e.g.
         * "models/demo/mobs/wolf.json", while animations keep the per-asset directory, e.g.
         * "animations/demo/mobs/wolf/default.animation.json".
         */
        val loaderPath: String
            get() = when (file) {
                AssetFile.MODEL -> "models/${asset.namespaceDirectory}/${asset.safeName}.json"
                AssetFile.TEXTURE -> "textures/${asset.namespaceDirectory}/${asset.safeName}.png"
                AssetFile.ANIMATION -> "animations/${asset.storageDirectory}/${file.storageFileName}"
            }

        /**
         * All files of one asset share this id and differ only in slot, which lets fromStorageRef
         * recover the asset from any one of them.
         */
        internal fun storageRef(): LocalStorageRef {
            return LocalStorageRef(
                board = LocalStorageBoard.RESOURCE,
                id = asset.storageDirectory,
                slot = file.storageFileName,
            )
        }
    }

    fun asset(
        namespace: String,
        category: String,
        name: String,
        packId: String = "default",
    ): AssetRef = AssetRef(namespace, category, name, packId)

    fun model(
        namespace: String,
        category: String,
        name: String,
        packId: String = "default",
    ): AssetFileRef = file(asset(namespace, category, name, packId), AssetFile.MODEL)

    fun texture(
        namespace: String,
        category: String,
        name: String,
        packId: String = "default",
    ): AssetFileRef = file(asset(namespace, category, name, packId), AssetFile.TEXTURE)

    fun animation(
        namespace: String,
        category: String,
        name: String,
        packId: String = "default",
    ): AssetFileRef = file(asset(namespace, category, name, packId), AssetFile.ANIMATION)

    fun file(asset: AssetRef, file: AssetFile): AssetFileRef = AssetFileRef(asset, file)

    /**
     * Every stored file of an asset yields an equal AssetRef, so distinct() collapses them into
     * one entry; ids that fromStorageRef rejects are dropped.
     */
    fun listAssets(packId: String = "default"): List<AssetRef> {
        val safePackId = LocalPackRoots.safePackId(packId)
        return storage(safePackId)
            .scan(LocalStorageBoard.RESOURCE)
            .mapNotNull { fromStorageRef(it, safePackId) }
            .distinct()
            .sortedWith(compareBy(AssetRef::namespace, AssetRef::category, AssetRef::name))
    }

    fun exists(ref: AssetFileRef): Boolean {
        // A null status counts as not existing, and only the official copy is checked, not a
        // draft.
        return storage(ref.asset.safePackId).status(ref.storageRef()).status?.officialExists == true
    }

    fun status(ref: AssetFileRef): LocalStorageResult {
        return storage(ref.asset.safePackId).status(ref.storageRef())
    }

    fun readOfficialText(ref: AssetFileRef): String? {
        return storage(ref.asset.safePackId).readOfficial(ref.storageRef())
    }

    fun readDraftText(ref: AssetFileRef): String? {
        return storage(ref.asset.safePackId).readDraft(ref.storageRef())
    }

    fun readOfficialBytes(ref: AssetFileRef): ByteArray? {
        return storage(ref.asset.safePackId).readOfficialBytes(ref.storageRef())[FILE_SET]
    }

    fun readDraftBytes(ref: AssetFileRef): ByteArray? {
        return storage(ref.asset.safePackId).readDraftBytes(ref.storageRef())[FILE_SET]
    }

    /**
     * Text is stored as UTF-8 bytes under the same FILE_SET key that binary writes use.
     */
    fun writeDraftText(ref: AssetFileRef, content: String): LocalStorageResult {
        return writeDraftBytes(ref, content.toByteArray(StandardCharsets.UTF_8))
    }

    fun writeDraftBytes(ref: AssetFileRef, content: ByteArray): LocalStorageResult {
        return storage(ref.asset.safePackId).writeDraftBytes(
            ref = ref.storageRef(),
            contents = mapOf(FILE_SET to content),
        )
    }

    /**
     * Draft writes stay apart from official content until this call; discard drops them instead.
     */
    fun commit(ref: AssetFileRef): LocalStorageResult {
        return storage(ref.asset.safePackId).commitDraft(ref.storageRef())
    }

    fun discard(ref: AssetFileRef): LocalStorageResult {
        return storage(ref.asset.safePackId).discardDraft(ref.storageRef())
    }

    fun stageDelete(ref: AssetFileRef): LocalStorageResult {
        return storage(ref.asset.safePackId).delete(ref.storageRef())
    }

    fun copy(source: AssetFileRef, destination: AssetFileRef): LocalStorageResult {
        // The check runs before any storage lookup, so a cross-pack request throws
        // IllegalArgumentException and touches nothing.
        requireSamePack(source, destination)
        return storage(source.asset.safePackId).copy(source.storageRef(), destination.storageRef())
    }

    fun rename(source: AssetFileRef, destination: AssetFileRef): LocalStorageResult {
        requireSamePack(source, destination)
        return storage(source.asset.safePackId).rename(source.storageRef(), destination.storageRef())
    }

    /**
     * The registry is consulted on every call; this object caches nothing.
     */
    private fun storage(packId: String): LocalPackStorage = LocalPackStorageRegistry.storage(packId)

    // Rebuilds an asset from a "namespace/category/name" storage id whose slot is a known asset file.
    private fun fromStorageRef(ref: LocalStorageRef, packId: String): AssetRef? {
        if (ref.board != LocalStorageBoard.RESOURCE) return null
        // Backslashes become slashes and outer slashes are trimmed, so a Windows-style
        // "\demo\mobs\wolf\" still splits into three segments.
        val id = ref.id.replace('\\', '/').trim('/')
        val segments = id.split('/').filter { it.isNotBlank() }
        if (segments.size != 3) return null
        // The slot must be a known file for this asset; e.g. slot "notes.txt" returns null.
        if (AssetFile.entries.none { it.matchesStorageFile(ref.slot, segments[2]) }) return null
        // Segments that fail AssetRef validation yield null instead of throwing, so one bad id
        // does not break the whole listing.
        return runCatching { AssetRef(segments[0], segments[1], segments[2], packId) }.getOrNull()
    }

    private fun requireSamePack(source: AssetFileRef, destination: AssetFileRef) {
        // Pack ids are compared after normalization, so two raw ids that normalize to the same
        // value count as one pack.
        require(source.asset.safePackId == destination.asset.safePackId) {
            "Resource asset copy and rename must stay inside one local pack."
        }
    }

    // Accepts exactly one non-blank path segment, rejects "." and "..", and lowercases it to a safe charset.
    private fun safeSegment(raw: String, label: String): String {
        // More than one segment also makes singleOrNull return null, so "a/b" fails with the "is
        // blank" message, while "a/" passes as "a".
        val normalized = raw.replace('\\', '/')
            .trim('/')
            .split('/')
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .singleOrNull()
            ?: error("$label is blank.")
        require(normalized != "." && normalized != "..") {
            "$label escapes root."
        }
        // Characters outside lowercase letters, digits, underscore, dot and hyphen become
        // underscores, e.g. "My Wolf!" becomes "my_wolf_".
        return normalized.lowercase()
            .replace(Regex("[^a-z0-9_.-]"), "_")
    }
}
