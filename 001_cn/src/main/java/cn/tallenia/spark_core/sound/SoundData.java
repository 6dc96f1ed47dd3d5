/*
 * Pairs raw audio bytes with their AudioFormat and lets the pair be registered through SoundModule
 * as a generated sound under a resource location.
 */
package cn.tallenia.spark_core.sound;

import cn.tallenia.spark_core.pack.modules.SoundModule;

import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.resources.ResourceLocation;

public record SoundData(ByteBuffer byteBuffer, AudioFormat audioFormat) {

    public void register(ResourceLocation resourceLocation) {
        SoundModule.registerGeneratedSound(resourceLocation, this);
    }

}
