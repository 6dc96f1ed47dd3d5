// Stand-in for Minecraft's net.minecraft.client.Options: the client's settings and its movement and attack key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/** Key codes are GLFW key codes (the attack key: mouse button 0, the left button). */
public class Options {
    /**
     * Every binding starts at its default key, and no options file is read or written, unlike the
     * game, which loads saved settings when it builds its options.
     */
    public final KeyMapping keyUp = key("key.forward", 87, "key.categories.movement");
    public final KeyMapping keyLeft = key("key.left", 65, "key.categories.movement");
    public final KeyMapping keyDown = key("key.back", 83, "key.categories.movement");
    public final KeyMapping keyRight = key("key.right", 68, "key.categories.movement");
    public final KeyMapping keyJump = key("key.jump", 32, "key.categories.movement");
    public final KeyMapping keyShift = key("key.sneak", 340, "key.categories.movement");
    public final KeyMapping keySprint = key("key.sprint", 341, "key.categories.movement");
    public final KeyMapping keyPlayerList = key("key.playerlist", 258, "key.categories.multiplayer");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", KeyConflictContext.IN_GAME, InputConstants.Type.MOUSE, 0,
            "key.categories.gameplay");
    public boolean hideGui;
    /**
     * Any value set is kept here, unlike the game, where the field of view option only takes
     * values in its range.
     */
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    private static KeyMapping key(String name, int keyCode, String category) {
        return new KeyMapping(name, KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public OptionInstance<Integer> fov() { return fov; }

    public CameraType getCameraType() { return cameraType; }

    public void setCameraType(CameraType type) { cameraType = type; }
}
