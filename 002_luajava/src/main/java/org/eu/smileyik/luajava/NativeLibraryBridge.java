/*
 * Loads a native library from a path at most once per JVM; paths are normalized, recorded in a
 * shared static set, and checked and loaded under a lock on that set.
 */
package org.eu.smileyik.luajava;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class NativeLibraryBridge {
    private static final Set<String> LOADED = ConcurrentHashMap.newKeySet();

    private NativeLibraryBridge() {
    }

    public static void load(String absolutePath) {
        if (absolutePath == null || absolutePath.isEmpty()) {
            throw new IllegalArgumentException("absolutePath must not be empty");
        }

        // Relative input resolves against the working directory, and "/lib/./x.so" and "/lib/x.so"
        // both become "/lib/x.so", so they share one entry.
        String normalized = Path.of(absolutePath).toAbsolutePath().normalize().toString();
        // A path is recorded only after System.load succeeds, so each path is loaded once.
        synchronized (LOADED) {
            if (!LOADED.contains(normalized)) {
                System.load(normalized);
                LOADED.add(normalized);
            }
        }
    }
}
