/*
 * Declares playing a SpreadingSoundInstance and looking up a SoundBuffer by resource location,
 * with no queued or immediate split as on the engine interface.
 */
package cn.tallenia.spark_core.mixin_interface;

import cn.tallenia.spark_core.sound.SpreadingSoundInstance;

import com.mojang.blaze3d.audio.SoundBuffer;

import net.minecraft.resources.ResourceLocation;

public interface ISoundManagerMixin {

    void spark_core$playSpreading(SpreadingSoundInstance spreadingSoundInstance);

    SoundBuffer spark_core$getSoundBuffer(ResourceLocation location);

}
