// Stand-in for RTS Building's com.rtsbuilding.rtsbuilding.client.network.RtsClientPacketGateway: sends the RTS
// client's requests; here toggling the camera switches the local ClientRtsController directly.
package com.rtsbuilding.rtsbuilding.client.network;

import com.rtsbuilding.rtsbuilding.client.controller.ClientRtsController;

public final class RtsClientPacketGateway {
    private RtsClientPacketGateway() {
    }

    public static void sendToggleCamera(boolean enabled) {
        ClientRtsController.get().setEnabled(enabled);
    }
}
