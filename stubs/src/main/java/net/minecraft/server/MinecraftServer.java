// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: a server with one level (the overworld), a player
// list and a task queue; each tick runs the queued tasks, then ticks the levels.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import com.mojang.authlib.GameProfile;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Path serverDirectory;
    private final List<Component> messages = new ArrayList<>();
    private Thread serverThread = Thread.currentThread();
    private volatile boolean running = true;
    private int tickCount;

    public MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    public MinecraftServer() { this(Path.of(".")); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }

    public PlayerList getPlayerList() { return playerList; }

    public int getPlayerCount() { return playerList.getPlayerCount(); }

    public int getTickCount() { return tickCount; }

    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    public Path getServerDirectory() { return serverDirectory; }

    public Path getWorldPath(LevelResource resource) { return serverDirectory.resolve("world").resolve(resource.getId()).normalize(); }

    /**
     * Fixed in this stub, whatever the setup: never dedicated, always singleplayer.
     */
    public boolean isDedicatedServer() { return false; }

    public boolean isSingleplayer() { return true; }

    public boolean isRunning() { return running; }

    /** Stops the server; the levels' entities and saved data are written. */
    public void halt(boolean wait) {
        running = false;
        for (ServerLevel level : levels.values()) {
            level.saveEntities();
            level.getDataStorage().save();
        }
    }

    /**
     * Every op gets level 4 in this stub; Minecraft takes each op's own level from the op list.
     */
    public int getProfilePermissions(GameProfile profile) { return playerList.isOp(profile) ? 4 : 0; }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Runs the task now when on the server thread, otherwise on the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public CompletableFuture<Void> submit(Runnable task) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        execute(() -> {
            try {
                task.run();
                future.complete(null);
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    /** One server tick, on the calling thread (which becomes the server thread). */
    public void tickServer() {
        serverThread = Thread.currentThread();
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
    }

    /** A message to the server console, kept in order for whoever shows them. */
    public void sendSystemMessage(Component message) {
        synchronized (messages) {
            messages.add(message);
        }
    }

    public List<Component> getSystemMessages() { return messages; }
}
