/*
 * Reads an emitter shape whose JSON carries no size: an offset defaulting to the origin, a
 * direction defaulting to outwards with the direction_inwards flag honoured, and whether emission
 * is limited to the surface.
 */
package cn.velvatec.particle.common.data.component.shape;

import cn.velvatec.particle.common.data.ParticleJsonReaders;
import cn.velvatec.particle.common.data.component.EmitterShapeAdapter;

import com.google.gson.JsonObject;

public class EmitterShapeEntityAABB extends EmitterShapeAdapter {
    /**
     * Stays false when "surface_only" is missing.
     */
    private final boolean surfaceOnly;

    public EmitterShapeEntityAABB(String[] offset, EmitterShapeDirection direction, boolean surfaceOnly) {
        super(offset, direction);
        this.surfaceOnly = surfaceOnly;
    }

    public static EmitterShapeEntityAABB fromJson(JsonObject json) {
        String[] offset = ParticleJsonReaders.molangVec3(json, "offset", "0", "0", "0");
        EmitterShapeDirection direction = EmitterShapeDirection.fromJsonWithLegacyInwards(json, EmitterShapeDirection.OUTWARDS);
        boolean surfaceOnly = ParticleJsonReaders.bool(json, "surface_only", false);
        return new EmitterShapeEntityAABB(offset, direction, surfaceOnly);
    }

    public boolean isSurfaceOnly() { return surfaceOnly; }
}
