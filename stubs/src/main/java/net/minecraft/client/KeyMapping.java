// Stand-in for Minecraft's net.minecraft.client.KeyMapping: a named key binding that counts its
// presses until they are consumed; all bindings are kept, so a key press reaches each binding of the key.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class KeyMapping {
    private final String name;
    private final String category;
    private final KeyConflictContext context;
    private final KeyModifier modifier;
    private final InputConstants.Key key;
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, KeyConflictContext context, KeyModifier modifier, InputConstants.Type type, int keyCode,
                      String category) {
        this.name = name;
        this.context = context;
        this.modifier = modifier;
        this.key = type.getOrCreate(keyCode);
        this.category = category;
        ALL.add(this);
    }

    /** A key press or release reaching the game: every binding of that key goes down (counting a click) or up. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : ALL) if (mapping.isActiveAndMatches(key)) mapping.setDown(down);
    }

    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this(name, context, KeyModifier.NONE, type, keyCode, category);
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public KeyConflictContext getKeyConflictContext() {
        return context;
    }

    public KeyModifier getKeyModifier() {
        return modifier;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public boolean matches(int keyCode, int scanCode) {
        // The scan code is ignored, unlike Minecraft, which matches scan-code bindings by it.
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }

    /** Whether this binding is bound to the given key. */
    public boolean isActiveAndMatches(InputConstants.Key key) {
        // Conflict context and modifier are not checked here, unlike NeoForge.
        return key != null && key.getType() == this.key.getType() && key.getValue() == this.key.getValue();
    }

    public boolean isDown() {
        return down;
    }

    /** A key press (true) or release (false); a press counts as one click. */
    public void setDown(boolean down) {
        // Minecraft counts clicks in click(), not in setDown.
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
