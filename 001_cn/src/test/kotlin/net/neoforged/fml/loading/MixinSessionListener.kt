package net.neoforged.fml.loading

import net.neoforged.api.distmarker.Dist
import org.junit.platform.launcher.LauncherSession
import org.junit.platform.launcher.LauncherSessionListener
import java.nio.file.Files

/**
 * Applies the mods' mixins before any test class loads, as the host's launcher (StandInMixins.main) does before
 * the game starts: a test class that names game classes would load them before its host starts. As a client, whose
 * mixins only touch client classes, so hosts of either side find their mixins in place. A test JVM whose tests name
 * no game folder gets one of its own, so the entities a stopped host saves there come back in that JVM only.
 */
class MixinSessionListener : LauncherSessionListener {
    override fun launcherSessionOpened(session: LauncherSession) {
        // Set only when nothing named a game folder, so a value passed to the JVM wins.
        if (System.getProperty("dbe.gameDir") == null) System.setProperty("dbe.gameDir", Files.createTempDirectory("dbe-test").toString())
        StandInMixins.install(Dist.CLIENT)
    }
}
