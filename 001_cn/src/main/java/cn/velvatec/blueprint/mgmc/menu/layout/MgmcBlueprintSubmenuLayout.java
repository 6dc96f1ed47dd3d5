/*
 * Works out where a category's submenu opens next to the main menu and keeps the result as an
 * immutable rectangle with its visible item count, which is used for hit testing.
 */
package cn.velvatec.blueprint.mgmc.menu.layout;

public record MgmcBlueprintSubmenuLayout(int x, int y, int width, int height, int visibleItems) {

    private static final int MAX_VISIBLE_ITEMS = 6;

    /**
     * Both edges are inclusive, so a point at exactly x + width still counts as inside.
     */
    public boolean contains(int mouseX, int mouseY) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    public static MgmcBlueprintSubmenuLayout calculate(
            int menuX,
            int menuWidth,
            int contentY,
            int rowHeight,
            boolean showBackButton,
            int maxVisibleItems,
            int screenWidth,
            int screenHeight,
            int submenuWidth,
            int itemCount,
            int hoveredCategoryIndex,
            double scrollAmount
    ) {
        // Counts the rows that fit after the two 5-pixel screen margins and the 6-pixel content
        // padding that the height below adds.
        int maxScreenItems = Math.max(1, (screenHeight - 10 - 6) / rowHeight);
        // Capped by the caller's maximum, by what fits on screen, and by 6, but kept at 1 or more
        // even when itemCount is 0.
        int visibleItems = Math.max(1, Math.min(itemCount, Math.min(Math.min(maxVisibleItems, maxScreenItems), MAX_VISIBLE_ITEMS)));
        int submenuHeight = visibleItems * rowHeight + 6;

        // The submenu opens to the right and flips left if it would overflow. Example: menuX 300,
        // width 120 and submenu 100 on a 480-wide screen give 520 > 480, so x = 200.
        int rawX = menuX + menuWidth + submenuWidth > screenWidth ? menuX - submenuWidth : menuX + menuWidth;
        int maxX = Math.max(5, screenWidth - submenuWidth - 5);
        int x = Math.max(5, Math.min(rawX, maxX));

        // Lines the submenu up with the hovered row, where a back button adds one row above it and
        // the scroll offset is truncated. Example: contentY 40, row 18, back button on, hovered 2
        // and scroll 10.5 give rawY = 40+3+54−10 = 87.
        int hoveredIndex = (showBackButton ? 1 : 0) + hoveredCategoryIndex;
        int rawY = contentY + 3 + hoveredIndex * rowHeight - (int) scrollAmount;
        int maxY = Math.max(5, screenHeight - submenuHeight - 5);
        int y = Math.max(5, Math.min(rawY, maxY));

        return new MgmcBlueprintSubmenuLayout(x, y, submenuWidth, submenuHeight, visibleItems);
    }
}
