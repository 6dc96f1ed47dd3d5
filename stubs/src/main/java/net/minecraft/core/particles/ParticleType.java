// Stand-in for Minecraft's net.minecraft.core.particles.ParticleType: a kind of particle, known by name.
package net.minecraft.core.particles;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

public class ParticleType<T extends ParticleOptions> {
    private final String name;

    public ParticleType(String name) { this.name = name; }

    /** The codec of this kind's options; a kind whose options the stand-in can't describe fails to read them. */
    public MapCodec<T> codec() {
        return MapCodec.<T>unit(null).flatXmap(t -> DataResult.error(() -> "No options codec for particle type " + name), DataResult::success);
    }

    @Override
    public String toString() { return name; }
}
