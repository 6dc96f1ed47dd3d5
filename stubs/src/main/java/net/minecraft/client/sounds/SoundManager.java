// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: the client's sound system. The stand-in client
// has no audio device, so it keeps nothing and plays nothing.
package net.minecraft.client.sounds;

public class SoundManager {
    /** Ids of the sounds loaded from resource packs; the stand-in client loads none. */
    public java.util.Collection<net.minecraft.resources.ResourceLocation> getAvailableSounds() {
        return java.util.List.of();
    }
}
