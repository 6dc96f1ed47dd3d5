// Stand-in for Shoulder Surfing's com.github.exopandora.shouldersurfing.api.client.event.handler.ForceVanillaPlayerInputEventHandler:
// a handler of the ForceVanillaPlayerInput event; it may set the event's result.
package com.github.exopandora.shouldersurfing.api.client.event.handler;

@FunctionalInterface
public interface ForceVanillaPlayerInputEventHandler {
    void handle(Event event);

    interface Event {
        net.minecraft.world.entity.Entity getCameraEntity();
        void setResult(boolean forceVanillaInput);
    }
}
