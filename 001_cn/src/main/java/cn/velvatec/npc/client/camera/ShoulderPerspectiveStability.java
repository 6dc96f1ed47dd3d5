/*
 * Temporary first person is suppressed whenever the camera is node-controlled or a transition is
 * active.
 */
package cn.velvatec.npc.client.camera;

public final class ShoulderPerspectiveStability {
    private ShoulderPerspectiveStability() {
    }

    public static boolean shouldSuppressTemporaryFirstPerson(boolean nodeControlled, boolean transitionActive) {
        return nodeControlled || transitionActive;
    }
}
