// The stand-in host's start (main class net.neoforged.fml.loading.StandInServer), in place of the
// NeoForge launcher: it loads the mods (ModLoader), which runs their registration, starts one server
// with one level and one player, then reads commands from standard input and runs them as that
// player through the commands the mods registered, while the server ticks 20 times a second. Each
// message sent to the player ([chat]) or to the server console ([server]) is printed. "stop", or the
// end of the input, stops it. Argument --client: the mods load as a client (their client
// registrations, the client's ticks and frames, and the player's client receives payloads; its level
// shows the server level's entities), all in this process, as with the game's integrated server. The game folder is the system property dbe.gameDir (default ./run);
// the level's entities saved there when the server last stopped join it again at the start.
package net.neoforged.fml.loading;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PayloadChannel;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class StandInServer {
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    private static final String END = "\u0000end";

    private final boolean client;
    private final PrintStream out;
    private ModLoader loader;
    private final Commands commands = new Commands();
    private MinecraftServer server;
    private ServerPlayer player;
    private CommandSourceStack playerSource;

    public StandInServer(boolean client, PrintStream out) {
        this.client = client;
        this.out = out;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        StandInServer host = new StandInServer(List.of(args).contains("--client"), System.out);
        host.start();
        host.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Loads the mods, posts the registration events and starts the server with its level and player. */
    public void start() throws IOException {
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        loader = ModLoader.start(client ? Dist.CLIENT : Dist.DEDICATED_SERVER);

        server = new MinecraftServer(FMLPaths.GAMEDIR.get());
        ServerLifecycleHooks.setCurrentServer(server);
        for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        CommandBuildContext buildContext = new CommandBuildContext() {
        };
        // The game's own /test command: "test runall" runs the game tests the mods registered.
        commands.getDispatcher().register(Commands.literal("test").then(Commands.literal("runall").executes(context -> {
            List<String> results = runGameTests();
            results.forEach(line -> context.getSource().sendSystemMessage(Component.literal(line)));
            return (int) results.stream().filter(line -> line.contains(": passed")).count();
        })));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher(),
                client ? Commands.CommandSelection.INTEGRATED : Commands.CommandSelection.DEDICATED, buildContext));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        // The entities saved when the server last stopped on this game folder join their levels again.
        for (ServerLevel level : server.getAllLevels()) level.loadEntities();

        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player");
        server.getPlayerList().op(profile);
        player = new ServerPlayer(server, server.overworld(), profile);
        server.getPlayerList().placeNewPlayer(player);
        // As in the game, the server posts the login (and sends what it sends then) before the client has made its
        // player from the login; what is sent to the client waits for that (PayloadChannel.deliverPending).
        if (client) PayloadChannel.clientPlayer = player;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        if (client) {
            // The player's client: its own level and local player (with the server player's entity id).
            Minecraft minecraft = Minecraft.getInstance();
            minecraft.level = new ClientLevel(player.level().dimension());
            // The client level shows the server level's entities (no entity copies are sent in one process).
            minecraft.level.setMirror(player.level());
            minecraft.player = new LocalPlayer(minecraft.level, profile);
            minecraft.player.input = new KeyboardInput(minecraft.options);
            minecraft.player.setId(player.getId());
            minecraft.player.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
            minecraft.level.addFreshEntity(minecraft.player);
            minecraft.gameMode = new MultiPlayerGameMode();
            minecraft.gameMode.setLocalMode(player.gameMode());
            PayloadChannel.deliverPending();
        }
        playerSource = new CommandSourceStack(player::sendSystemMessage, player.position(), player.serverLevel(),
                server.getProfilePermissions(profile), server, player);
        out.println("[host] server started with mods " + loader.getMods().keySet() + (client ? " and a client" : "")
                + "; type commands, \"stop\" ends");
        printMessages();
    }

    /** Reads command lines until "stop" or the end of the input, ticking the server 20 times a second. */
    public void run(BufferedReader input) throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = input.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                out.println("[host] input failed: " + e);
            }
            lines.add(END);
        }, "stand-in console");
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime();
        while (server.isRunning()) {
            String line = lines.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line == null) {
                tick();
                nextTick += TICK_NANOS;
            } else if (line.equals(END) || line.trim().equals("stop")) {
                stop();
            } else if (!line.isBlank()) {
                perform(line.trim());
            }
        }
    }

    /** One server tick (and on a client one client tick around it, then one frame), then the player's new messages. */
    public void tick() {
        if (client) NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(true, server));
        for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(true, level));
        server.tickServer();
        for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(true, level));
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(true, server));
        if (client) {
            Minecraft minecraft = Minecraft.getInstance();
            minecraft.tick();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            minecraft.gameRenderer.render(minecraft.getTimer(), true);
        }
        printMessages();
    }

    /** Runs one command line as the player and returns the command's result, 0 when it failed. */
    public int perform(String line) {
        int result = commands.performPrefixedCommand(playerSource, line);
        printMessages();
        return result;
    }

    /** Prints the messages sent to the player ([chat]) and to the server console ([server]) since the last call. */
    private void printMessages() {
        print("[server] ", server.getSystemMessages());
        if (player != null) print("[chat] ", player.systemMessages);
    }

    private void print(String prefix, List<Component> messages) {
        List<Component> taken;
        synchronized (messages) {
            taken = new ArrayList<>(messages);
            messages.clear();
        }
        for (Component message : taken) out.println(prefix + message.getString());
    }

    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.getPlayerList().remove(player);
        if (client) {
            Minecraft minecraft = Minecraft.getInstance();
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            minecraft.level.removeEntity(minecraft.player);
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(minecraft.level));
            minecraft.player = null;
            minecraft.level = null;
            minecraft.gameMode = null;
            PayloadChannel.clientPlayer = null;
        }
        for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        server.halt(false);
        ServerLifecycleHooks.setCurrentServer(null);
        printMessages();
        out.println("[host] server stopped");
    }

    /**
     * Runs each @GameTest method of the classes the mods registered (RegisterGameTestsEvent): the
     * method is called with a GameTestHelper placed in the overworld, then the server ticks, and the
     * helper's scheduled tasks with it, until the test succeeds, fails or reaches its timeout.
     * Returns one line a test: "class.method: passed", or ": failed (reason)".
     */
    public List<String> runGameTests() {
        List<String> results = new ArrayList<>();
        int index = 0;
        for (Class<?> holder : loader.getGameTests()) {
            for (Method method : holder.getMethods()) {
                GameTest test = method.getAnnotation(GameTest.class);
                if (test == null || !Modifier.isStatic(method.getModifiers())) continue;
                GameTestHelper helper = new GameTestHelper(server.overworld(), new BlockPos(index++ * 32, 100, 0));
                String name = holder.getSimpleName() + "." + method.getName();
                try {
                    method.invoke(null, helper);
                } catch (InvocationTargetException e) {
                    helper.markFailed(String.valueOf(e.getCause()));
                } catch (IllegalAccessException e) {
                    helper.markFailed(e.toString());
                }
                while (!helper.isDone() && helper.getTick() < test.timeoutTicks()) {
                    tick();
                    helper.tick();
                }
                results.add(name + (helper.hasSucceeded() ? ": passed"
                        : ": failed (" + (helper.getFailure() != null ? helper.getFailure() : "timed out after " + test.timeoutTicks() + " ticks") + ")"));
            }
        }
        return results;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}
