/*
 * Resolves the filesystem locations of local packs under one root directory. The root comes from a
 * system property when one is set, and from the game directory otherwise. Most per-pack paths and
 * containers come from LocalPackAccess, but packRoot also rejects any content root that lies
 * outside root(). safePackId reduces any input to a single filename-safe segment.
 */
package cn.velvatec.storage.pack

import java.nio.file.Path
import java.nio.file.Paths

import net.neoforged.fml.loading.FMLPaths

object LocalPackRoots {
    const val ROOT_PROPERTY = "dbe_npc.localPackRoot"
    const val DEFAULT_PACK_ID = "default"
    const val PACK_INFO_FILE = "pack.json"
    const val WORK_DIR = ".dbe-work"

    fun root(): Path {
        val configured = System.getProperty(ROOT_PROPERTY)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let(Paths::get)

        // If reading the game directory throws, a relative path is used instead, and it is made
        // absolute against the working directory below.
        val fallback = runCatching { FMLPaths.GAMEDIR.get().resolve("spark_core") }
            .getOrElse { Paths.get("run-client", "spark_core") }

        return (configured ?: fallback).toAbsolutePath().normalize()
    }

    fun defaultPackRoot(): Path = packRoot(DEFAULT_PACK_ID)

    fun packRoot(packId: String): Path {
        val root = root()
        return LocalPackAccess.contentRoot(packId).also {
            require(it.startsWith(root)) { "Local pack path escapes root." }
        }
    }

    fun archiveFile(packId: String): Path = LocalPackAccess.archivePath(packId)

    fun workRoot(packId: String): Path = LocalPackAccess.workRoot(packId)

    fun physicalPackPath(packId: String): Path? = LocalPackAccess.physicalPath(packId)

    fun container(packId: String): LocalPackContainerRef? = LocalPackAccess.discover(packId)

    fun ensureContainer(packId: String = DEFAULT_PACK_ID): LocalPackContainerRef {
        return LocalPackAccess.ensure(packId)
    }

    fun packInfoFile(packId: String): Path {
        return packRoot(packId).resolve(PACK_INFO_FILE).toAbsolutePath().normalize()
    }

    fun ensurePack(packId: String = DEFAULT_PACK_ID): Path {
        return LocalPackAccess.ensurePack(packId)
    }

    /**
     * Keeps only the last path segment and replaces every other character with an underscore, so
     * "a\\b/c d/" becomes "c_d". Blank results, such as those from "" or "///", fall back to the
     * default id.
     */
    fun safePackId(raw: String): String {
        val normalized = raw.trim().replace('\\', '/').trim('/').split('/').lastOrNull()
        return normalized
            ?.replace(Regex("[^A-Za-z0-9_.-]"), "_")
            ?.trim('_', '.', '-')
            ?.takeIf { it.isNotBlank() }
            ?: DEFAULT_PACK_ID
    }
}
