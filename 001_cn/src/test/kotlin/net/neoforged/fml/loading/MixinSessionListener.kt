package net.neoforged.fml.loading

import net.neoforged.api.distmarker.Dist
import org.junit.platform.launcher.LauncherSession
import org.junit.platform.launcher.LauncherSessionListener

/**
 * Applies the mods' mixins before any test class loads, as the host's launcher (StandInMixins.main) does before
 * the game starts: a test class that names game classes would load them before its host starts. As a client, whose
 * mixins only touch client classes, so hosts of either side find their mixins in place.
 */
class MixinSessionListener : LauncherSessionListener {
    override fun launcherSessionOpened(session: LauncherSession) = StandInMixins.install(Dist.CLIENT)
}
