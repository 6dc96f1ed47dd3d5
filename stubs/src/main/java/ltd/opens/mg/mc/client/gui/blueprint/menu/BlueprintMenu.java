// Stand-in for the blueprint mod's ltd.opens.mg.mc.client.gui.blueprint.menu.BlueprintMenu: the node menu's state
// (category path, search query, port-type filter, hovered category, scroll amounts, measured sizes) and its frame:
// below a search box and the path banner, one 18 px row a sub-category or node of the current path (after a back row
// below the root), the hovered category's submenu beside it; once a search is typed, the search's results (the nodes
// that go into the menu, as for a category) instead. The scroll stays within the rows. Nothing is drawn.
package ltd.opens.mg.mc.client.gui.blueprint.menu;

import ltd.opens.mg.mc.client.gui.blueprint.manager.BlueprintCategoryManager;
import ltd.opens.mg.mc.client.gui.blueprint.manager.BlueprintSearchManager;
import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import java.util.ArrayList;
import java.util.List;

public class BlueprintMenu {
    static final int ROW_HEIGHT = 18;
    static final int SEARCH_BOX_HEIGHT = 27;
    static final int PATH_BANNER_HEIGHT = 12;
    private static final int MAX_VISIBLE_ITEMS = 10;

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
    private List<BlueprintSearchManager.SearchResult> searchResults = new ArrayList<>();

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
    public void setSearchQuery(String searchQuery) { this.searchQuery = searchQuery; }
    public NodeDefinition.PortType getFilterType() { return filterType; }
    public String getFilterCustomTypeId() { return filterCustomTypeId; }
    public boolean isLookingForInput() { return lookingForInput; }
    public List<String> getFilteredSubCategories() { return filteredSubCategories; }
    public List<NodeDefinition> getFilteredDirectNodes() { return filteredDirectNodes; }
    public List<BlueprintSearchManager.SearchResult> getSearchResults() { return searchResults; }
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

    /** One frame of the menu opened at (menuX, menuY); it opens to the left of the anchor where it would leave the screen. */
    public void renderNodeMenu(GuiGraphics graphics, Font font, int mouseX, int mouseY, double menuX, double menuY,
                               int screenWidth, int screenHeight) {
        int x = (int) menuX + menuWidth > screenWidth ? (int) menuX - menuWidth : (int) menuX;
        if (!searchQuery.isEmpty()) {
            renderSearchResults(graphics, font, x, (int) menuY + SEARCH_BOX_HEIGHT, menuWidth, screenHeight, mouseX, mouseY,
                    MAX_VISIBLE_ITEMS, ROW_HEIGHT);
            return;
        }
        filteredSubCategories = new ArrayList<>(BlueprintCategoryManager.getCategoryData(currentPath).subCategories);
        filteredDirectNodes = new ArrayList<>(BlueprintCategoryManager.getNodesInCategory(currentPath).stream()
                .filter(this::isNodeCompatible).toList());
        renderCategoryMode(graphics, font, x, (int) menuY + SEARCH_BOX_HEIGHT + PATH_BANNER_HEIGHT, menuWidth, screenHeight,
                mouseX, mouseY, MAX_VISIBLE_ITEMS, ROW_HEIGHT, 0, screenWidth);
    }

