/*
 * Holds an emitter's emission direction: outwards, inwards, or a custom vector of three
 * expressions. Shared constants cover the two named kinds, and vector() builds custom ones.
 * fromJson reads the "direction" key and falls back to a default the caller supplies.
 * fromJsonWithLegacyInwards also honours a boolean "direction_inwards" flag when no "direction"
 * key exists.
 */
package cn.velvatec.particle.common.data.component.shape;

import cn.velvatec.particle.common.data.ParticleJsonReaders;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class EmitterShapeDirection {
    public enum Kind { OUTWARDS, INWARDS, VECTOR }

    /**
     * The named kinds still carry the vector {0, 0, 1}, so getVector never returns null.
     */
    public static final EmitterShapeDirection OUTWARDS = new EmitterShapeDirection(Kind.OUTWARDS, new String[]{"0", "0", "1"});
    public static final EmitterShapeDirection INWARDS = new EmitterShapeDirection(Kind.INWARDS, new String[]{"0", "0", "1"});
    public static final EmitterShapeDirection DEFAULT_POINT = OUTWARDS;

    private final Kind kind;
    private final String[] vector;

    private EmitterShapeDirection(Kind kind, String[] vector) {
        this.kind = kind;
        this.vector = vector;
    }

    public static EmitterShapeDirection vector(String x, String y, String z) {
        return new EmitterShapeDirection(Kind.VECTOR, new String[]{x, y, z});
    }

    /**
     * Strings are trimmed and matched case-insensitively, so " Inwards " gives INWARDS. Unknown
     * strings, numbers, objects and arrays shorter than three fall back to def. Longer arrays use
     * only their first three elements.
     */
    public static EmitterShapeDirection fromJson(JsonObject json, EmitterShapeDirection def) {
        if (json == null || !json.has("direction")) {
            return def;
        }

        JsonElement elem = json.get("direction");
        if (elem == null || elem.isJsonNull()) return def;

        if (elem.isJsonPrimitive() && elem.getAsJsonPrimitive().isString()) {
            String raw = elem.getAsString().trim().toLowerCase();
            if (raw.equals("inwards")) return INWARDS;
            if (raw.equals("outwards")) return OUTWARDS;
            return def;
        }

        if (elem.isJsonArray() && elem.getAsJsonArray().size() >= 3) {
            JsonArray arr = elem.getAsJsonArray();
            return vector(
                    ParticleJsonReaders.molang(arr.get(0), "0"),
                    ParticleJsonReaders.molang(arr.get(1), "0"),
                    ParticleJsonReaders.molang(arr.get(2), "1")
            );
        }

        return def;
    }

    /**
     * An explicit "direction" key always wins, even when it failed to parse and produced def. Only
     * when the key is absent can a true direction_inwards switch the result to INWARDS.
     */
    public static EmitterShapeDirection fromJsonWithLegacyInwards(JsonObject json, EmitterShapeDirection def) {
        EmitterShapeDirection parsed = fromJson(json, def);
        if (json != null && json.has("direction")) {
            return parsed;
        }

        // Without an explicit "direction", the boolean "direction_inwards" flag is honoured
        if (ParticleJsonReaders.bool(json, "direction_inwards", false)) {
            return INWARDS;
        }
        return parsed;
    }

    public Kind getKind() {
        return kind;
    }

    public String[] getVector() {
        return vector;
    }
}
