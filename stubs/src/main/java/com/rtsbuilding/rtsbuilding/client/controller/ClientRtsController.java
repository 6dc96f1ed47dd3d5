// Stand-in for RTS Building's com.rtsbuilding.rtsbuilding.client.controller.ClientRtsController: the client's
// RTS camera mode; isEnabled() tells whether the RTS camera is on (the answer to the gateway's toggle sets it).
package com.rtsbuilding.rtsbuilding.client.controller;

public class ClientRtsController {
    private static final ClientRtsController INSTANCE = new ClientRtsController();
    private boolean enabled;

    public static ClientRtsController get() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
