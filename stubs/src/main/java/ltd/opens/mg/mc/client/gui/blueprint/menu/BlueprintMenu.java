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

    /**
     * Whether a node goes into the menu under the port-type filter (set while a link is dragged out of a port): with
     * no filter every node does; otherwise the node needs a port on the link's other end (an input when looking for
     * one) that the link can join: exec only to exec; custom types to the same custom type or to ANY; other types to
     * the same type or to ANY.
     */
    private boolean isNodeCompatible(NodeDefinition node) {
        if (filterType == null && filterCustomTypeId == null) {
            return true;
        }
        for (NodeDefinition.PortDefinition port : lookingForInput ? node.inputs() : node.outputs()) {
            if (canConnect(port)) {
                return true;
            }
        }
        return false;
    }

    private boolean canConnect(NodeDefinition.PortDefinition port) {
        NodeDefinition.PortType any = NodeDefinition.PortType.ANY;
        if (filterType == NodeDefinition.PortType.EXEC || port.type() == NodeDefinition.PortType.EXEC) {
            return filterType == port.type();
        }
        boolean filterCustom = filterCustomTypeId != null && !filterCustomTypeId.isEmpty();
        boolean portCustom = port.customTypeId() != null && !port.customTypeId().isEmpty();
        if (filterCustom && portCustom) {
            return filterCustomTypeId.equals(port.customTypeId());
        }
        if (filterCustom || portCustom) {
            return filterCustom ? port.type() == any : filterType == any;
        }
        return filterType == any || port.type() == any || filterType == port.type();
    }
}
