// Stand-in for Shoulder Surfing's com.github.exopandora.shouldersurfing.api.client.event.handler.ComputeTargetCameraOffsetEventHandler:
// a handler of the ComputeTargetCameraOffset event; it may set the event's result.
package com.github.exopandora.shouldersurfing.api.client.event.handler;

@FunctionalInterface
public interface ComputeTargetCameraOffsetEventHandler {
    void handle(Event event);

    interface Event {
        net.minecraft.world.entity.Entity getCameraEntity();
        void setResult(net.minecraft.world.phys.Vec3 offset);
    }
}
