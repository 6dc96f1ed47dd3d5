// Stand-in for Minecraft's com.mojang.blaze3d.audio.Library: the audio device. The stand-in client has no device; only
// the two channel pools (short sounds kept whole, long sounds streamed) are named here.
package com.mojang.blaze3d.audio;

public class Library {
    public enum Pool {
        STATIC, STREAMING
    }
}
