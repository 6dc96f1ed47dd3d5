// Stand-in for the blueprint mod's ltd.opens.mg.mc.client.gui.blueprint.menu.BlueprintMenu: the node menu's state
// (category path, search query, port-type filter, hovered category, scroll amounts, measured sizes); nothing is drawn.
package ltd.opens.mg.mc.client.gui.blueprint.menu;

import ltd.opens.mg.mc.core.blueprint.NodeDefinition;

import java.util.ArrayList;
import java.util.List;

public class BlueprintMenu {
    private String hoveredCategory;
    private double scrollAmount;
    private double subScrollAmount;
    private int menuWidth = 150;
    private int subMenuWidth = 150;
    private String currentPath = "node_category";
    private String searchQuery = "";
    private NodeDefinition.PortType filterType;
    private String filterCustomTypeId;
    private boolean lookingForInput;
    private List<String> filteredSubCategories = new ArrayList<>();
    private List<NodeDefinition> filteredDirectNodes = new ArrayList<>();
    private int lastMenuContentY;
    private int lastMenuHeight;

    public String getHoveredCategory() { return hoveredCategory; }
    public double getScrollAmount() { return scrollAmount; }
    public void setScrollAmount(double scrollAmount) { this.scrollAmount = scrollAmount; }
    public double getSubScrollAmount() { return subScrollAmount; }
    public void setSubScrollAmount(double subScrollAmount) { this.subScrollAmount = subScrollAmount; }
    public int getMenuWidth() { return menuWidth; }
    public int getSubMenuWidth() { return subMenuWidth; }
    public String getCurrentPath() { return currentPath; }
    public void setCurrentPath(String currentPath) { this.currentPath = currentPath; }
    public String getSearchQuery() { return searchQuery; }
    public NodeDefinition.PortType getFilterType() { return filterType; }
    public String getFilterCustomTypeId() { return filterCustomTypeId; }
    public boolean isLookingForInput() { return lookingForInput; }
    public List<String> getFilteredSubCategories() { return filteredSubCategories; }
    public int getLastMenuContentY() { return lastMenuContentY; }
    public int getLastMenuHeight() { return lastMenuHeight; }
}
