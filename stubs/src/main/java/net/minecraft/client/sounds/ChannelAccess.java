// Stand-in for Minecraft's net.minecraft.client.sounds.ChannelAccess: the channels the sound engine has open, each
// reached through a handle. Handles are made at once (no audio thread) and kept until their channel stops.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class ChannelAccess {
    private final Set<ChannelHandle> channels = new LinkedHashSet<>();

    public CompletableFuture<ChannelHandle> createHandle(Library.Pool pool) {
        ChannelHandle handle = new ChannelHandle(pool, new Channel());
        channels.add(handle);
        return CompletableFuture.completedFuture(handle);
    }

    public void executeOnChannels(Consumer<Stream<Channel>> action) {
        action.accept(channels.stream().map(handle -> handle.channel));
    }

    /** Drops the handles whose channel stopped. */
    public void scheduleTick() {
        channels.removeIf(handle -> {
            if (handle.channel.playing()) return false;
            handle.stopped = true;
            return true;
        });
    }

    /** How many channels of the pool play. */
    int playing(Library.Pool pool) {
        return (int) channels.stream().filter(handle -> handle.pool == pool && handle.channel.playing()).count();
    }

    public class ChannelHandle {
        private final Library.Pool pool;
        private final Channel channel;
        private boolean stopped;

        ChannelHandle(Library.Pool pool, Channel channel) {
            this.pool = pool;
            this.channel = channel;
        }

        public void execute(Consumer<Channel> action) { action.accept(channel); }

        /** Whether the channel stopped and its handle was let go. */
        public boolean isStopped() { return stopped; }
    }
}
