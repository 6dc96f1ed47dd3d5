/*
 * Marker definition for lighting appearance that carries no data; it uses the inherited no-op
 * runtime and update defaults, and its ordering value is 200.
 */
package cn.velvatec.particle.common.data.component.appearance;

import cn.velvatec.particle.common.data.IParticleComponentDefinition;

import com.google.gson.JsonObject;

public class ParticleAppearanceLighting implements IParticleComponentDefinition {
    // 无字段、无配置项，仅作为类型标签。

    public static ParticleAppearanceLighting fromJson(JsonObject json) {
        // The argument is unused, so any input, including null, gives a fresh instance.
        return new ParticleAppearanceLighting();
    }

    @Override
    public int order() {
        return 200;
    }
}
