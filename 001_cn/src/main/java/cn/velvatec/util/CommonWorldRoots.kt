package cn.velvatec.util

import net.neoforged.fml.loading.FMLPaths
import java.nio.file.Path

/**
 * Folders of the world being played.
 */
object CommonWorldRoots {
    /**
     * Joined to the game folder, then made absolute and normalized.
     */
    const val LEVEL_DIR = "world"

    /**
     * The save folder of the world, under the game folder.
     */
    fun getLevelRoot(): Path = FMLPaths.GAMEDIR.get().resolve(LEVEL_DIR).toAbsolutePath().normalize()
}
