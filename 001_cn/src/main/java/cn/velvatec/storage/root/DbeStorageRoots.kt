/*
 * Resolves the absolute, normalized dbe_npc storage directory and its state_trees and blueprints
 * subdirectories, each resolved again from the current base.
 */
package cn.velvatec.storage.root

import net.neoforged.fml.loading.FMLPaths
import java.nio.file.Path
import java.nio.file.Paths

object DbeStorageRoots {
    private const val CONFIG_ROOT_PROPERTY = "dbe_npc.configRoot"

    fun root(): Path {
        // Base order: the system property, then the loader's config directory, then a relative
        // "config"; a blank property falls through.
        val configRoot = System.getProperty(CONFIG_ROOT_PROPERTY)?.trim()?.takeIf { it.isNotBlank() }?.let { Paths.get(it) }
            ?: runCatching { FMLPaths.CONFIGDIR.get() }.getOrNull()
            ?: Paths.get("config")
        return configRoot.resolve("dbe_npc").toAbsolutePath().normalize()
    }

    fun stateTreesRoot(): Path = root().resolve("state_trees").toAbsolutePath().normalize()

    fun blueprintsRoot(): Path = root().resolve("blueprints").toAbsolutePath().normalize()
}
