// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: the client's sound system. The stand-in client
// has no audio device: its engine's channels keep what they are given and nothing is heard.
package net.minecraft.client.sounds;

public class SoundManager {
    private final SoundEngine soundEngine = new SoundEngine();

    /** One client tick of the sound system. */
    public void tick(boolean isGamePaused) {
        soundEngine.tick(isGamePaused);
    }

    public String getDebugString() {
        return soundEngine.getDebugString();
    }

    /** Ids of the sounds loaded from resource packs; the stand-in client loads none. */
    public java.util.Collection<net.minecraft.resources.ResourceLocation> getAvailableSounds() {
        return java.util.List.of();
    }
}
