// Stand-in for Shoulder Surfing's com.github.exopandora.shouldersurfing.api.event.IEventBus: the bus plugins register their
// event handlers on, with a priority.
package com.github.exopandora.shouldersurfing.api.event;

public interface IEventBus {
    void register(int priority, Object handler);
}
