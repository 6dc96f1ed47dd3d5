// Stand-in for Minecraft's com.mojang.blaze3d.audio.SoundBuffer: decoded sound samples and their format, ready to be
// handed to the audio device. Nothing plays here; the buffer only keeps the data.
package com.mojang.blaze3d.audio;

import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

public class SoundBuffer {
    private final ByteBuffer data;
    private final AudioFormat format;

    public SoundBuffer(ByteBuffer data, AudioFormat format) {
        this.data = data;
        this.format = format;
    }

    /** Frees the buffer on the audio device; the stand-in has no device, so there is nothing to free. */
    public void discardAlBuffer() {
    }
}
