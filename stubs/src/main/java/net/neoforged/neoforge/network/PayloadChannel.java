// Stand-in for NeoForge's payload routing (the part of net.neoforged.neoforge.network behind PacketDistributor and
// the payload registrar): payload types registered with their stream codec and handlers; a sent payload is written
// with its codec, read back from the bytes on the other side and handed to that side's handler. The stand-in host runs
// server and client in one process; the client is the one player set as clientPlayer.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PayloadChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger(PayloadChannel.class);
    private static final Map<ResourceLocation, Route<?>> ROUTES = new ConcurrentHashMap<>();
    private static final Queue<Runnable> PENDING = new ConcurrentLinkedQueue<>();

    /** The player whose client runs in this process; null while no client is connected. */
    public static volatile ServerPlayer clientPlayer;

    private PayloadChannel() {}

    private record Route<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                        IPayloadHandler<T> clientHandler, IPayloadHandler<T> serverHandler) {
    }

    /**
     * Registers a payload type with its codec and the handler of each side that receives it (null where that side
     * doesn't); registering the same type again adds the handlers it lacked.
     */
    public static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                                IPayloadHandler<T> clientHandler, IPayloadHandler<T> serverHandler) {
        ROUTES.merge(type.id(), new Route<>(codec, clientHandler, serverHandler), (a, b) -> merge(a, b));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> Route<T> merge(Route<?> old, Route<?> added) {
        Route<T> a = (Route<T>) old, b = (Route<T>) added;
        return new Route<>(b.codec, b.clientHandler != null ? b.clientHandler : a.clientHandler, b.serverHandler != null ? b.serverHandler : a.serverHandler);
    }

    public static boolean isRegistered(CustomPacketPayload.Type<?> type) { return ROUTES.containsKey(type.id()); }

    /** Sends from the client (clientPlayer) to the server. */
    public static void toServer(CustomPacketPayload payload) {
        ServerPlayer sender = clientPlayer;
        if (sender == null) {
            LOGGER.debug("No client connected; dropped {}", payload.type().id());
            return;
        }
        deliver(payload, sender, PacketFlow.SERVERBOUND);
    }

    /**
     * Sends from the server to a player's client; only clientPlayer has one. Until that client has made its player
     * from the login, what is sent waits in the connection (deliverPending).
     */
    public static void toClient(ServerPlayer receiver, CustomPacketPayload payload) {
        // NeoForge sends over each player's own connection. This stub drops payloads for any
        // player but clientPlayer without a trace.
        if (receiver != clientPlayer) return;
        if (Minecraft.getInstance().player == null) PENDING.add(() -> deliver(payload, receiver, PacketFlow.CLIENTBOUND));
        else deliver(payload, receiver, PacketFlow.CLIENTBOUND);
    }

    /** Hands the client, in order, what was sent to it before it had made its player from the login. */
    public static void deliverPending() {
        for (Runnable delivery; (delivery = PENDING.poll()) != null; ) delivery.run();
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(CustomPacketPayload payload, ServerPlayer player, PacketFlow flow) {
        Route<T> route = (Route<T>) ROUTES.get(payload.type().id());
        if (route == null) throw new IllegalStateException("Payload " + payload.type().id() + " is not registered");
        IPayloadHandler<T> handler = flow == PacketFlow.CLIENTBOUND ? route.clientHandler : route.serverHandler;
        if (handler == null) throw new IllegalStateException("Payload " + payload.type().id() + " can't be sent " + flow);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.server.registryAccess());
        route.codec.encode(buf, (T) payload);
        T received = route.codec.decode(buf);
        if (buf.isReadable()) {
            throw new IllegalStateException("Payload " + payload.type().id() + " was larger than expected, found " + buf.readableBytes() + " bytes extra");
        }
        try {
            handler.handle(received, new Context(player, flow));
        } catch (RuntimeException e) {
            LOGGER.error("Failed to handle payload {} ({})", payload.type().id(), flow, e);
        }
    }

    /** On the server (SERVERBOUND) the player is the sender; on the client (CLIENTBOUND) it is the local player, and work runs on the client thread. */
    private record Context(ServerPlayer connection, PacketFlow flow) implements IPayloadContext {
        @Override
        public Player player() {
            return flow == PacketFlow.CLIENTBOUND ? Minecraft.getInstance().player : connection;
        }

        @Override
        public void reply(CustomPacketPayload payload) {
            if (flow == PacketFlow.SERVERBOUND) toClient(connection, payload);
            else toServer(payload);
        }

        @Override
        public void disconnect(Component reason) {
            // NeoForge closes the connection. This stub only logs and forgets clientPlayer, so
            // later payloads in either direction are dropped.
            LOGGER.info("{} lost connection: {}", connection.getScoreboardName(), reason.getString());
            if (connection == clientPlayer) clientPlayer = null;
        }

        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            return enqueueWork(() -> {
                task.run();
                return null;
            });
        }

        @Override
        public <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
            CompletableFuture<T> future = new CompletableFuture<>();
            Runnable run = () -> {
                try {
                    future.complete(task.get());
                } catch (Throwable t) {
                    future.completeExceptionally(t);
                }
            };
            if (flow == PacketFlow.CLIENTBOUND) Minecraft.getInstance().execute(run);
            else connection.server.execute(run);
            return future;
        }
    }
}
