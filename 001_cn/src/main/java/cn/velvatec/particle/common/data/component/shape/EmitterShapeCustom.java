/*
 * Builds a custom emitter shape from JSON that holds only an offset vector and an emission
 * direction, both passed to the EmitterShapeAdapter base.
 */
package cn.velvatec.particle.common.data.component.shape;

import cn.velvatec.particle.common.data.ParticleJsonReaders;
import cn.velvatec.particle.common.data.component.EmitterShapeAdapter;

import com.google.gson.JsonObject;

public class EmitterShapeCustom extends EmitterShapeAdapter {
    public EmitterShapeCustom(String[] offset, EmitterShapeDirection direction) {
        super(offset, direction);
    }

    public static EmitterShapeCustom fromJson(JsonObject json) {
        String[] offset = ParticleJsonReaders.molangVec3(json, "offset", "0", "0", "0");
        // Plain fromJson is used, so the "direction_inwards" flag is not read here, unlike the
        // disc, sphere and box shapes.
        EmitterShapeDirection direction = EmitterShapeDirection.fromJson(json, EmitterShapeDirection.DEFAULT_POINT);
        return new EmitterShapeCustom(offset, direction);
    }
}
