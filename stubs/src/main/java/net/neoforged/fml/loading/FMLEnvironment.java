// Stand-in for NeoForge's net.neoforged.fml.loading.FMLEnvironment: the side the host runs as,
// set by the stand-in host before it constructs the mods.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
    public static boolean production = false;

    private FMLEnvironment() {
    }
}
