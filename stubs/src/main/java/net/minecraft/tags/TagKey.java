// Stand-in for Minecraft's net.minecraft.tags.TagKey: the id of a tag (a named set of registry entries).
package net.minecraft.tags;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<?> registry, ResourceLocation location) {
    public static <T> TagKey<T> create(ResourceKey<?> registry, ResourceLocation location) { return new TagKey<>(registry, location); }

    @Override
    public String toString() { return "TagKey[" + registry.location() + " / " + location + "]"; }
}
