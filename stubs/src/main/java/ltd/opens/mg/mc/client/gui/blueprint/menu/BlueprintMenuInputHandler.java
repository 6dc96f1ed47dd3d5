// Stand-in for the blueprint mod's ltd.opens.mg.mc.client.gui.blueprint.menu.BlueprintMenuInputHandler: input of the
// node menu: Backspace removes the search's last character, Esc clears a typed search or else steps back to the
// category root; a left click on a row of the last frame (as BlueprintMenu lays them out) chooses its node or enters
// its category (the back row goes to the root).
package ltd.opens.mg.mc.client.gui.blueprint.menu;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import java.util.List;

public final class BlueprintMenuInputHandler {
    private BlueprintMenuInputHandler() {
    }

    /** Backspace (259) or Esc (256) with a search typed, or Esc in a sub-category; true when the key was used. */
    public static boolean handleKeyPressed(BlueprintMenu menu, KeyEvent event) {
        String query = menu.getSearchQuery();
        if ((event.key() == 259 || event.key() == 256) && event.action() == 1 && !query.isEmpty()) {
            menu.setSearchQuery(event.key() == 259 ? query.substring(0, query.length() - 1) : "");
            return true;
        }
        if (event.key() == 256 && event.action() == 1 && !"node_category".equals(menu.getCurrentPath())) {
            menu.setCurrentPath("node_category");
            menu.setScrollAmount(0);
            menu.setSubScrollAmount(0);
            return true;
        }
        return false;
    }

    /** The node chosen by the click, or null (nothing chosen, or a category entered). */
    public static NodeDefinition handleOnClickNodeMenu(BlueprintMenu menu, MouseButtonEvent event, double menuX, double menuY,
                                                       int screenWidth, int screenHeight) {
        int x = (int) menuX + menu.getMenuWidth() > screenWidth ? (int) menuX - menu.getMenuWidth() : (int) menuX;
        if (event.buttonInfo().button() != 0 || event.x() < x || event.x() > x + menu.getMenuWidth()
                || event.y() < menu.getLastMenuContentY() || event.y() > menu.getLastMenuContentY() + menu.getLastMenuHeight()) {
            return null;
        }
        int row = (int) ((event.y() - menu.getLastMenuContentY() - 3 + menu.getScrollAmount()) / BlueprintMenu.ROW_HEIGHT);
        if (!menu.getSearchQuery().isEmpty()) {
            return row < menu.getSearchResults().size() ? menu.getSearchResults().get(row).node : null;
        }
        List<String> categories = menu.getFilteredSubCategories();
        List<NodeDefinition> nodes = menu.getFilteredDirectNodes();
        int back = "node_category".equals(menu.getCurrentPath()) ? 0 : 1;
        if (row < back || row - back < categories.size()) {
            menu.setCurrentPath(row < back ? "node_category" : categories.get(row - back));
            menu.setScrollAmount(0);
            return null;
        }
        return row - back - categories.size() < nodes.size() ? nodes.get(row - back - categories.size()) : null;
    }

    /** Whether the point is on the menu: its search box, banner and rows as the last frame laid them out. */
    public static boolean handleIsClickInsideNodeMenu(BlueprintMenu menu, double mouseX, double mouseY, double menuX, double menuY,
                                                      int screenWidth, int screenHeight) {
        int x = (int) menuX + menu.getMenuWidth() > screenWidth ? (int) menuX - menu.getMenuWidth() : (int) menuX;
        return mouseX >= x && mouseX <= x + menu.getMenuWidth() && mouseY >= menuY
                && mouseY <= menu.getLastMenuContentY() + menu.getLastMenuHeight();
    }
}
