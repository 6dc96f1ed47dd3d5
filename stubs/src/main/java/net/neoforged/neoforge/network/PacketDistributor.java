// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor: sends payloads to the server or to
// chosen players, through the in-process PayloadChannel.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        PayloadChannel.toServer(payload);
        for (CustomPacketPayload p : payloads) PayloadChannel.toServer(p);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(List.of(player), payload, payloads);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(level.players(), payload, payloads);
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z, double radius,
                                         CustomPacketPayload payload, CustomPacketPayload... payloads) {
        List<ServerPlayer> near = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (p != excluded && p.distanceToSqr(x, y, z) < radius * radius) near.add(p);
        }
        send(near, payload, payloads);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) throw new IllegalStateException("Cannot send clientbound payloads without a server");
        send(server.getPlayerList().getPlayers(), payload, payloads);
    }

    /** To the players within the entity type's tracking range (in chunks) of the entity, itself excluded. */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(trackers(entity), payload, payloads);
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        List<ServerPlayer> players = trackers(entity);
        if (entity instanceof ServerPlayer self) players.add(0, self);
        send(players, payload, payloads);
    }

    /**
     * This stub takes a square of the type's range in blocks on X and Z, while NeoForge uses the
     * chunk map's tracker, whose range is a circle capped by view distance.
     */
    private static List<ServerPlayer> trackers(Entity entity) {
        if (entity.level().isClientSide) throw new IllegalStateException("Cannot send clientbound payloads on the client");
        double range = entity.getType().clientTrackingRange() * 16.0;
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : ((ServerLevel) entity.level()).players()) {
            if (p != entity && Math.abs(p.getX() - entity.getX()) <= range && Math.abs(p.getZ() - entity.getZ()) <= range) out.add(p);
        }
        return out;
    }

    /**
     * This stub hands every player to PayloadChannel.toClient, which drops all but clientPlayer,
     * while NeoForge sends to each player's own connection.
     */
    private static void send(List<ServerPlayer> players, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : players) {
            PayloadChannel.toClient(player, payload);
            for (CustomPacketPayload p : payloads) PayloadChannel.toClient(player, p);
        }
    }
}
