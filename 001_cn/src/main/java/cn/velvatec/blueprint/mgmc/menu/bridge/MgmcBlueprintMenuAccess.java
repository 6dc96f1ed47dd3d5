/*
 * Hooks on the blueprint node menu that clear or restore its hovered category and scroll position,
 * and suppress hover until the mouse moves.
 */
package cn.velvatec.blueprint.mgmc.menu.bridge;

public interface MgmcBlueprintMenuAccess {
    void dbeNpc$clearHoveredCategory();

    void dbeNpc$restoreHoveredCategory(String hoveredCategory, double containerScrollPosition);

    void dbeNpc$suppressHoverUntilMouseMove();
}
