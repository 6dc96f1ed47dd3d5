// Stand-in for Shoulder Surfing's com.github.exopandora.shouldersurfing.api.client.event.handler.SetupCameraRotationEventHandler:
// a handler of the SetupCameraRotation event; it may set the event's result.
package com.github.exopandora.shouldersurfing.api.client.event.handler;

@FunctionalInterface
public interface SetupCameraRotationEventHandler {
    void handle(Event event);

    interface Event {
        net.minecraft.client.player.LocalPlayer getPlayer();
        void setResult(com.github.exopandora.shouldersurfing.api.math.Vec2f rotation);
    }
}
