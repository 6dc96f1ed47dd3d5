package cn.velvatec.storage.weapon

import cn.velvatec.item.weapon.WeaponTypeMappingAsset
import cn.velvatec.item.weapon.WeaponTypeMappingCodec
import cn.velvatec.storage.root.DbeStorageRoots
import cn.velvatec.storage.tag.GameplayTagAssetStorage
import cn.velvatec.tag.asset.GameplayTagDefinition
import cn.velvatec.tag.asset.GameplayTagLibraryAsset
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * The weapon type mapping: one file in the mod's config folder.
 */
object WeaponTypeMappingStorage {
    const val FILE_NAME = "weapon_type_mapping.json"

    /**
     * One file for all packs, directly under the storage root.
     */
    fun file(): Path = DbeStorageRoots.root().resolve(FILE_NAME)

    /**
     * Writes the default mapping when the file is absent, and rewrites a file of an older schema in
     * the current one.
     */
    fun ensureDefaults(): Result<Unit> = runCatching {
        val file = file()
        // Tags are written before the mapping. If they fail, no mapping file exists and the next
        // call tries again.
        if (!Files.isRegularFile(file)) {
            val defaults = WeaponTypeMappingAsset.defaults()
            ensureDefaultTags(defaults)
            write(defaults).getOrThrow()
            return@runCatching
        }
        val decoded = WeaponTypeMappingCodec.decodeDocument(Files.readString(file, StandardCharsets.UTF_8)).getOrThrow()
        // A file in the current schema is left unchanged.
        if (decoded.migrated) write(decoded.asset).getOrThrow()
    }

    /**
     * The default mapping names its gameplay tags; those not yet defined go into the default pack's
     * default tag library, so the registry's next reload knows them.
     */
    private fun ensureDefaultTags(asset: WeaponTypeMappingAsset) {
        val storage = GameplayTagAssetStorage()
        val id = GameplayTagAssetStorage.DEFAULT_LIBRARY_ID
        // A missing library starts empty under the default id.
        val library = storage.readOfficial(id).getOrThrow() ?: GameplayTagLibraryAsset(id = id)
        // Names are compared exactly. Only undefined names are added, and existing definitions are
        // kept as they are.
        val missing = asset.mappings.map { it.gameplayTag }.distinct()
            .filter { tag -> library.tags.none { it.name == tag } }
        // Nothing to add means no write.
        if (missing.isEmpty()) return
        storage.writeAndCommit(id, library.copy(tags = library.tags + missing.map { GameplayTagDefinition(name = it) })).getOrThrow()
    }

    /**
     * A missing file reads as the defaults.
     */
    fun read(): Result<WeaponTypeMappingAsset> = runCatching {
        val file = file()
        if (!Files.isRegularFile(file)) return@runCatching WeaponTypeMappingAsset.defaults()
        // A file that fails to decode fails the read rather than yielding the defaults.
        WeaponTypeMappingCodec.decode(Files.readString(file, StandardCharsets.UTF_8)).getOrThrow()
    }

    fun write(asset: WeaponTypeMappingAsset): Result<Unit> = runCatching {
        val file = file()
        Files.createDirectories(file.parent)
        // Written to a temporary file and then moved, so a failed write leaves the old file whole.
        // The temporary name is fixed, so concurrent writes share it.
        val temporary = file.resolveSibling("$FILE_NAME.tmp")
        Files.writeString(temporary, WeaponTypeMappingCodec.encode(asset), StandardCharsets.UTF_8)
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING)
    }
}
