/*
 * Adds to the client sound engine a queue of spreading sounds and a way to play pack sounds
 * outside the engine's usual sound instances. A queued sound with no delay plays at once; the
 * others wait in a list that the engine's tick counts down. Playing builds a fresh SoundBuffer
 * from SoundModule data, asks the channel pool for a static channel and keeps the buffer with its
 * channel handle. The same tick hook discards the buffers of channels that have stopped, and
 * destroy drops the kept handles.
 */
package cn.tallenia.spark_core.mixin.sound;

import cn.tallenia.spark_core.mixin_interface.ISoundEngineMixin;
import cn.tallenia.spark_core.pack.modules.SoundModule;
import cn.tallenia.spark_core.sound.SoundData;
import cn.tallenia.spark_core.sound.SpreadingSoundInstance;

import com.mojang.blaze3d.audio.Library;
import com.mojang.blaze3d.audio.SoundBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Plays the pack's sounds on a static channel of the engine: at once, or after the sound's
 * spreading delay counted down in the engine's ticks.
 */
@Mixin(SoundEngine.class)
public abstract class SoundEngineMixin implements ISoundEngineMixin {

    @Shadow
    @Final
    private ChannelAccess channelAccess;

    /**
     * Read and changed only by queueSpreadingSound and the tick hook; entries are immutable and
     * are replaced as their delay counts down.
     */
    @Unique
    private final List<SpreadingSoundInstance> spark_core$delayedSounds = new ArrayList<>();

    /**
     * Each playing handle with the buffer attached to it, so the buffer can be discarded once the
     * channel stops; a ConcurrentHashMap because entries are put from the handle future's
     * callback, which need not run on the tick's thread.
     */
    @Unique
    private final Map<ChannelAccess.ChannelHandle, SoundBuffer> spark_core$playingBuffers = new ConcurrentHashMap<>();

    @Override
    public void spark_core$queueSpreadingSound(SpreadingSoundInstance soundInstance) {
        // A delay of zero or below skips the queue: 0 or -3 plays now, while 1 waits for the next
        // unpaused tick.
        if (soundInstance.getDelayTicks() <= 0) {
            spark_core$ImmediatePlaySpreadingSound(soundInstance);
        } else {
            spark_core$delayedSounds.add(soundInstance);
        }
    }

    /**
     * A sound without buffer (no pack or generated sound of that id) is dropped.
     */
    @Override
    public void spark_core$ImmediatePlaySpreadingSound(SpreadingSoundInstance soundInstance) {
        // Each call makes a new buffer, so every played sound owns its own buffer and frees it
        // separately.
        SoundBuffer buffer = spark_core$getSoundBuffer(soundInstance.getSoundId());
        if (buffer == null) return;
        // createHandle completes later; the callback runs once a channel is ready or the pool has
        // none to give.
        channelAccess.createHandle(Library.Pool.STATIC).thenAccept(handle -> {
            // No free static channel: the sound is not played and its buffer is discarded at once,
            // since nothing else holds it.
            if (handle == null) {
                buffer.discardAlBuffer();
                return;
            }
            // Recorded before playback starts so the tick hook can free the buffer after the
            // channel stops.
            spark_core$playingBuffers.put(handle, buffer);
            // Channel calls go through execute so they run on the engine's sound thread; the
            // buffer is attached before play so the channel has data when it starts.
            handle.execute(channel -> {
                channel.setPitch(soundInstance.getPitch());
                channel.setVolume(soundInstance.getVolume());
                channel.setSelfPosition(soundInstance.getPosition());
                channel.attachStaticBuffer(buffer);
                channel.play();
            });
        });
    }

    @Override
    public SoundBuffer spark_core$getSoundBuffer(ResourceLocation location) {
        // Null when SoundModule has no data for this id, which callers treat as nothing to play.
        SoundData data = SoundModule.getSound(location);
        return data == null ? null : new SoundBuffer(data.byteBuffer(), data.audioFormat());
    }

    /**
     * Each unpaused tick brings the delayed sounds one tick closer; those due play.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void spark_core$tickDelayedSounds(boolean isGamePaused, CallbackInfo ci) {
        // Runs even while paused: each stopped channel's buffer is discarded and its entry
        // removed, while running channels keep theirs.
        spark_core$playingBuffers.entrySet().removeIf(entry -> {
            if (!entry.getKey().isStopped()) return false;
            entry.getValue().discardAlBuffer();
            return true;
        });
        // Delays only count down while the game runs.
        if (isGamePaused || spark_core$delayedSounds.isEmpty()) return;
        // Due sounds are gathered first and played after the loop, so no playback starts while the
        // list is being walked.
        List<SpreadingSoundInstance> due = new ArrayList<>();
        ListIterator<SpreadingSoundInstance> iterator = spark_core$delayedSounds.listIterator();
        while (iterator.hasNext()) {
            SpreadingSoundInstance sound = iterator.next();
            // A sound at 1 finishes its wait this tick: queued with delay 3, it becomes 2 on the
            // first unpaused tick, 1 on the second, and plays on the third.
            if (sound.getDelayTicks() <= 1) {
                iterator.remove();
                due.add(sound);
            } else {
                // The instance is immutable, so a copy with the delay one lower replaces it in
                // place through the iterator.
                iterator.set(new SpreadingSoundInstance(sound.getSoundId(), sound.getSource(), sound.getPosition(),
                        sound.getPitch(), sound.getVolume(), sound.getDelayTicks() - 1));
            }
        }
        due.forEach(this::spark_core$ImmediatePlaySpreadingSound);
    }

    /**
     * Closing the engine (at a reload or at exit) frees the buffers with its device, so those still kept are
     * forgotten here rather than discarded on the next device.
     */
    @Inject(method = "destroy", at = @At("HEAD"))
    private void spark_core$forgetPlayingBuffers(CallbackInfo ci) {
        spark_core$playingBuffers.clear();
    }
}
