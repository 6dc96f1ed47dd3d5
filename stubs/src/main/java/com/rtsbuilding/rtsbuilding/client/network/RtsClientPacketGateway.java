// Stand-in for RTS Building's com.rtsbuilding.rtsbuilding.client.network.RtsClientPacketGateway: sends the RTS
// client's requests to the server. A camera toggle is answered with the player's new RTS camera state, which the
// client applies on its thread (here with the client's next tick: the toggle turns ClientRtsController on or off).
package com.rtsbuilding.rtsbuilding.client.network;

import com.rtsbuilding.rtsbuilding.client.controller.ClientRtsController;
import net.minecraft.client.Minecraft;

public final class RtsClientPacketGateway {
    private RtsClientPacketGateway() {
    }

    /** Asks the server to toggle the RTS camera (the flag is a request option the stand-in does not use). */
    public static void sendToggleCamera(boolean option) {
        ClientRtsController controller = ClientRtsController.get();
        Minecraft.getInstance().execute(() -> controller.setEnabled(!controller.isEnabled()));
    }
}
