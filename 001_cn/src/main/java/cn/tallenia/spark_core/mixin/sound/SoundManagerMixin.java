/*
 * Adds the two calls of ISoundManagerMixin to the client SoundManager and forwards both to the
 * manager's SoundEngine, which must carry ISoundEngineMixin for the casts to hold. No state is
 * kept here; queuing, delays and buffer lookup all happen in the engine.
 */
package cn.tallenia.spark_core.mixin.sound;

import cn.tallenia.spark_core.mixin_interface.ISoundEngineMixin;
import cn.tallenia.spark_core.mixin_interface.ISoundManagerMixin;
import cn.tallenia.spark_core.sound.SpreadingSoundInstance;

import com.mojang.blaze3d.audio.SoundBuffer;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Hands sounds the server sent on to the client's sound engine.
 */
@Mixin(SoundManager.class)
public abstract class SoundManagerMixin implements ISoundManagerMixin {

    @Shadow
    @Final
    private SoundEngine soundEngine;

    /**
     * Goes through the engine's queue, so a delayed sound waits for the engine's ticks rather than
     * playing here.
     */
    @Override
    public void spark_core$playSpreading(SpreadingSoundInstance spreadingSoundInstance) {
        ((ISoundEngineMixin) soundEngine).spark_core$queueSpreadingSound(spreadingSoundInstance);
    }

    @Override
    public SoundBuffer spark_core$getSoundBuffer(ResourceLocation location) {
        // Each lookup returns a new buffer built by the engine, or null when the id has no sound
        // data.
        return ((ISoundEngineMixin) soundEngine).spark_core$getSoundBuffer(location);
    }
}
