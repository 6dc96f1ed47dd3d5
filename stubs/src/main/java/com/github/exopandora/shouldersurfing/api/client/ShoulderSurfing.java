// Stand-in for Shoulder Surfing's com.github.exopandora.shouldersurfing.api.client.ShoulderSurfing: the entry other mods
// reach the client's shoulder view through; getInstance() hands back the client part (its perspective and camera).
package com.github.exopandora.shouldersurfing.api.client;

public final class ShoulderSurfing {
    private ShoulderSurfing() {
    }

    public static com.github.exopandora.shouldersurfing.client.ShoulderSurfing getInstance() {
        return com.github.exopandora.shouldersurfing.client.ShoulderSurfing.getInstance();
    }
}
