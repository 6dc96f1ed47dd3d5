// Stand-in for NeoForge's net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent:
// posted on the game bus when the third-person camera's distance from the player is worked out.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.neoforged.bus.api.Event;

public class CalculateDetachedCameraDistanceEvent extends Event {
    private final Camera camera;
    private final boolean cameraFlipped;
    private float distance;

    public CalculateDetachedCameraDistanceEvent(Camera camera, boolean cameraFlipped, float distance) {
        this.camera = camera;
        this.cameraFlipped = cameraFlipped;
        this.distance = distance;
    }

    public Camera getCamera() {
        return camera;
    }

    public boolean isCameraFlipped() {
        return cameraFlipped;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }
}
