/*
 * Builds particle options from a particle type id and an optional SNBT argument string, by
 * decoding the parsed compound through that type's codec.
 */
package cn.velvatec.particle.internal

import com.mojang.brigadier.StringReader
import net.minecraft.core.RegistryAccess
import net.minecraft.core.particles.ParticleOptions
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.NbtOps
import net.minecraft.nbt.TagParser
import net.minecraft.resources.ResourceLocation

fun createParticleByString(
    registries: RegistryAccess,
    particle: String,
    reader: String = ""
): ParticleOptions {
    val stringReader = StringReader(reader)
    // An empty argument string decodes from an empty compound, which only succeeds for types whose
    // codec needs no fields.
    val tag = if (stringReader.canRead()) TagParser(stringReader).readStruct() else CompoundTag()
    // This throws if the codec rejects the tag, because `getOrThrow` raises on a decode error.
    return BuiltInRegistries.PARTICLE_TYPE.get(ResourceLocation.parse(particle))!!.codec().codec()
        .parse(registries.createSerializationContext(NbtOps.INSTANCE), tag)
        .getOrThrow()
}
