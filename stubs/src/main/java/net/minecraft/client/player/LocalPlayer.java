// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the client's own player, moved by its input.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

public class LocalPlayer extends AbstractClientPlayer {
    public Input input = new Input();
    private int autoJumpTime;

    public LocalPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

    @Override
    public boolean isLocalPlayer() { return true; }

    /** Messages to the local player are what its client shows: they are printed. */
    @Override
    public void sendSystemMessage(Component message) { System.out.println("[client] " + message.getString()); }

    /**
     * actionBar is ignored; Minecraft shows such messages above the hotbar, not in chat.
     */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message); }

    /** Starts a jump up onto a block ahead; the stand-in level has no blocks, so auto-jump never starts. */
    protected void updateAutoJump(float movementX, float movementZ) {
    }

    @Override
    public void aiStep() {
        input.tick(isCrouching(), 0.3F);
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        xxa = input.leftImpulse;
        zza = input.forwardImpulse;
        jumping = input.jumping;
        super.aiStep();
    }
}
