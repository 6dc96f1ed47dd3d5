// Stand-in for Shoulder Surfing's com.github.exopandora.shouldersurfing.config.Config: the client config; its camera config
// holds the shoulder offset (x, y, z) read and written by name (offsetX/offsetY/offsetZ); it is also the perspective
// config the perspective cycle is handed.
package com.github.exopandora.shouldersurfing.config;

import com.github.exopandora.shouldersurfing.api.config.ICameraConfig;
import com.github.exopandora.shouldersurfing.api.config.IPerspectiveConfig;
import net.minecraft.world.phys.Vec3;

public final class Config {
    public static final ClientConfig CLIENT = new ClientConfig();

    public static final class ClientConfig implements IPerspectiveConfig {
        private final CameraConfig cameraConfig = new CameraConfig();

        public ICameraConfig getCameraConfig() {
            return cameraConfig;
        }
    }

    public static final class CameraConfig implements ICameraConfig {
        public double offsetX = -0.75;
        public double offsetY = 0.2;
        public double offsetZ = 4.0;

        @Override
        public double getCameraTransitionSpeedMultiplier() {
            return 1.0;
        }

        @Override
        public Vec3 getOffset() {
            return new Vec3(offsetX, offsetY, offsetZ);
        }
    }
}
