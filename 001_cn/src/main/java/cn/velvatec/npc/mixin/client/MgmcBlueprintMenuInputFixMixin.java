/*
 * Intercepts the blueprint node menu's input handler so Escape and left clicks move through the
 * category tree one level at a time, and so clicks in the hovered category's flyout submenu open a
 * subcategory or pick a node. Before each category change it records a ReturnState keyed by menu
 * and entered path. Going back looks up that record to restore the previous path, both scroll
 * offsets and the hovered category, and falls back to the dotted parent path when no matching
 * record exists. The two weak maps hold per-menu state: the click hook sets a one-shot flag that
 * the next inside-menu check on that menu consumes, so that check reports the handled click as
 * inside. Both hooked methods first get a menu Y replaced by MgmcBlueprintMenuLayout.stableMenuY.
 */
package cn.velvatec.npc.mixin.client;

import cn.velvatec.blueprint.mgmc.menu.bridge.MgmcBlueprintMenuAccess;
import cn.velvatec.blueprint.mgmc.menu.bridge.MgmcBlueprintMenuContext;
import cn.velvatec.blueprint.mgmc.menu.filter.MgmcBlueprintMenuCandidateFilter;
import cn.velvatec.blueprint.mgmc.menu.filter.MgmcBlueprintMenuCategoryOrder;
import cn.velvatec.blueprint.mgmc.menu.layout.MgmcBlueprintMenuLayout;
import cn.velvatec.blueprint.mgmc.menu.layout.MgmcBlueprintSubmenuLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import ltd.opens.mg.mc.client.gui.blueprint.manager.BlueprintCategoryManager;
import ltd.opens.mg.mc.client.gui.blueprint.menu.BlueprintMenu;
import ltd.opens.mg.mc.client.gui.blueprint.menu.BlueprintMenuInputHandler;
import ltd.opens.mg.mc.core.blueprint.NodeDefinition;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = BlueprintMenuInputHandler.class, remap = false)
public abstract class MgmcBlueprintMenuInputFixMixin {

    /**
     * Per menu, maps each entered category path to the state restored when leaving it; weak keys
     * let an entry go once its menu is no longer referenced elsewhere.
     */
    @Unique
    private static final Map<BlueprintMenu, Map<String, ReturnState>> dbeNpc$returnStates =
            new WeakHashMap<>();

    /**
     * One-shot marker set when a flyout click was handled; the inside-menu check removes it, so
     * each marker answers exactly one check.
     */
    @Unique
    private static final Map<BlueprintMenu, Boolean> dbeNpc$handledSubCategoryClick =
            new WeakHashMap<>();

    @Inject(method = "handleKeyPressed", at = @At("HEAD"), cancellable = true)
    private static void dbeNpc$handleEscAsMenuBack(
            BlueprintMenu menu,
            KeyEvent event,
            CallbackInfoReturnable<Boolean> cir) {
        // 256 = escape key, 1 = press action
        if (event.key() != 256 || event.action() != 1 || !menu.getSearchQuery().isEmpty()) {
            // A non-press action or an active search query leaves the key to the original handler.
            return;
        }

        // Stepping back one level counts as consuming the key.
        if (dbeNpc$returnOneMenuLevel(menu)) {
            cir.setReturnValue(true);
            return;
        }

        // Already at the root: only hover state is reset, and returning false cancels the original
        // handler while reporting the key as not consumed.
        if ("node_category".equals(menu.getCurrentPath())) {
            dbeNpc$clearHoveredCategory(menu);
            dbeNpc$suppressHoverUntilMouseMove(menu);
            cir.setReturnValue(false);
            return;
        }

        // Reached only when no recorded state applies and no parent path can be derived: jumps
        // straight to the root with both scrolls reset.
        menu.setCurrentPath("node_category");
        menu.setScrollAmount(0);
        menu.setSubScrollAmount(0);
        dbeNpc$clearHoveredCategory(menu);
        dbeNpc$suppressHoverUntilMouseMove(menu);
        cir.setReturnValue(true);
    }

