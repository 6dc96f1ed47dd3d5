// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: the players on a server and its operators.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    /** Joins a player: listed here and added to its level. */
    public void placeNewPlayer(ServerPlayer player) {
        // This only lists the player and adds it to its level. The game's placeNewPlayer also
        // takes the player's connection, loads its saved data and announces the join.
        players.add(player);
        player.serverLevel().addFreshEntity(player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
        player.serverLevel().removeEntity(player);
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public int getPlayerCount() { return players.size(); }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public String[] getPlayerNamesArray() { return players.stream().map(p -> p.getGameProfile().getName()).toArray(String[]::new); }

    /**
     * Only the profile's id is kept here, and the server gives every op permission level 4. The
     * game also saves its op list.
     */
    public void op(GameProfile profile) { ops.add(profile.getId()); }

    public void deop(GameProfile profile) { ops.remove(profile.getId()); }

    public boolean isOp(GameProfile profile) { return ops.contains(profile.getId()); }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer p : players) p.sendSystemMessage(message, overlay);
    }
}
