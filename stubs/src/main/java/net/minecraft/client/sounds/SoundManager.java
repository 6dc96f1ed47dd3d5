// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: the client's sound system. The stand-in client
// has no audio device, so it keeps nothing and plays nothing.
package net.minecraft.client.sounds;

public class SoundManager {
}
