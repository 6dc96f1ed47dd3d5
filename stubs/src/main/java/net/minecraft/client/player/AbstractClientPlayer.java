// Stand-in for Minecraft's net.minecraft.client.player.AbstractClientPlayer: a player as the client sees it.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.clientLevel = level;
    }

    /**
     * Fixed false here, as is isSpectator below; Minecraft's reads the game mode from the player's
     * info.
     */
    @Override
    public boolean isCreative() { return false; }

    @Override
    public boolean isSpectator() { return false; }
}
