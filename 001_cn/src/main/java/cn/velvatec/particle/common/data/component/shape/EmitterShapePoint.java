/*
 * Reads a point emitter shape from JSON with just an offset, defaulting to the origin, and a
 * direction defaulting to outwards.
 */
package cn.velvatec.particle.common.data.component.shape;

import cn.velvatec.particle.common.data.ParticleJsonReaders;
import cn.velvatec.particle.common.data.component.EmitterShapeAdapter;

import com.google.gson.JsonObject;

public class EmitterShapePoint extends EmitterShapeAdapter {
    public EmitterShapePoint(String[] offset, EmitterShapeDirection direction) {
        super(offset, direction);
    }

    public static EmitterShapePoint fromJson(JsonObject json) {
        String[] offset = ParticleJsonReaders.molangVec3(json, "offset", "0", "0", "0");
        // Plain fromJson is used, so a point ignores direction_inwards; only a "direction" value
        // of "inwards" makes it inward.
        EmitterShapeDirection direction = EmitterShapeDirection.fromJson(json, EmitterShapeDirection.DEFAULT_POINT);
        return new EmitterShapePoint(offset, direction);
    }
}