    @Inject(method = "handleOnClickNodeMenu", at = @At("HEAD"), cancellable = true)
    private static void dbeNpc$handleCategoryMenuClick(
            BlueprintMenu menu,
            MouseButtonEvent event,
            double menuX,
            double menuY,
            int screenWidth,
            int screenHeight,
            CallbackInfoReturnable<NodeDefinition> cir) {
        // Only a left click (button 0) with an empty search query is handled here; anything else
        // runs the original click code unchanged.
        if (event.buttonInfo().button() != 0 || !menu.getSearchQuery().isEmpty()) {
            return;
        }

        // Moves the column to the left of the anchor when it would overflow the right edge: menuX
        // 900, width 150, screenWidth 1000 gives 1050 > 1000, so pathX becomes 750.
        int pathX = (int) menuX;
        int menuWidth = menu.getMenuWidth();
        if (pathX + menuWidth > screenWidth) {
            pathX -= menuWidth;
        }

        // The back row is tested first, then the flyout, then the category rows; each helper has
        // already set the callback result when it returns true.
        if (dbeNpc$returnToRecordedPath(menu, event, pathX, menuWidth, cir)) {
            return;
        }
        if (dbeNpc$enterHoveredSubCategory(menu, event, pathX, menuWidth, screenWidth, screenHeight, cir)) {
            return;
        }

        // Outside the root, row 0 is the back row, so category rows start at index 1.
        int itemY = "node_category".equals(menu.getCurrentPath()) ? 0 : 1;
        String activeBlueprintName = MgmcBlueprintMenuContext.activeBlueprintName();

        // Rows are the filtered subcategories with visible content for the active blueprint, in
        // the shared sort order, which is the same list dbeNpc$subCategoryLayout indexes to find
        // the hovered row.
        for (String sub : MgmcBlueprintMenuCategoryOrder.sortedCopy(
                menu.getFilteredSubCategories().stream()
                        .filter(category -> MgmcBlueprintMenuCandidateFilter.hasVisibleContent(
                                activeBlueprintName,
                                category))
                        .toList())) {
            // Row top is content Y + 3 + 18 per row − scroll: content Y 40, row 2, scroll 10 gives
            // 40 + 3 + 36 − 10 = 69, so Y 69 to 87 inclusive hits.
            int iy = menu.getLastMenuContentY() + 3 + (itemY * 18) - (int) menu.getScrollAmount();
            if (!(event.x() < pathX || event.x() > pathX + menuWidth || event.y() < iy || event.y() > iy + 18)) {
                // Saved under the entered path so going back restores this path and scroll;
                // top-level entries save no hovered category.
                dbeNpc$recordReturnState(
                        menu,
                        sub,
                        new ReturnState(menu.getCurrentPath(), null, menu.getScrollAmount(), menu.getSubScrollAmount()));
                menu.setCurrentPath(sub);
                menu.setScrollAmount(0);
                menu.setSubScrollAmount(0);
                dbeNpc$clearHoveredCategory(menu);
                dbeNpc$suppressHoverUntilMouseMove(menu);
                // A null node result cancels the original handler, so this click only navigates.
                cir.setReturnValue(null);
                return;
            }
            itemY++;
        }
    }

    /**
     * Ordinal 1 is the second double argument, menuY, after menuX; it is swapped at method entry
     * so the original method's hit tests use the stabilized value.
     */
    @ModifyVariable(
            method = "handleOnClickNodeMenu",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 1,
            remap = false)
    private static double dbeNpc$stabilizeClickMenuY(
            double menuY,
            BlueprintMenu menu,
            MouseButtonEvent event,
            double menuX,
            double originalMenuY,
            int screenWidth,
            int screenHeight) {
        return MgmcBlueprintMenuLayout.stableMenuY(menu, menuY, screenHeight);
    }

