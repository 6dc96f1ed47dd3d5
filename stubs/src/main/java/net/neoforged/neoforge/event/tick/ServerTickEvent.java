// Stand-in for NeoForge's net.neoforged.neoforge.event.tick.ServerTickEvent: posted on the game bus
// before and after each server tick.
package net.neoforged.neoforge.event.tick;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

public abstract class ServerTickEvent extends Event {
    private final MinecraftServer server;
    private final boolean haveTime;

    protected ServerTickEvent(boolean haveTime, MinecraftServer server) {
        this.haveTime = haveTime;
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * Fixed when the event is made here; NeoForge's hasTime asks a BooleanSupplier each call.
     */
    public boolean hasTime() {
        return haveTime;
    }

    public static class Pre extends ServerTickEvent {
        public Pre(boolean haveTime, MinecraftServer server) {
            super(haveTime, server);
        }
    }

    public static class Post extends ServerTickEvent {
        public Post(boolean haveTime, MinecraftServer server) {
            super(haveTime, server);
        }
    }
}
