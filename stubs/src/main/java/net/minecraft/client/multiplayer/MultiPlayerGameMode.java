// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: the client's actions on the world.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.network.PayloadChannel;

public class MultiPlayerGameMode {
    private GameType localPlayerMode = GameType.SURVIVAL;

    /**
     * The attack goes to the server (the stand-in's client is in this process: PayloadChannel.clientPlayer), where the
     * server's player hits the server's entity of the target's id with its attack damage (a spectator hits nothing).
     */
    public void attack(Player player, Entity target) {
        // Ignores player, unlike Minecraft, which also runs player.attack locally.
        ServerPlayer attacker = PayloadChannel.clientPlayer;
        if (localPlayerMode == GameType.SPECTATOR || attacker == null) return;
        Entity hit = attacker.level().getEntity(target.getId());
        if (hit != null) hit.hurt(attacker.damageSources().playerAttack(attacker), (float) attacker.getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    public GameType getPlayerMode() { return localPlayerMode; }

    public void setLocalMode(GameType mode) { localPlayerMode = mode; }
}
