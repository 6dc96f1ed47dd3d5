/*
 * Clamps the main menu's top edge so the whole menu stays on screen, sized for its tallest fixed
 * layout rather than its current row count.
 */
package cn.velvatec.blueprint.mgmc.menu.layout;

import ltd.opens.mg.mc.client.gui.blueprint.menu.BlueprintMenu;

public final class MgmcBlueprintMenuLayout {

    private static final int SCREEN_PADDING = 5;
    private static final int SEARCH_BOX_HEIGHT = 25;
    private static final int SEARCH_TO_CONTENT_GAP = 2;
    private static final int ROW_HEIGHT = 18;
    private static final int MENU_CONTENT_PADDING = 6;
    private static final int PATH_BANNER_HEIGHT = 12;
    private static final int FILTER_BANNER_HEIGHT = 14;
    private static final int MAX_VISIBLE_ROWS = 6;

    private MgmcBlueprintMenuLayout() {
    }

    /**
     * The height is 25 for the search box, plus a gap of 2, plus 6×18+6 = 114 for content, plus 12
     * for the path banner when the query is empty and 14 more when a type filter is set. Example:
     * empty query with a filter on a 240-high screen gives a total of 167, so maxY = 240−167−5 =
     * 68, and a requestedY of 100 becomes 68. On a screen too short for the menu, maxY floors at 5
     * and the menu pins to the top.
     */
    public static double stableMenuY(BlueprintMenu menu, double requestedY, int screenHeight) {
        int contentHeight = ROW_HEIGHT * MAX_VISIBLE_ROWS
                + MENU_CONTENT_PADDING;
        int bannerHeight = menu.getSearchQuery().isEmpty() ? PATH_BANNER_HEIGHT : 0;
        if (menu.getSearchQuery().isEmpty() && (menu.getFilterType() != null || menu.getFilterCustomTypeId() != null)) {
            bannerHeight += FILTER_BANNER_HEIGHT;
        }
        int totalHeight = SEARCH_BOX_HEIGHT + SEARCH_TO_CONTENT_GAP + contentHeight + bannerHeight;
        double maxY = Math.max(SCREEN_PADDING, screenHeight - totalHeight - SCREEN_PADDING);
        return Math.max((double) SCREEN_PADDING, Math.min(requestedY, maxY));
    }
}
