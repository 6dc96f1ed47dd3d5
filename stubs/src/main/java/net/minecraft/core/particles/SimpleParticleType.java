// Stand-in for Minecraft's net.minecraft.core.particles.SimpleParticleType: a particle kind without settings, which
// is its own options.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(String name) { super(name); }

    @Override
    public SimpleParticleType getType() { return this; }

    @Override
    public com.mojang.serialization.MapCodec<SimpleParticleType> codec() { return com.mojang.serialization.MapCodec.unit(this); }
}
