/*
 * Reads a sphere emitter shape from JSON: an offset defaulting to the origin, a direction
 * defaulting to outwards with direction_inwards support, a radius expression defaulting to "1",
 * and a surface-only flag defaulting to false. Unlike the disc, it has no plane normal.
 */
package cn.velvatec.particle.common.data.component.shape;

import cn.velvatec.particle.common.data.ParticleJsonReaders;
import cn.velvatec.particle.common.data.component.EmitterShapeAdapter;

import com.google.gson.JsonObject;

public class EmitterShapeSphere extends EmitterShapeAdapter {
    private final String radius;
    private final boolean surfaceOnly;

    public EmitterShapeSphere(String[] offset, EmitterShapeDirection direction, String radius, boolean surfaceOnly) {
        super(offset, direction);
        this.radius = radius;
        this.surfaceOnly = surfaceOnly;
    }

    public static EmitterShapeSphere fromJson(JsonObject json) {
        String[] offset = ParticleJsonReaders.molangVec3(json, "offset", "0", "0", "0");
        // With no "direction" key, "direction_inwards": true yields INWARDS; otherwise the result
        // is OUTWARDS.
        EmitterShapeDirection dir = EmitterShapeDirection.fromJsonWithLegacyInwards(json, EmitterShapeDirection.OUTWARDS);
        String radius = ParticleJsonReaders.molang(json, "radius", "1");
        boolean surface = ParticleJsonReaders.bool(json, "surface_only", false);
        return new EmitterShapeSphere(offset, dir, radius, surface);
    }

    public String getRadius() { return radius; }
    public boolean isSurfaceOnly() { return surfaceOnly; }
}
