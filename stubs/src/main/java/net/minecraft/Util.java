// Stand-in for Minecraft's net.minecraft.Util: clocks and the host platform. The stand-in opens no desktop
// programs: opening a folder or link only logs it.
package net.minecraft;

import java.net.URI;
import java.nio.file.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Util {
    private static final Logger LOGGER = LoggerFactory.getLogger(Util.class);

    private Util() {}

    public static long getMillis() { return System.nanoTime() / 1_000_000L; }

    public static long getNanos() { return System.nanoTime(); }

    public static long getEpochMillis() { return System.currentTimeMillis(); }

    public static OS getPlatform() {
        String name = System.getProperty("os.name", "").toLowerCase();
        if (name.contains("win")) return OS.WINDOWS;
        if (name.contains("mac")) return OS.OSX;
        // Solaris gives UNKNOWN in this stub; Minecraft maps solaris and sunos to SOLARIS.
        if (name.contains("linux") || name.contains("unix")) return OS.LINUX;
        return OS.UNKNOWN;
    }

    public enum OS {
        LINUX, SOLARIS, WINDOWS, OSX, UNKNOWN;

        public void openUri(URI uri) { LOGGER.info("Open {}", uri); }

        public void openPath(Path path) { openUri(path.toUri()); }

        public void openFile(java.io.File file) { openPath(file.toPath()); }
    }
}
