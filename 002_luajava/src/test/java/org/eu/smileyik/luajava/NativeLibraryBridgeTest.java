/*
 * Tests NativeLibraryBridge.load with the JDK's libprefs.so. A second path that spells the same
 * file through .. and . adds no second entry to the private LOADED set, which the test reads by
 * reflection. An empty path throws IllegalArgumentException. A path that failed with
 * UnsatisfiedLinkError is tried again on the next call rather than skipped.
 */
package org.eu.smileyik.luajava;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import org.junit.jupiter.api.Test;

class NativeLibraryBridgeTest {

    @Test
    void loadsOneLibraryOnceUnderTwoSpellingsAndRefusesAnEmptyPath() throws Exception {
        Path lib = Path.of(System.getProperty("java.home"), "lib", "libprefs.so");
        Path parent = lib.getParent();
        String plain = lib.toString();
        // Goes from the parent up with .., back down by the parent's own name, then through . to
        // the same file.
        String roundabout = parent.resolve("..").resolve(parent.getFileName()).resolve(".").resolve(lib.getFileName()).toString();
        assertEquals(true, Files.exists(lib));

        NativeLibraryBridge.load(plain);
        NativeLibraryBridge.load(roundabout);

        Field field = NativeLibraryBridge.class.getDeclaredField("LOADED");
        field.setAccessible(true);
        Set<?> loaded = (Set<?>) field.get(null);
        assertEquals(1L, loaded.stream().filter(p -> p.toString().endsWith("libprefs.so")).count());

        assertThrows(IllegalArgumentException.class, () -> NativeLibraryBridge.load(""));
    }

    @Test
    void aLibraryThatFailedToLoadIsTriedAgain() {
        String missing = Path.of(System.getProperty("java.io.tmpdir"), "no-such-dir", "libmissing.so").toString();

        assertThrows(UnsatisfiedLinkError.class, () -> NativeLibraryBridge.load(missing));
        assertThrows(UnsatisfiedLinkError.class, () -> NativeLibraryBridge.load(missing));
    }
}
