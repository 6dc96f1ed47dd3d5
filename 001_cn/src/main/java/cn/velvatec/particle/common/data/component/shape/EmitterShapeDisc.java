/*
 * Reads a disc emitter shape from JSON: offset, direction (outwards by default, honouring
 * direction_inwards), a radius expression defaulting to "1", a surface-only flag, and the normal
 * of the disc's plane. parsePlaneNormal accepts either an axis letter or a three-expression
 * vector.
 */
package cn.velvatec.particle.common.data.component.shape;

import cn.velvatec.particle.common.data.ParticleJsonReaders;
import cn.velvatec.particle.common.data.component.EmitterShapeAdapter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class EmitterShapeDisc extends EmitterShapeAdapter {
    private final String radius;
    private final boolean surfaceOnly;
    /**
     * Three expressions; defaults to the Y axis, {0, 1, 0}.
     */
    private final String[] planeNormal;

    public EmitterShapeDisc(String[] offset, EmitterShapeDirection direction, String radius, boolean surfaceOnly, String[] planeNormal) {
        super(offset, direction);
        this.radius = radius;
        this.surfaceOnly = surfaceOnly;
        this.planeNormal = planeNormal;
    }

    public static EmitterShapeDisc fromJson(JsonObject json) {
        String[] offset = ParticleJsonReaders.molangVec3(json, "offset", "0", "0", "0");
        EmitterShapeDirection dir = EmitterShapeDirection.fromJsonWithLegacyInwards(json, EmitterShapeDirection.OUTWARDS);
        String radius = ParticleJsonReaders.molang(json, "radius", "1");
        boolean surface = ParticleJsonReaders.bool(json, "surface_only", false);
        String[] normal = parsePlaneNormal(json);
        return new EmitterShapeDisc(offset, dir, radius, surface, normal);
    }

    public String getRadius() { return radius; }
    public boolean isSurfaceOnly() { return surfaceOnly; }
    public String[] getPlaneNormal() { return planeNormal; }

    /**
     * A string names an axis: "x" or "X" gives {1, 0, 0}, "z" gives {0, 0, 1}, and "y" or any
     * other text gives {0, 1, 0}. Non-string values go to molangVec3 with Y-axis defaults.
     */
    private static String[] parsePlaneNormal(JsonObject json) {
        JsonElement elem = json.has("plane_normal") ? json.get("plane_normal") : null;
        if (elem != null && elem.isJsonPrimitive() && elem.getAsJsonPrimitive().isString()) {
            String axis = elem.getAsString().trim().toLowerCase();
            return switch (axis) {
                case "x" -> new String[]{"1", "0", "0"};
                case "z" -> new String[]{"0", "0", "1"};
                default -> new String[]{"0", "1", "0"};
            };
        }
        return ParticleJsonReaders.molangVec3(json, "plane_normal", "0", "1", "0");
    }
}
