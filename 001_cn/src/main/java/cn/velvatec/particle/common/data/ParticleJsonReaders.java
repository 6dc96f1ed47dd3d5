/*
 * Static helpers that read values from Gson trees for particle definitions. Most turn JSON
 * primitives into Molang expression text and fall back to the caller's defaults instead of
 * failing; required is the one helper that throws when a value is absent.
 */
package cn.velvatec.particle.common.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public final class ParticleJsonReaders {

    private ParticleJsonReaders() {
    }

    /**
     * A null object, a missing key and an explicit JSON null all count as missing and throw
     * IllegalArgumentException naming the key.
     */
    public static JsonElement required(JsonObject obj, String key) {
        JsonElement el = obj == null ? null : obj.get(key);
        if (el == null || el.isJsonNull()) {
            throw new IllegalArgumentException("Missing required particle JSON field: " + key);
        }
        return el;
    }

    /**
     * JSON number/boolean/string → Molang 表达式（布尔为 1/0）。
     */
    public static String molang(JsonElement el, String def) {
        if (el == null || el.isJsonNull()) {
            return def;
        }
        // Only primitives are converted; for example 0.5 becomes "0.5", true becomes "1", and
        // "v.x*2" passes through unchanged.
        if (el.isJsonPrimitive()) {
            JsonPrimitive prim = el.getAsJsonPrimitive();
            if (prim.isBoolean()) {
                return prim.getAsBoolean() ? "1" : "0";
            }
            return prim.getAsString();
        }
        // Arrays and objects cannot be a single expression, so they yield the default.
        return def;
    }

    public static String molang(JsonObject obj, String key, String def) {
        if (obj == null || !obj.has(key) || obj.get(key).isJsonNull()) {
            return def;
        }
        return molang(obj.get(key), def);
    }

    /**
     * The array needs at least two entries and any extras are ignored; a scalar such as 0.5 or a
     * one-element array returns both defaults. An unusable entry, such as an object, defaults only
     * its own component.
     */
    public static String[] molangVec2(JsonObject obj, String key, String x, String y) {
        JsonElement el = obj == null ? null : obj.get(key);
        if (el != null && el.isJsonArray()) {
            JsonArray arr = el.getAsJsonArray();
            if (arr.size() >= 2) {
                return new String[]{molang(arr.get(0), x), molang(arr.get(1), y)};
            }
        }
        return new String[]{x, y};
    }

    public static String[] molangVec3(JsonObject obj, String key, String x, String y, String z) {
        JsonElement el = obj == null ? null : obj.get(key);
        if (el != null && el.isJsonArray()) {
            JsonArray arr = el.getAsJsonArray();
            if (arr.size() >= 3) {
                return new String[]{molang(arr.get(0), x), molang(arr.get(1), y), molang(arr.get(2), z)};
            }
        }
        return new String[]{x, y, z};
    }

    /**
     * Variant for a caller that already holds the array; null or fewer than three entries gives
     * all three defaults.
     */
    public static String[] molangVec3(JsonArray arr, String x, String y, String z) {
        if (arr == null || arr.size() < 3) {
            return new String[]{x, y, z};
        }
        return new String[]{molang(arr.get(0), x), molang(arr.get(1), y), molang(arr.get(2), z)};
    }

    /**
     * JSON number/boolean/string → Java boolean（表达式字符串保留为 def）。
     */
    public static boolean bool(JsonObject obj, String key, boolean def) {
        JsonElement el = obj == null ? null : obj.get(key);
        // Arrays, objects, JSON null and an absent key all return the default.
        if (el == null || !el.isJsonPrimitive()) {
            return def;
        }
        JsonPrimitive prim = el.getAsJsonPrimitive();
        if (prim.isBoolean()) {
            return prim.getAsBoolean();
        }
        if (prim.isNumber()) {
            // Any nonzero number is true, so 2 gives true and 0 gives false.
            return prim.getAsDouble() != 0.0;
        }
        if (prim.isString()) {
            // Whitespace is trimmed and case ignored, so " TRUE " is true; any other string, such
            // as an expression, gives the default.
            String s = prim.getAsString().trim();
            if (s.equalsIgnoreCase("true")) {
                return true;
            }
            if (s.equalsIgnoreCase("false")) {
                return false;
            }
        }
        return def;
    }
}
