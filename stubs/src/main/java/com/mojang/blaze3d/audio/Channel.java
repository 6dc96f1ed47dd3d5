// Stand-in for Minecraft's com.mojang.blaze3d.audio.Channel: one sound source on the audio device. Without a device it
// keeps what it is given (buffer, pitch, volume, position) and plays until stopped; nothing is heard.
package com.mojang.blaze3d.audio;

import net.minecraft.world.phys.Vec3;

public class Channel {
    private SoundBuffer buffer;
    private float pitch = 1.0F;
    private float volume = 1.0F;
    private Vec3 position = Vec3.ZERO;
    private boolean playing;

    public void setPitch(float pitch) { this.pitch = pitch; }

    public void setVolume(float volume) { this.volume = volume; }

    public void setSelfPosition(Vec3 position) { this.position = position; }

    public void attachStaticBuffer(SoundBuffer buffer) { this.buffer = buffer; }

    /** Starts the attached buffer; a channel without one stays silent. */
    public void play() { playing = buffer != null; }

    public void stop() { playing = false; }

    public boolean playing() { return playing; }
}
