// Stand-in for Shoulder Surfing's com.github.exopandora.shouldersurfing.api.config.ICameraConfig: the shoulder camera settings.
package com.github.exopandora.shouldersurfing.api.config;

import net.minecraft.world.phys.Vec3;

public interface ICameraConfig {
    double getCameraTransitionSpeedMultiplier();

    Vec3 getOffset();
}
