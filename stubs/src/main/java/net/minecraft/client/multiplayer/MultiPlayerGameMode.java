// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: the client's actions on the world.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private GameType localPlayerMode = GameType.SURVIVAL;

    /** The player hits the entity with its attack damage (a spectator hits nothing). */
    public void attack(Player player, Entity target) {
        if (localPlayerMode == GameType.SPECTATOR) return;
        target.hurt(player.damageSources().playerAttack(player), (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    public GameType getPlayerMode() { return localPlayerMode; }

    public void setLocalMode(GameType mode) { localPlayerMode = mode; }
}
