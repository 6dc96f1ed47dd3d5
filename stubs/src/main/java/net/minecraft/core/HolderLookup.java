// Stand-in for Minecraft's net.minecraft.core.HolderLookup: access to the game's registries (the stand-in game has
// none beyond what the mods register elsewhere).
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

public interface HolderLookup {
    interface Provider {
        default <V> DynamicOps<V> createSerializationContext(DynamicOps<V> ops) { return ops; }
    }
}
