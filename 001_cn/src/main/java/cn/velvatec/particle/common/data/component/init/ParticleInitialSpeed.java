/*
 * Turns a JSON initial-speed entry into either a scalar speed expression or a three-component
 * velocity, with a flag that tells callers which form was read. fromJson picks the form from the
 * JSON shape, and every field keeps the unevaluated expression text.
 */
package cn.velvatec.particle.common.data.component.init;

import cn.velvatec.particle.common.data.IParticleComponentDefinition;
import cn.velvatec.particle.common.data.ParticleJsonReaders;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class ParticleInitialSpeed implements IParticleComponentDefinition {
    private final boolean vector;
    private final String speed;
    private final String[] velocity;

    /**
     * Scalar form; the velocity is filled with zero expressions so getVelocity never returns null.
     */
    public ParticleInitialSpeed(String speed) {
        this(false, speed, new String[]{"0", "0", "0"});
    }

    /**
     * Vector form; speed is fixed to "0" and isVector reports true.
     */
    public ParticleInitialSpeed(String[] velocity) {
        this(true, "0", velocity);
    }

    private ParticleInitialSpeed(boolean vector, String speed, String[] velocity) {
        this.vector = vector;
        this.speed = speed;
        this.velocity = velocity;
    }

    /**
     * An object contributes only its "speed" key, and a missing key gives "0". An array becomes
     * the velocity. A primitive's string text becomes the speed, so 3.5 becomes "3.5". Anything
     * else, such as JSON null, yields speed "0".
     */
    public static ParticleInitialSpeed fromJson(JsonElement value) {
        if (value.isJsonObject()) {
            JsonObject obj = value.getAsJsonObject();
            return new ParticleInitialSpeed(obj.has("speed")
                    ? ParticleJsonReaders.molang(obj.get("speed"), "0")
                    : "0");
        }
        if (value.isJsonArray()) {
            return new ParticleInitialSpeed(ParticleJsonReaders.molangVec3(value.getAsJsonArray(), "0", "0", "0"));
        }
        if (value.isJsonPrimitive()) {
            JsonPrimitive prim = value.getAsJsonPrimitive();
            return new ParticleInitialSpeed(prim.isString() ? prim.getAsString() : prim.getAsString());
        }
        return new ParticleInitialSpeed("0");
    }

    @Override
    public int order() {
        return -500;
    }

    public boolean isVector() {
        return vector;
    }

    public String getSpeed() {
        return speed;
    }

    public String[] getVelocity() {
        return velocity;
    }
}
