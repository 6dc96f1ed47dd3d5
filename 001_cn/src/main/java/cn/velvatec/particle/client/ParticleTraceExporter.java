/*
 * Builds JSON diagnostic snapshots of particle state. exportEmitter takes the emitter's
 * render-side buffer and passes it to exportBuffer, then adds emitter age and texture to the same
 * root object. exportBuffer writes a fixed schema tag, the effect id, tick, partial tick and slot
 * count, then one object per alive slot from exportParticle. Per-particle vectors are written as
 * plain JSON number arrays by the vec helpers.
 */
package cn.velvatec.particle.client;

import cn.velvatec.particle.common.ParticleEmitterInstance;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;

/**
 * 粒子运行期诊断快照（导出为 JSON）。
 */
public final class ParticleTraceExporter {

    private ParticleTraceExporter() {}

    public static JsonObject exportEmitter(ParticleEmitterInstance emitter, int tick, float partialTick) {
        // Reads the render side of the double buffer, the same array ParticleRenderer draws from,
        // so the trace matches what was drawn for this partial tick.
        JsonObject root = exportBuffer(emitter.getDefinition().getIdentifier(), tick, emitter.getDoubleBuffer().getRender(), partialTick);
        root.addProperty("emitter_age", emitter.getEmitterAge());
        root.addProperty("texture", emitter.getTexture().toString());
        return root;
    }

    public static JsonObject exportBuffer(ResourceLocation effectId, int tick, ParticleArray buf, float partialTick) {
        JsonObject root = new JsonObject();
        root.addProperty("schema", "spark_particle_trace_v1");
        root.addProperty("effect", effectId.toString());
        root.addProperty("tick", tick);
        root.addProperty("partial_tick", partialTick);
        // count is the number of slots, dead ones included, so it can exceed the size of the
        // particles array; for example count 5 with slot 2 dead yields four entries.
        root.addProperty("count", buf.getCount());

        JsonArray particles = new JsonArray();
        for (int i = 0; i < buf.getCount(); i++) {
            if (!buf.isAlive(i)) continue;
            particles.add(exportParticle(buf, i, partialTick));
        }
        root.add("particles", particles);
        return root;
    }

    /**
     * alive is always true in this output because exportBuffer only passes alive slots. position
     * and size are interpolated with partialTick, while the _current variants and
     * position_previous are the stored raw values, so the interpolated position can be checked
     * against both ends.
     */
    private static JsonObject exportParticle(ParticleArray buf, int index, float partialTick) {
        JsonObject p = new JsonObject();
        p.addProperty("index", index);
        p.addProperty("alive", buf.isAlive(index));
        p.addProperty("age", buf.getAge(index));
        p.addProperty("lifetime", buf.getMaxLifetime(index));
        p.addProperty("timeline_index", buf.getTimelineIndex(index));
        p.add("position", vec(buf.getRenderX(index, partialTick), buf.getRenderY(index, partialTick), buf.getRenderZ(index, partialTick)));
        p.add("position_current", vec(buf.getPosX(index), buf.getPosY(index), buf.getPosZ(index)));
        p.add("position_previous", vec(buf.getPrevPosX(index), buf.getPrevPosY(index), buf.getPrevPosZ(index)));
        p.add("velocity", vec(buf.getVelX(index), buf.getVelY(index), buf.getVelZ(index)));
        p.add("acceleration", vec(buf.getAccelX(index), buf.getAccelY(index), buf.getAccelZ(index)));
        p.add("facing_direction", vec(buf.getFacingDirX(index), buf.getFacingDirY(index), buf.getFacingDirZ(index)));
        p.addProperty("rotation", buf.getRot(index));
        p.addProperty("rotation_rate", buf.getRotRate(index));
        p.addProperty("rotation_acceleration", buf.getRotAccel(index));
        p.addProperty("rotation_drag", buf.getRotDrag(index));
        p.add("size", vec2(buf.getRenderWidth(index, partialTick), buf.getRenderHeight(index, partialTick)));
        p.add("size_current", vec2(buf.getWidth(index), buf.getHeight(index)));
        // UV is written as [u0, v0, u1, v1] and color as [r, g, b, a], in the order of the vec4
        // arguments.
        p.add("uv", vec4(buf.getU0(index), buf.getV0(index), buf.getU1(index), buf.getV1(index)));
        p.add("color", vec4(buf.getR(index), buf.getG(index), buf.getB(index), buf.getA(index)));

        // Flags go in a nested object; relative_position, relative_rotation and texture_scale are
        // the ones ParticleRenderer reads when placing and sizing a particle.
        JsonObject flags = new JsonObject();
        flags.addProperty("manual_position", buf.isManualPosition(index));
        flags.addProperty("manual_rotation", buf.isManualRotation(index));
        flags.addProperty("relative_position", buf.isRelativePosition(index));
        flags.addProperty("relative_rotation", buf.isRelativeRotation(index));
        flags.addProperty("relative_velocity", buf.isRelativeVelocity(index));
        flags.addProperty("texture_scale", buf.isTextureScale(index));
        p.add("flags", flags);
        return p;
    }

    /**
     * Element order is x, y, z; vec2 and vec4 follow the same pattern with two and four
     * components.
     */
    private static JsonArray vec(float x, float y, float z) {
        JsonArray a = new JsonArray();
        a.add(x); a.add(y); a.add(z);
        return a;
    }

    private static JsonArray vec2(float x, float y) {
        JsonArray a = new JsonArray();
        a.add(x); a.add(y);
        return a;
    }

    private static JsonArray vec4(float x, float y, float z, float w) {
        JsonArray a = new JsonArray();
        a.add(x); a.add(y); a.add(z); a.add(w);
        return a;
    }
}
