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

        // Normalizing first makes equivalent spellings of one file map to one key, so "a/../b.so"
        // and "b.so" load only once.
        String normalized = Path.of(absolutePath).toAbsolutePath().normalize().toString();
        // Set.add returns false on repeats, so each path reaches System.load once.
        if (LOADED.add(normalized)) {
            System.load(normalized);
        }
    }
}
