// Stand-in for Shoulder Surfing's com.github.exopandora.shouldersurfing.api.plugin.IShoulderSurfingPlugin: a plugin the mod
// loads and lets register its handlers.
package com.github.exopandora.shouldersurfing.api.plugin;

import com.github.exopandora.shouldersurfing.api.event.IEventBus;

public interface IShoulderSurfingPlugin {
    void register(IEventBus eventBus);
}
