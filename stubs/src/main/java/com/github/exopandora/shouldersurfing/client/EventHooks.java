// Stand-in for Shoulder Surfing's com.github.exopandora.shouldersurfing.client.EventHooks: what the game asks of the
// mod as it runs; isTemporaryFirstPerson() tells whether the shoulder view is to show first person for the moment
// (the stand-in game has nothing that asks for it).
package com.github.exopandora.shouldersurfing.client;

public final class EventHooks {
    private EventHooks() {
    }

    public static boolean isTemporaryFirstPerson() {
        return false;
    }
}
