/*
 * Declares calls for handing a SpreadingSoundInstance to the sound engine, either queued or played
 * immediately, and for fetching a SoundBuffer by resource location.
 */
package cn.tallenia.spark_core.mixin_interface;

import cn.tallenia.spark_core.sound.SpreadingSoundInstance;

import com.mojang.blaze3d.audio.SoundBuffer;

import net.minecraft.resources.ResourceLocation;

public interface ISoundEngineMixin {

    void spark_core$queueSpreadingSound(SpreadingSoundInstance soundInstance);
    void spark_core$ImmediatePlaySpreadingSound(SpreadingSoundInstance soundInstance);

    SoundBuffer spark_core$getSoundBuffer(ResourceLocation location);

}
