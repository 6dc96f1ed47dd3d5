// Stand-in for Minecraft's com.mojang.blaze3d.platform.InputConstants: key codes (the GLFW values)
// and key identities. The stand-in has no window, so no key reads as held down.
package com.mojang.blaze3d.platform;

import net.minecraft.network.chat.Component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class InputConstants {
    public static final int KEY_SPACE = 32;
    public static final int KEY_A = 65;
    public static final int KEY_C = 67;
    public static final int KEY_D = 68;
    public static final int KEY_F = 70;
    public static final int KEY_K = 75;
    public static final int KEY_N = 78;
    public static final int KEY_S = 83;
    public static final int KEY_V = 86;
    public static final int KEY_Y = 89;
    public static final int KEY_Z = 90;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final int KEY_TAB = 258;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_DELETE = 261;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_HOME = 268;
    public static final int KEY_END = 269;
    public static final int KEY_F2 = 291;
    public static final int KEY_NUMPADENTER = 335;

    private InputConstants() {
    }

    /**
     * The scan code is ignored, whereas Minecraft's falls back to a SCANCODE key when the key code
     * is unknown.
     */
    public static Key getKey(int keyCode, int scanCode) {
        return Type.KEYSYM.getOrCreate(keyCode);
    }

    public static boolean isKeyDown(long window, int key) {
        return false;
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new ConcurrentHashMap<>();

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /**
         * Minecraft's shows the key's translated or GLFW name; this shows a literal, so 65 reads A
         * and 294 reads KEYSYM.294.
         */
        public Component getDisplayName() {
            return Component.literal(value >= 32 && value < 127 ? String.valueOf((char) value) : type + "." + value);
        }
    }
}
