// Stand-in for the blueprint mod's ltd.opens.mg.mc.client.gui.blueprint.menu.BlueprintMenuInputHandler: key input
// of the node menu (Esc steps back to the category root).
package ltd.opens.mg.mc.client.gui.blueprint.menu;

import net.minecraft.client.input.KeyEvent;

public final class BlueprintMenuInputHandler {
    private BlueprintMenuInputHandler() {
    }

    /** Esc (256) pressed in a sub-category goes back to the root; true when the key was used. */
    public static boolean handleKeyPressed(BlueprintMenu menu, KeyEvent event) {
        if (event.key() == 256 && event.action() == 1 && !"node_category".equals(menu.getCurrentPath())) {
            menu.setCurrentPath("node_category");
            menu.setScrollAmount(0);
            menu.setSubScrollAmount(0);
            return true;
        }
        return false;
    }
}
