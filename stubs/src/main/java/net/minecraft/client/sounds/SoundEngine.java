// Stand-in for Minecraft's net.minecraft.client.sounds.SoundEngine: plays sounds on the channels of the audio device.
// The stand-in has no device; its channels only keep what they were given (see ChannelAccess).
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Library;

public class SoundEngine {
    private final ChannelAccess channelAccess = new ChannelAccess();

    /** One client tick of the engine; stopped channels are let go. */
    public void tick(boolean isGamePaused) {
        if (!isGamePaused) channelAccess.scheduleTick();
    }

    /** Closes the engine and its audio device (at a reload or at exit); the stand-in has no device to close. */
    public void destroy() {
    }

    /** "Sounds: static/max + streaming/max", the playing channels of each pool. */
    public String getDebugString() {
        // Fixed maxima here; Minecraft's come from the audio device.
        return String.format("Sounds: %d/%d + %d/%d", channelAccess.playing(Library.Pool.STATIC), 247,
                channelAccess.playing(Library.Pool.STREAMING), 8);
    }
}