    /** The back row, sub-categories and nodes of the current path; the sub-category under the pointer opens its submenu. */
    private void renderCategoryMode(GuiGraphics graphics, Font font, int menuX, int contentY, int menuWidth, int screenHeight,
                                    int mouseX, int mouseY, int maxVisibleItems, int rowHeight, int filterBannerHeight,
                                    int screenWidth) {
        boolean showBackButton = !"node_category".equals(currentPath);
        List<String> labels = new ArrayList<>(filteredSubCategories);
        filteredDirectNodes.forEach(node -> labels.add(node.name()));
        if (showBackButton) labels.add(0, "<");
        scrollAmount = Mth.clamp(scrollAmount, 0, Math.max(0, (labels.size() - maxVisibleItems) * rowHeight));
        int visibleHeight = Math.min(labels.size(), maxVisibleItems) * rowHeight + 6;
        lastMenuContentY = contentY;
        lastMenuHeight = visibleHeight;
        BlueprintMenuRenderer.renderBackground(graphics, menuX, contentY, menuWidth, visibleHeight);
        String category = null;
        for (int i = 0; i < labels.size(); i++) {
            int itemY = contentY + 3 + i * rowHeight - (int) scrollAmount;
            graphics.drawString(font, Component.translatable(labels.get(i)), menuX + 8, itemY + 4, 0xFFFFFFFF, false);
            int sub = i - (showBackButton ? 1 : 0);
            if (sub >= 0 && sub < filteredSubCategories.size() && mouseX >= menuX && mouseX <= menuX + menuWidth
                    && mouseY >= Math.max(itemY, contentY) && mouseY < Math.min(itemY + rowHeight, contentY + visibleHeight)) {
                category = filteredSubCategories.get(sub);
            }
        }
        updateSubmenu(mouseX, mouseY, menuX, menuWidth, contentY, visibleHeight, screenWidth, screenHeight, font, rowHeight,
                maxVisibleItems, showBackButton, filteredSubCategories, category);
        renderSubmenu(graphics, font, mouseX, mouseY, menuX, menuWidth, contentY, rowHeight, maxVisibleItems, screenWidth,
                screenHeight);
    }

    /** The category under the pointer becomes the hovered one (its submenu scrolled back to the top). */
    private void updateSubmenu(int mouseX, int mouseY, int menuX, int menuWidth, int contentY, int visibleHeight,
                               int screenWidth, int screenHeight, Font font, int rowHeight, int maxVisibleItems,
                               boolean showBackButton, List<String> subCategories, String category) {
        if (category != null && !category.equals(hoveredCategory)) {
            hoveredCategory = category;
            subScrollAmount = 0;
        }
    }

    /** The hovered category's sub-categories beside the menu, level with its row. */
    private void renderSubmenu(GuiGraphics graphics, Font font, int mouseX, int mouseY, int menuX, int menuWidth, int contentY,
                               int rowHeight, int maxVisibleItems, int screenWidth, int screenHeight) {
        if (hoveredCategory == null) return;
        List<String> children = BlueprintCategoryManager.getCategoryData(hoveredCategory).subCategories;
        int y = contentY + filteredSubCategories.indexOf(hoveredCategory) * rowHeight - (int) scrollAmount;
        BlueprintMenuRenderer.renderBackground(graphics, menuX + menuWidth, y, subMenuWidth, children.size() * rowHeight + 6);
        for (int i = 0; i < children.size(); i++) {
            graphics.drawString(font, Component.translatable(children.get(i)), menuX + menuWidth + 8, y + 7 + i * rowHeight, 0xFFFFFFFF, false);
        }
    }

    /** The nodes the search finds, one a row. */
    private void renderSearchResults(GuiGraphics graphics, Font font, int menuX, int contentY, int menuWidth, int screenHeight,
                                     int mouseX, int mouseY, int maxVisibleItems, int rowHeight) {
        searchResults = new ArrayList<>(BlueprintSearchManager.performSearch(searchQuery).stream()
                .filter(result -> isNodeCompatible(result.node)).toList());
        scrollAmount = Mth.clamp(scrollAmount, 0, Math.max(0, (searchResults.size() - maxVisibleItems) * rowHeight));
        lastMenuContentY = contentY;
        lastMenuHeight = Math.min(searchResults.size(), maxVisibleItems) * rowHeight + 6;
        BlueprintMenuRenderer.renderBackground(graphics, menuX, contentY, menuWidth, lastMenuHeight);
        for (int i = 0; i < searchResults.size(); i++) {
            graphics.drawString(font, Component.translatable(searchResults.get(i).node.name()), menuX + 8,
                    contentY + 7 + i * rowHeight - (int) scrollAmount, 0xFFFFFFFF, false);
        }
    }
}