    @Inject(method = "handleIsClickInsideNodeMenu", at = @At("HEAD"), cancellable = true)
    private static void dbeNpc$handleIsClickInsideSubCategoryMenu(
            BlueprintMenu menu,
            double mouseX,
            double mouseY,
            double menuX,
            double menuY,
            int screenWidth,
            int screenHeight,
            CallbackInfoReturnable<Boolean> cir) {
        // Removing the entry both reads and clears it, and it is checked before the search test,
        // so a handled flyout click counts as inside even while a query is typed.
        if (Boolean.TRUE.equals(dbeNpc$handledSubCategoryClick.remove(menu))) {
            cir.setReturnValue(true);
            return;
        }

        if (!menu.getSearchQuery().isEmpty()) {
            return;
        }

        int pathX = (int) menuX;
        int menuWidth = menu.getMenuWidth();
        if (pathX + menuWidth > screenWidth) {
            pathX -= menuWidth;
        }

        MgmcBlueprintSubmenuLayout layout = dbeNpc$subCategoryLayout(
                menu, pathX, menuWidth, screenWidth, screenHeight);
        // A point inside the flyout counts as inside; otherwise the original check decides.
        if (layout != null && layout.contains((int) mouseX, (int) mouseY)) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Ordinal 3 is the fourth double argument, menuY, after mouseX, mouseY and menuX.
     */
    @ModifyVariable(
            method = "handleIsClickInsideNodeMenu",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 3,
            remap = false)
    private static double dbeNpc$stabilizeInsideCheckMenuY(
            double menuY,
            BlueprintMenu menu,
            double mouseX,
            double mouseY,
            double menuX,
            double originalMenuY,
            int screenWidth,
            int screenHeight) {
        return MgmcBlueprintMenuLayout.stableMenuY(menu, menuY, screenHeight);
    }

    /**
     * Handles a left click inside the hovered category's flyout. It returns true with the callback
     * result set when a row was hit, and false to let the category-row handling continue.
     */
    private static boolean dbeNpc$enterHoveredSubCategory(
            BlueprintMenu menu,
            MouseButtonEvent event,
            int pathX,
            int menuWidth,
            int screenWidth,
            int screenHeight,
            CallbackInfoReturnable<NodeDefinition> cir) {
        String hovered = menu.getHoveredCategory();
        if (hovered == null) {
            return false;
        }

        BlueprintCategoryManager.CategoryData subCatData = BlueprintCategoryManager.getCategoryData(hovered);
        String activeBlueprintName = MgmcBlueprintMenuContext.activeBlueprintName();
        List<String> visibleSubCategories = MgmcBlueprintMenuCategoryOrder.sortedCopy(
                subCatData.subCategories.stream()
                        .filter(category -> MgmcBlueprintMenuCandidateFilter.hasVisibleContent(
                                activeBlueprintName,
                                category))
                        .toList());
        // Nodes are listed only when the hovered category has no visible subcategories, so the
        // flyout shows one kind of row or the other, matching dbeNpc$submenuItemCount.
        List<NodeDefinition> visibleNodes = visibleSubCategories.isEmpty()
                ? dbeNpc$compatibleNodes(menu, hovered)
                : List.of();
        if (visibleSubCategories.isEmpty() && visibleNodes.isEmpty()) {
            return false;
        }

        int itemHeight = 18;
        MgmcBlueprintSubmenuLayout subCatLayout =
                dbeNpc$subCategoryLayout(menu, pathX, menuWidth, screenWidth, screenHeight);
        if (subCatLayout == null) {
            return false;
        }
        if (!subCatLayout.contains((int) event.x(), (int) event.y())) {
            return false;
        }

        int itemCount =
                visibleSubCategories.isEmpty() ? visibleNodes.size() : visibleSubCategories.size();
        for (int i = 0; i < itemCount; i++) {
            // Flyout rows use the submenu's own scroll: layout y 100, row 1, subscroll 0 gives
            // 121, a hit range of 121 to 139. A Y on a shared boundary goes to the earlier row
            // because the loop stops at the first hit.
            int subY = subCatLayout.y() + 3 + (i * itemHeight) - (int) menu.getSubScrollAmount();
            if (event.y() >= subY && event.y() <= subY + itemHeight) {
                if (visibleSubCategories.isEmpty()) {
                    // A node pick marks the click as handled for the inside check and makes the
                    // chosen node the handler's result.
                    dbeNpc$handledSubCategoryClick.put(menu, true);
                    cir.setReturnValue(visibleNodes.get(i));
                    return true;
                }
                String selected = visibleSubCategories.get(i);
                // The hovered category and both scroll offsets are saved so going back reopens the
                // same flyout at the same scroll.
                dbeNpc$recordReturnState(
                        menu,
                        selected,
                        new ReturnState(menu.getCurrentPath(), hovered, menu.getScrollAmount(), menu.getSubScrollAmount()));
                menu.setCurrentPath(selected);
                menu.setScrollAmount(0);
                menu.setSubScrollAmount(0);
                dbeNpc$handledSubCategoryClick.put(menu, true);
                dbeNpc$clearHoveredCategory(menu);
                dbeNpc$suppressHoverUntilMouseMove(menu);
                cir.setReturnValue(null);
                return true;
            }
        }
        // Inside the flyout but below the last row: falls through to the category-row handling.
        return false;
    }

    /**
     * Computes the flyout rectangle for the hovered category. It returns null when nothing is
     * hovered, when the category has neither visible subcategories nor compatible nodes, or when
     * it is not among the visible rows.
     */
    private static MgmcBlueprintSubmenuLayout dbeNpc$subCategoryLayout(
            BlueprintMenu menu,
            int pathX,
            int menuWidth,
            int screenWidth,
            int screenHeight) {
        String hovered = menu.getHoveredCategory();
        if (hovered == null) {
            return null;
        }

        BlueprintCategoryManager.CategoryData subCatData = BlueprintCategoryManager.getCategoryData(hovered);
        String activeBlueprintName = MgmcBlueprintMenuContext.activeBlueprintName();
        boolean hasVisibleSubCategories = subCatData.subCategories.stream()
                .anyMatch(category -> MgmcBlueprintMenuCandidateFilter.hasVisibleContent(
                        activeBlueprintName,
                        category));
        if (!hasVisibleSubCategories
                && dbeNpc$compatibleNodes(menu, hovered).isEmpty()) {
            return null;
        }

        // Index of the hovered category within the same visible, sorted row list the click handler
        // walks, passed to the layout as the anchor row.
        int hovIdx = MgmcBlueprintMenuCategoryOrder.sortedCopy(
                menu.getFilteredSubCategories().stream()
                        .filter(category -> MgmcBlueprintMenuCandidateFilter.hasVisibleContent(
                                activeBlueprintName,
                                category))
                        .toList())
                .indexOf(hovered);
        if (hovIdx < 0) {
            return null;
        }

        int subMenuWidth = menu.getSubMenuWidth();
        int itemHeight = 18;
        int visibleMenuHeight = menu.getLastMenuHeight();
        // Rows that fit in the last drawn menu height after 6 pixels of padding, with a minimum of
        // 1: height 200 gives (200 − 6) / 18 = 10.
        int maxVisibleItems = Math.max(1, (visibleMenuHeight - 6) / itemHeight);

        return MgmcBlueprintSubmenuLayout.calculate(
                pathX,
                menuWidth,
                menu.getLastMenuContentY(),
                itemHeight,
                !"node_category".equals(menu.getCurrentPath()),
                maxVisibleItems,
                screenWidth,
                screenHeight,
                subMenuWidth,
                dbeNpc$submenuItemCount(menu, hovered),
                hovIdx,
                menu.getScrollAmount());
    }

    /**
     * Outside the root, a click on row 0 acts as the back button and goes up one level.
     */
    private static boolean dbeNpc$returnToRecordedPath(
            BlueprintMenu menu,
            MouseButtonEvent event,
            int pathX,
            int menuWidth,
            CallbackInfoReturnable<NodeDefinition> cir) {
        String currentPath = menu.getCurrentPath();
        if ("node_category".equals(currentPath)) {
            return false;
        }

        // The back row is row index 0 in the same formula used for category rows.
        int backButtonY = menu.getLastMenuContentY() + 3 - (int) menu.getScrollAmount();
        if (event.x() < pathX
                || event.x() > pathX + menuWidth
                || event.y() < backButtonY
                || event.y() > backButtonY + 18) {
            return false;
        }
        if (!dbeNpc$returnOneMenuLevel(menu)) {
            return false;
        }
        cir.setReturnValue(null);
        return true;
    }

    /**
     * Goes up one level and returns false only when the current path has no parent. A recorded
     * state is used only if its return path equals the derived parent, so a state saved for a path
     * entered from elsewhere is ignored. Otherwise the parent opens with scroll and hover reset.
     */
    private static boolean dbeNpc$returnOneMenuLevel(BlueprintMenu menu) {
        String currentPath = menu.getCurrentPath();
        String parentPath = dbeNpc$parentCategory(currentPath);
        ReturnState state = dbeNpc$returnStates.getOrDefault(menu, Map.of()).get(currentPath);
        if (state != null && state.returnPath().equals(parentPath)) {
            // The record is consumed so it cannot be reused after the path is left.
            dbeNpc$clearReturnPath(menu, currentPath);
            menu.setCurrentPath(state.returnPath());
            menu.setScrollAmount(state.scrollAmount());
            menu.setSubScrollAmount(state.subScrollAmount());
            dbeNpc$restoreHoveredCategory(menu, state.hoveredCategory(), state.subScrollAmount());
            dbeNpc$suppressHoverUntilMouseMove(menu);
            return true;
        }

        if (parentPath == null) {
            return false;
        }

        dbeNpc$clearReturnPath(menu, currentPath);
        menu.setCurrentPath(parentPath);
        menu.setScrollAmount(0);
        menu.setSubScrollAmount(0);
        dbeNpc$clearHoveredCategory(menu);
        dbeNpc$suppressHoverUntilMouseMove(menu);
        return true;
    }

    /**
     * The parent is the text before the last dot, but a last dot at or before the root name's
     * length maps to the root. "node_category.a.b" gives "node_category.a". "node_category.a" has
     * its dot at index 13, equal to the length 13, so it gives "node_category". A path with no dot
     * gets index −1 and also maps to the root.
     */
    private static String dbeNpc$parentCategory(String currentPath) {
        if (currentPath == null || "node_category".equals(currentPath)) {
            return null;
        }
        int index = currentPath.lastIndexOf('.');
        return index <= "node_category".length()
                ? "node_category"
                : currentPath.substring(0, index);
    }

    /**
     * Overwrites any earlier state for the same path, so only the latest way in is remembered.
     */
    private static void dbeNpc$recordReturnState(BlueprintMenu menu, String path, ReturnState state) {
        dbeNpc$returnStates.computeIfAbsent(menu, ignored -> new HashMap<>()).put(path, state);
    }

    private static void dbeNpc$clearReturnPath(BlueprintMenu menu, String path) {
        Map<String, ReturnState> states = dbeNpc$returnStates.get(menu);
        if (states != null) {
            states.remove(path);
        }
    }

    private static void dbeNpc$clearHoveredCategory(BlueprintMenu menu) {
        if (menu instanceof MgmcBlueprintMenuAccess dbeNpcAccess) {
            dbeNpcAccess.dbeNpc$clearHoveredCategory();
        }
    }

    private static void dbeNpc$restoreHoveredCategory(
            BlueprintMenu menu,
            String hoveredCategory,
            double subScrollAmount) {
        if (menu instanceof MgmcBlueprintMenuAccess dbeNpcAccess) {
            dbeNpcAccess.dbeNpc$restoreHoveredCategory(hoveredCategory, subScrollAmount);
        }
    }

    private static void dbeNpc$suppressHoverUntilMouseMove(BlueprintMenu menu) {
        if (menu instanceof MgmcBlueprintMenuAccess dbeNpcAccess) {
            dbeNpcAccess.dbeNpc$suppressHoverUntilMouseMove();
        }
    }

    /**
     * Number of flyout rows: the visible subcategories if there are any, otherwise the compatible
     * visible nodes.
     */
    private static int dbeNpc$submenuItemCount(BlueprintMenu menu, String category) {
        BlueprintCategoryManager.CategoryData categoryData = BlueprintCategoryManager.getCategoryData(category);
        String activeBlueprintName = MgmcBlueprintMenuContext.activeBlueprintName();
        long visibleSubCategories = categoryData.subCategories.stream()
                .filter(subCategory -> MgmcBlueprintMenuCandidateFilter.hasVisibleContent(
                        activeBlueprintName,
                        subCategory))
                .count();
        if (visibleSubCategories > 0) {
            return (int) visibleSubCategories;
        }
        return dbeNpc$compatibleNodes(menu, category).size();
    }

    /**
     * Nodes of the category that pass the menu's connection filter and are visible for the active
     * blueprint, in the shared node order.
     */
    private static List<NodeDefinition> dbeNpc$compatibleNodes(BlueprintMenu menu, String category) {
        return MgmcBlueprintMenuCategoryOrder.sortedNodesCopy(
                category,
                BlueprintCategoryManager.getNodesInCategory(category).stream()
                        .filter(node -> dbeNpc$isNodeCompatible(menu, node))
                        .filter(node -> MgmcBlueprintMenuCandidateFilter.isNodeVisible(
                                MgmcBlueprintMenuContext.activeBlueprintName(),
                                node))
                        .toList());
    }

    /**
     * With no type filter set, every node qualifies. Otherwise at least one port must connect:
     * inputs are checked when the menu is looking for an input, outputs otherwise.
     */
    private static boolean dbeNpc$isNodeCompatible(BlueprintMenu menu, NodeDefinition node) {
        if (menu.getFilterType() == null && menu.getFilterCustomTypeId() == null) {
            return true;
        }

        List<NodeDefinition.PortDefinition> ports =
                menu.isLookingForInput() ? node.inputs() : node.outputs();
        for (NodeDefinition.PortDefinition port : ports) {
            if (dbeNpc$canConnect(
                    menu.getFilterType(),
                    menu.getFilterCustomTypeId(),
                    port.type(),
                    port.customTypeId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * EXEC connects only to EXEC. When neither side has a custom id (null and empty both count as
     * none), ANY on either side or equal types connect. When both sides have one, the ids must
     * match. When only one side has one, the other side must be ANY.
     */
    private static boolean dbeNpc$canConnect(
            NodeDefinition.PortType expectedType,
            String expectedCustomTypeId,
            NodeDefinition.PortType actualType,
            String actualCustomTypeId) {
        if (expectedType == NodeDefinition.PortType.EXEC
                || actualType == NodeDefinition.PortType.EXEC) {
            return expectedType == actualType;
        }

        boolean expectedCustom = expectedCustomTypeId != null && !expectedCustomTypeId.isEmpty();
        boolean actualCustom = actualCustomTypeId != null && !actualCustomTypeId.isEmpty();
        if (!expectedCustom && !actualCustom) {
            return expectedType == NodeDefinition.PortType.ANY
                    || actualType == NodeDefinition.PortType.ANY
                    || expectedType == actualType;
        }

        if (expectedCustom && actualCustom) {
            return expectedCustomTypeId.equals(actualCustomTypeId);
        }

        return (expectedCustom && actualType == NodeDefinition.PortType.ANY)
                || (actualCustom && expectedType == NodeDefinition.PortType.ANY);
    }

    /**
     * State restored when leaving an entered path: the path to return to, the hovered category to
     * reopen (null for top-level entries), and both scroll offsets.
     */
    private record ReturnState(
            String returnPath,
            String hoveredCategory,
            double scrollAmount,
            double subScrollAmount) {}
}
