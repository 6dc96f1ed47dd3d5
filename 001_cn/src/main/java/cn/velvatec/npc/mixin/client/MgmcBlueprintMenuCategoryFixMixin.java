/*
 * Mixin into the blueprint node menu that filters and reorders its candidates and takes over
 * hover, sizing and drawing of the category submenu. Every path into the menu first runs
 * dbeNpc$sortVisibleEntries, which swaps filteredSubCategories and filteredDirectNodes for
 * filtered, sorted mutable copies, so later index lookups and row counts use the same order.
 * updateSubmenu decides which category stays hovered, using a hover-suppression flag that waits
 * for the mouse to move, while renderSubmenu draws that category's children with their own scroll
 * offset. Submenu width, item count and layout all come from one child list: visible child
 * categories if any, otherwise visible nodes.
 */
package cn.velvatec.npc.mixin.client;

import cn.velvatec.blueprint.mgmc.menu.bridge.MgmcBlueprintMenuAccess;
import cn.velvatec.blueprint.mgmc.menu.bridge.MgmcBlueprintMenuContext;
import cn.velvatec.blueprint.mgmc.menu.filter.MgmcBlueprintMenuCandidateFilter;
import cn.velvatec.blueprint.mgmc.menu.filter.MgmcBlueprintMenuCategoryOrder;
import cn.velvatec.blueprint.mgmc.menu.layout.MgmcBlueprintMenuLayout;
import cn.velvatec.blueprint.mgmc.menu.layout.MgmcBlueprintSubmenuLayout;

import java.util.List;

import ltd.opens.mg.mc.client.gui.blueprint.manager.BlueprintCategoryManager;
import ltd.opens.mg.mc.client.gui.blueprint.menu.BlueprintMenu;
import ltd.opens.mg.mc.client.gui.blueprint.menu.BlueprintMenuRenderer;
import ltd.opens.mg.mc.core.blueprint.NodeDefinition;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = BlueprintMenu.class, remap = false)
public abstract class MgmcBlueprintMenuCategoryFixMixin implements MgmcBlueprintMenuAccess {
    @Unique
    private static final int DBE_NPC_MAX_MENU_ROWS = 6;

    @Shadow
    private String hoveredCategory;
    @Shadow
    private double scrollAmount;
    @Shadow
    private double subScrollAmount;
    @Shadow
    private int subMenuWidth;
    @Shadow
    private String currentPath;
    @Shadow
    private List<String> filteredSubCategories;
    @Shadow
    private List<NodeDefinition> filteredDirectNodes;
    @Shadow
    private int lastMenuContentY;
    @Shadow
    private int lastMenuHeight;

    /**
     * Set by dbeNpc$suppressHoverUntilMouseMove and cleared in dbeNpc$isHoverSuppressed once the
     * mouse leaves the anchor recorded in the next three fields.
     */
    @Unique
    private boolean dbeNpc$suppressHoverUntilMouseMove;
    @Unique
    private boolean dbeNpc$hasSuppressedMouseAnchor;
    @Unique
    private int dbeNpc$suppressedMouseX;
    @Unique
    private int dbeNpc$suppressedMouseY;

    /**
     * Shadow stub: Mixin binds calls to the target class's own isNodeCompatible, so this body
     * never runs.
     */
    @Shadow
    private boolean isNodeCompatible(NodeDefinition node) {
        throw new AssertionError();
    }

    /**
     * 方法功能说明：复用节点编辑器原有节点兼容判断，在候选形成前直接移除 MGMC 蓝图策略边界之外的节点
     * 参数说明：
     *      node：待判断的 MGMC 节点定义
     * 返回值说明：策略允许显示时继续执行原兼容判断，否则直接返回 false
     */
    @Inject(
            method = "isNodeCompatible",
            at = @At("HEAD"),
            cancellable = true
    )
    private void dbeNpc$filterNodeByBlueprintCandidate(NodeDefinition node, CallbackInfoReturnable<Boolean> cir) {
        // The visibility check comes before the original compatibility logic, so hidden nodes are
        // rejected even where the original would accept them.
        if (!MgmcBlueprintMenuCandidateFilter.isNodeVisible(
                MgmcBlueprintMenuContext.activeBlueprintName(),
                node
        )) {
            // Setting a return value on a cancellable HEAD callback makes isNodeCompatible return
            // false at once, skipping its body.
            cir.setReturnValue(false);
        }
    }

    /**
     * 方法功能说明：清除当前悬浮的大类，并重置小类滚动偏移
     * 参数说明：
     * 返回值说明：无
     */
    @Override
    @Unique
    public void dbeNpc$clearHoveredCategory() {
        // The sub scroll is reset as well, so the next category that opens starts at its first
        // row.
        this.hoveredCategory = null;
        this.subScrollAmount = 0.0D;
    }

    /**
     * 方法功能说明：恢复当前悬浮大类，并同步恢复对应小类滚动偏移（不小于 0）
     * 参数说明：
     * category：要恢复的悬浮大类名
     * subScrollAmount：对应大类的小类滚动偏移
     * 返回值说明：无
     */
    @Override
    @Unique
    public void dbeNpc$restoreHoveredCategory(String category, double subScrollAmount) {
        this.hoveredCategory = category;
        // A negative saved offset is raised to 0; the upper bound is applied later by the clamp in
        // dbeNpc$renderCategorySubmenu.
        this.subScrollAmount = Math.max(0.0D, subScrollAmount);
    }

    /**
     * 方法功能说明：暂停悬浮更新，直到鼠标再次移动
     * 参数说明：
     * 返回值说明：无
     */
    @Override
    @Unique
    public void dbeNpc$suppressHoverUntilMouseMove() {
        this.dbeNpc$suppressHoverUntilMouseMove = true;
        // Dropping the anchor makes the next dbeNpc$isHoverSuppressed call record the mouse
        // position at that moment rather than a stale one.
        this.dbeNpc$hasSuppressedMouseAnchor = false;
    }

    /**
     * 方法功能说明：在原小类菜单更新前排序可见候选，并接管存在可见子项的大类的悬浮逻辑
     * 参数说明：
     * mouseX：鼠标 X 坐标
     * mouseY：鼠标 Y 坐标
     * menuX：主菜单左边界
     * menuWidth：主菜单宽度
     * contentY：主菜单内容区起始 Y 坐标
     * visibleHeight：主菜单可见高度
     * screenWidth：屏幕宽度
     * screenHeight：屏幕高度
     * font：字体渲染器
     * rowHeight：菜单项高度
     * maxVisibleItems：最大可见菜单项数量
     * showBackButton：是否显示返回按钮
     * subCategories：当前菜单项子分类集合
     * category：当前悬浮的大类名
     * ci：CallbackInfo
     * 返回值说明：无
     */
    @Inject(
            method = "updateSubmenu",
            at = @At("HEAD"),
            cancellable = true
    )
    private void dbeNpc$updateCategorySubmenu(
            int mouseX,
            int mouseY,
            int menuX,
            int menuWidth,
            int contentY,
            int visibleHeight,
            int screenWidth,
            int screenHeight,
            Font font,
            int rowHeight,
            int maxVisibleItems,
            boolean showBackButton,
            List<String> subCategories,
            String category,
            CallbackInfo ci
    ) {
        // Filtering runs before any early return, so the caller's subCategories list and both
        // shadow lists are already filtered and sorted whichever branch follows.
        dbeNpc$sortVisibleEntries(subCategories);
        // While suppressed, a non-null category is ignored by cancelling, which keeps the current
        // submenu; with a null category the original method still runs.
        if (dbeNpc$isHoverSuppressed(mouseX, mouseY)) {
            if (category != null) {
                ci.cancel();
            }
            return;
        }

        // When the mouse is inside the open submenu, passing over the main menu must not switch
        // categories, so the current hover is kept.
        if (category != null && dbeNpc$isInActiveSubmenu(
                mouseX,
                mouseY,
                menuX,
                menuWidth,
                contentY,
                rowHeight,
                showBackButton,
                maxVisibleItems,
                screenWidth,
                screenHeight,
                font
        )) {
            ci.cancel();
            return;
        }

        // 只有“当前悬浮大类存在可见子项”时，才允许接管悬浮逻辑
        if (category != null && dbeNpc$hasSubmenuItems(category)) {
            // The scroll resets only on a real change of category; hovering the same category
            // frame after frame keeps its scroll position.
            if (!category.equals(this.hoveredCategory)) {
                this.hoveredCategory = category;
                this.subScrollAmount = 0.0D;
            }
            // Width is recomputed every frame from the same child list used for layout and
            // drawing.
            this.subMenuWidth = dbeNpc$submenuWidth(font, category);
            ci.cancel();
            return;
        }

        // category == null 时，若旧悬浮大类仍有子项：
        // 鼠标回到主菜单或离开子菜单就清掉它，并且不再交给原方法
        if (category == null && dbeNpc$hasSubmenuItems(this.hoveredCategory)) {
            MgmcBlueprintSubmenuLayout layout = dbeNpc$layoutSubmenu(
                    font,
                    menuX,
                    menuWidth,
                    contentY,
                    rowHeight,
                    showBackButton,
                    maxVisibleItems,
                    screenWidth,
                    screenHeight,
                    dbeNpc$submenuItemCount(this.hoveredCategory)
            );
            // Bounds are inclusive on all four edges and use visibleHeight, not the row count.
            boolean inMainMenu = mouseX >= menuX
                    && mouseX <= menuX + menuWidth
                    && mouseY >= contentY
                    && mouseY <= contentY + visibleHeight;
            boolean inSubmenu = layout.contains(
                    mouseX,
                    mouseY
            );
            // Any position inside the main menu, or outside the submenu rectangle, closes the old
            // submenu; staying within the submenu keeps it open.
            if (inMainMenu || !inSubmenu) {
                dbeNpc$clearHoveredCategory();
            }
            // Cancelled in both cases so the original cannot close or replace a submenu this mixin
            // is managing.
            ci.cancel();
            return;
        }

        // 其他情况交还给原方法执行
    }

    /**
     * 方法功能说明：将主分类模式的最大可见行数固定为 DBE_NPC_MAX_MENU_ROWS
     * 参数说明：
     * original：原方法传入的最大可见行数
     * 返回值说明：固定的最大可见行数 6
     */
    @ModifyArg(
            method = "renderNodeMenu",
            at = @At(
                    value = "INVOKE",
                    target = "Lltd/opens/mg/mc/client/gui/blueprint/menu/BlueprintMenu;renderCategoryMode(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/gui/Font;IIIIIIIIII)V"
            ),
            index = 8,
            remap = false
    )
    private int dbeNpc$limitCategoryMenuRows(int original) {
        // The original value is ignored; the category list always shows at most 6 rows.
        return DBE_NPC_MAX_MENU_ROWS;
    }

    /**
     * 方法功能说明：对搜索结果模式也应用同一个最大可见行数
     * 参数说明：
     * original：原方法传入的最大可见行数
     * 返回值说明：固定的最大可见行数 6
     */
    @ModifyArg(
            method = "renderNodeMenu",
            at = @At(
                    value = "INVOKE",
                    target = "Lltd/opens/mg/mc/client/gui/blueprint/menu/BlueprintMenu;renderSearchResults(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/gui/Font;IIIIIIII)V"
            ),
            index = 8,
            remap = false
    )
    private int dbeNpc$limitSearchMenuRows(int original) {
        // Same cap for the search-results call, again ignoring the original argument.
        return DBE_NPC_MAX_MENU_ROWS;
    }

    /**
     * 方法功能说明：在渲染开始时把菜单 Y 坐标替换为稳定布局计算出的位置
     */
    @ModifyVariable(
            method = "renderNodeMenu",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 1,
            remap = false
    )
    private double dbeNpc$stabilizeRenderedMenuY(
            double menuY,
            GuiGraphics graphics,
            Font font,
            int mouseX,
            int mouseY,
            double menuX,
            double originalMenuY,
            int screenWidth,
            int screenHeight
    ) {
        // Ordinal 1 selects the second double parameter, the menu Y; the cast through Object is
        // needed because the mixin class is not statically a BlueprintMenu.
        return MgmcBlueprintMenuLayout.stableMenuY(
                (BlueprintMenu) (Object) this,
                menuY,
                screenHeight
        );
    }

    /**
     * 方法功能说明：在渲染主分类列表前过滤并排序展示候选集合
     * 参数说明：
     * graphics：渲染上下文
     * font：字体渲染器
     * menuX：主菜单左边界
     * contentY：主菜单内容区起始 Y 坐标
     * menuWidth：主菜单宽度
     * screenHeight：屏幕高度
     * mouseX：鼠标 X 坐标
     * mouseY：鼠标 Y 坐标
     * maxVisibleItems：最大可见菜单项数量
     * rowHeight：菜单行高度
     * filterBannerHeight：过滤横幅高度
     * screenWidth：屏幕宽度
     * ci：CallbackInfo
     * 返回值说明：无
     */
    @Inject(
            method = "renderCategoryMode",
            at = @At("HEAD")
    )
    private void dbeNpc$sortCategoryMenuEntries(
            GuiGraphics graphics,
            Font font,
            int menuX,
            int contentY,
            int menuWidth,
            int screenHeight,
            int mouseX,
            int mouseY,
            int maxVisibleItems,
            int rowHeight,
            int filterBannerHeight,
            int screenWidth,
            CallbackInfo ci
    ) {
        // Null skips filtering a caller list; only the two shadow lists are refreshed before the
        // original draws them.
        dbeNpc$sortVisibleEntries(null);
    }

    /**
     * 方法功能说明：在 MGMC 原渲染完成后补画主菜单各行之间的分界线
     * 参数说明：
     * graphics：MGMC 当前帧渲染上下文
     * font：MGMC 传入的字体渲染器
     * menuX：主菜单左边界
     * contentY：主菜单项列表起始 Y 坐标
     * menuWidth：主菜单宽度
     * screenHeight：屏幕高度
     * mouseX：鼠标 X 坐标
     * mouseY：鼠标 Y 坐标
     * maxVisibleItems：MGMC 传入的最大可见项数量
     * rowHeight：主菜单项高度
     * filterBannerHeight：过滤提示横幅高度
     * screenWidth：屏幕宽度
     * ci：Mixin 回调信息
     * 返回值说明：无
     */
    @Inject(
            method = "renderCategoryMode",
            at = @At("TAIL")
    )
    private void dbeNpc$renderMainMenuSeparators(
            GuiGraphics graphics,
            Font font,
            int menuX,
            int contentY,
            int menuWidth,
            int screenHeight,
            int mouseX,
            int mouseY,
            int maxVisibleItems,
            int rowHeight,
            int filterBannerHeight,
            int screenWidth,
            CallbackInfo ci
    ) {
        // Counts one row per visible subcategory and direct node, matching the lists the original
        // just rendered after sorting.
        int rowCount = filteredSubCategories.size() + filteredDirectNodes.size();
        // Outside the "node_category" path a back row is drawn first, so it gets a separator too.
        boolean renderedBackRow = !"node_category".equals(currentPath);
        if (renderedBackRow) {
            rowCount++;
        }

        for (int i = 0; i < rowCount; i++) {
            // Bottom pixel of row i: with lastMenuContentY 100, rowHeight 20 and scroll 0, row 0
            // gives 100 + 3 + 0 - 0 + 20 - 1 = 122.
            int y = lastMenuContentY + 3 + i * rowHeight - (int) scrollAmount + rowHeight - 1;
            // Separators scrolled outside the stored content area are skipped, since the
            // original's scissor has ended at TAIL.
            if (y >= lastMenuContentY && y <= lastMenuContentY + lastMenuHeight) {
                dbeNpc$drawSeparator(graphics, menuX, menuWidth, y);
            }
        }
    }

    /**
     * 方法功能说明：接管小类子菜单渲染，使子菜单按自身的 subScrollAmount 独立滚动。
     * 参数说明：
     * graphics：MGMC 当前帧渲染上下文
     * font：MGMC 传入的字体渲染器
     * mouseX：鼠标 X 坐标
     * mouseY：鼠标 Y 坐标
     * menuX：主菜单左边界
     * menuWidth：主菜单宽度
     * contentY：主菜单内容区起始 Y 坐标
     * rowHeight：子菜单行高度
     * maxVisibleItems：主菜单最大可见项数量
     * screenWidth：屏幕宽度
     * screenHeight：屏幕高度
     * ci：Mixin 回调信息
     * 返回值说明：无
     */
    @Inject(
            method = "renderSubmenu",
            at = @At("HEAD"),
            cancellable = true
    )
    private void dbeNpc$renderCategorySubmenu(
            GuiGraphics graphics,
            Font font,
            int mouseX,
            int mouseY,
            int menuX,
            int menuWidth,
            int contentY,
            int rowHeight,
            int maxVisibleItems,
            int screenWidth,
            int screenHeight,
            CallbackInfo ci
    ) {
        // 当前悬浮大类没有子项时，交还 MGMC 原渲染逻辑。
        if (!dbeNpc$hasSubmenuItems(hoveredCategory)) {
            // Returning without cancel lets the original renderSubmenu handle a category with no
            // children.
            return;
        }
        // Re-sorting here keeps filteredSubCategories in the order dbeNpc$layoutSubmenu uses when
        // it looks up the hovered row's index.
        dbeNpc$sortVisibleEntries(null);

        // 有可见子分类时显示子分类，否则显示该分类下的可见节点。
        java.util.List<String> childCategories = dbeNpc$childCategories(hoveredCategory);
        java.util.List<ltd.opens.mg.mc.core.blueprint.NodeDefinition> childNodes =
                childCategories.isEmpty() ? dbeNpc$nodeCategories(hoveredCategory) : java.util.List.of();
        int itemCount = childCategories.isEmpty() ? childNodes.size() : childCategories.size();
        // The back-row flag is derived the same way as in dbeNpc$renderMainMenuSeparators, so the
        // submenu lines up with the main menu rows.
        MgmcBlueprintSubmenuLayout layout = dbeNpc$layoutSubmenu(
                font, menuX, menuWidth, contentY, rowHeight,
                !"node_category".equals(currentPath), maxVisibleItems, screenWidth, screenHeight, itemCount
        );

        // 背景、裁剪区域与命中检查使用同一个 layout。
        BlueprintMenuRenderer.renderBackground(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        // The scissor is inset 3 px top and bottom, matching the 3 px offset added to each item's
        // Y below.
        graphics.enableScissor(layout.x(), layout.y() + 3, layout.x() + layout.width(), layout.y() + layout.height() - 3);

        // 把子菜单滚动偏移限制在内容高度范围内，避免越界留白。
        int contentHeight = itemCount * rowHeight;
        // Example: 10 items of height 20 with 6 visible give contentHeight 200 and a maximum
        // scroll of 200 - 120 = 80; fewer items than visible rows give a maximum of 0.
        subScrollAmount = Mth.clamp(subScrollAmount, 0.0D, Math.max(0, contentHeight - layout.visibleItems() * rowHeight));
        for (int i = 0; i < itemCount; i++) {
            int itemY = layout.y() + 3 + i * rowHeight - (int) subScrollAmount;
            // Rows lying wholly above or below the panel are skipped; rows partly outside are cut
            // by the scissor.
            if (itemY + rowHeight < layout.y() || itemY > layout.y() + layout.height()) {
                continue;
            }

            // Row hit test with inclusive edges, so a mouse on the shared boundary highlights both
            // adjacent rows.
            boolean hovered = mouseX >= layout.x() && mouseX <= layout.x() + layout.width()
                    && mouseY >= itemY && mouseY <= itemY + rowHeight;
            if (hovered) {
                // Translucent white overlay inset 1 px from each side of the panel.
                graphics.fill(layout.x() + 1, itemY, layout.x() + layout.width() - 1, itemY + rowHeight, 0x44FFFFFF);
            }

            if (childCategories.isEmpty()) {
                ltd.opens.mg.mc.core.blueprint.NodeDefinition node = childNodes.get(i);
                graphics.drawString(font, net.minecraft.network.chat.Component.translatable(node.name()), layout.x() + 8, itemY + 4, 0xFFFFFFFF, false);
            } else {
                String childCategory = childCategories.get(i);
                graphics.drawString(font, net.minecraft.network.chat.Component.translatable(childCategory), layout.x() + 8, itemY + 4, 0xFFFFFFFF, false);
                // The ">" marker marks a child category that has its own children, drawn 14 px
                // from the right edge.
                graphics.drawString(font, ">", layout.x() + layout.width() - 14, itemY + 4, 0xFFAAAAAA, false);
            }
            dbeNpc$drawSeparator(graphics, layout.x(), layout.width(), itemY + rowHeight - 1);
        }
        // The scissor must be closed before the scrollbar, which lies in the 3 px inset and would
        // otherwise be clipped.
        graphics.disableScissor();
        // A 2 px track 4 px inside the right edge, spanning the inset height, driven by
        // subScrollAmount against the full content height.
        BlueprintMenuRenderer.renderScrollbar(
                graphics, layout.x() + layout.width() - 4, layout.y() + 3,
                2, layout.height() - 6, subScrollAmount, contentHeight
        );
        // Cancelling stops the original from drawing a second submenu over this one.
        ci.cancel();
    }

    /**
     * 方法功能说明：判断指定大类是否拥有子项
     * 子项允许来自两类来源：
     * 1. 直接挂在当前大类下的子分类
     * 2. 兼容且蓝图策略允许显示、归到该大类下的节点
     * 参数说明：
     * category：待判断的大类名
     * 返回值说明：只要存在子项就返回 true，否则返回 false
     */
    private boolean dbeNpc$hasSubmenuItems(String category) {
        // Null returns false, so callers can pass hoveredCategory directly when nothing is
        // hovered.
        if (category == null) {
            return false;
        }
        // 有子分类或有可见的兼容节点即视为有子项
        return !BlueprintCategoryManager.getCategoryData(category).subCategories.isEmpty()
                || !dbeNpc$nodeCategories(category).isEmpty();
    }

    /**
     * 方法功能说明：首次调用时记录鼠标位置作为基准，位移不超过 1 像素时继续抑制悬浮，超出后解除抑制
     * 参数说明：
     * mouseX：当前鼠标 X 坐标
     * mouseY：当前鼠标 Y 坐标
     * 返回值说明：仍处于同一位置时返回 true
     */
    @Unique
    private boolean dbeNpc$isHoverSuppressed(int mouseX, int mouseY) {
        // Returns false immediately when no suppression has been requested.
        if (!this.dbeNpc$suppressHoverUntilMouseMove) {
            return false;
        }
        // The first check after a request only records the anchor and stays suppressed.
        if (!this.dbeNpc$hasSuppressedMouseAnchor) {
            this.dbeNpc$suppressedMouseX = mouseX;
            this.dbeNpc$suppressedMouseY = mouseY;
            this.dbeNpc$hasSuppressedMouseAnchor = true;
            return true;
        }
        // Movement of up to 1 px on each axis counts as still: from anchor (50, 50), (51, 51)
        // stays suppressed while (52, 50) lifts suppression.
        if (Math.abs(mouseX - this.dbeNpc$suppressedMouseX) > 1
                || Math.abs(mouseY - this.dbeNpc$suppressedMouseY) > 1) {
            this.dbeNpc$suppressHoverUntilMouseMove = false;
            this.dbeNpc$hasSuppressedMouseAnchor = false;
            return false;
        }
        return true;
    }

    /**
     * 方法功能说明：复用子菜单布局和 layout.contains，判断鼠标是否位于当前大类的子菜单命中区内
     * 参数说明：
     * mouseX：当前鼠标 X 坐标
     * mouseY：当前鼠标 Y 坐标
     * menuX：主菜单左边界
     * menuWidth：主菜单宽度
     * contentY：主菜单内容区起始 Y 坐标
     * rowHeight：菜单行高度
     * showBackButton：主菜单是否显示返回按钮
     * maxVisibleItems：主菜单最大可见项数量
     * screenWidth：屏幕宽度
     * screenHeight：屏幕高度
     * font：字体渲染器
     * 返回值说明：鼠标位于当前子菜单命中矩形内时返回 true
     */
    private boolean dbeNpc$isInActiveSubmenu(
            int mouseX,
            int mouseY,
            int menuX,
            int menuWidth,
            int contentY,
            int rowHeight,
            boolean showBackButton,
            int maxVisibleItems,
            int screenWidth,
            int screenHeight,
            Font font
    ) {
        // A hovered category without children has no submenu, so the mouse cannot be inside one.
        if (!dbeNpc$hasSubmenuItems(hoveredCategory)) {
            return false;
        }
        return dbeNpc$layoutSubmenu(
                font,
                menuX,
                menuWidth,
                contentY,
                rowHeight,
                showBackButton,
                maxVisibleItems,
                screenWidth,
                screenHeight,
                dbeNpc$submenuItemCount(hoveredCategory)
        ).contains(mouseX, mouseY);
    }

    /**
     * 方法功能说明：按当前主菜单滚动偏移计算子菜单面板布局，并同步更新子菜单宽度。
     * 参数说明：font 字体渲染器；menuX 主面板左边界；menuWidth 主面板宽度；contentY 主菜单内容起始 Y；rowHeight 行高度；showBackButton 是否显示返回行；maxVisibleItems 最大可见行数；screenWidth 屏幕宽度；screenHeight 屏幕高度；itemCount 子菜单条目数量。
     * 返回值说明：返回子菜单面板布局。
     */
    @Unique
    private MgmcBlueprintSubmenuLayout dbeNpc$layoutSubmenu(
            Font font, int menuX, int menuWidth, int contentY, int rowHeight, boolean showBackButton,
            int maxVisibleItems, int screenWidth, int screenHeight, int itemCount
    ) {
        // Side effect: updates the shared subMenuWidth field from the current hovered category
        // before the layout reads it.
        this.subMenuWidth = dbeNpc$submenuWidth(font, hoveredCategory);
        // The hovered row's position in the sorted main list anchors the submenu vertically,
        // together with the main scrollAmount.
        int hoveredIndex = filteredSubCategories.indexOf(hoveredCategory);
        return MgmcBlueprintSubmenuLayout.calculate(
                menuX, menuWidth, contentY, rowHeight, showBackButton, maxVisibleItems,
                screenWidth, screenHeight, subMenuWidth, itemCount, hoveredIndex, scrollAmount
        );
    }

    /**
     * 方法功能说明：按最长小类名称的宽度加 40 计算子菜单宽度。
     * 参数说明：font 字体渲染器；categories 当前父分类的可见直接子分类列表。
     * 返回值说明：返回最小 150、最大 240 的子菜单绘制宽度。
     */
    private int dbeNpc$categorySubmenuWidth(Font font, java.util.List<String> categories) {
        // Example: a longest label of 90 px gives 130, raised to 150; 180 px gives 220; 230 px
        // gives 270, capped at 240.
        int width = 150;
        for (String category : categories) {
            width = Math.max(width, font.width(net.minecraft.network.chat.Component.translatable(category).getString()) + 40);
        }
        return Math.min(width, 240);
    }

    /**
     * 方法功能说明：子菜单项为节点时，按最长节点名称的宽度加 40 计算子菜单宽度。
     * 参数说明：font 字体渲染器；nodes 当前分类下可见的节点列表。
     * 返回值说明：返回最小 150、最大 240 的子菜单宽度。
     */
    @Unique
    private int dbeNpc$nodeSubmenuWidth(Font font, java.util.List<NodeDefinition> nodes) {
        // Same rule as for categories, measured on the translated node names.
        int width = 150;
        for (NodeDefinition node : nodes) {
            width = Math.max(width, font.width(net.minecraft.network.chat.Component.translatable(node.name()).getString()) + 40);
        }
        return Math.min(width, 240);
    }

    /**
     * 方法功能说明：优先按可见子分类计算宽度，没有子分类时才按节点计算，使宽度、滚动范围和绘制列表来自同一个项目列表。
     * 参数说明：font 字体渲染器；category 当前悬浮的父分类。
     * 返回值说明：返回当前项目列表的统一绘制宽度。
     */
    @Unique
    private int dbeNpc$submenuWidth(Font font, String category) {
        // Child categories take priority; nodes are measured only when no visible child category
        // exists.
        java.util.List<String> childCategories = dbeNpc$childCategories(category);
        return childCategories.isEmpty()
                ? dbeNpc$nodeSubmenuWidth(font, dbeNpc$nodeCategories(category))
                : dbeNpc$categorySubmenuWidth(font, childCategories);
    }

    /**
     * 方法功能说明：提供子菜单布局使用的项目数量。
     * 参数说明：category 当前悬浮的父分类。
     * 返回值说明：返回实际会显示的小类或节点数量。
     */
    @Unique
    private int dbeNpc$submenuItemCount(String category) {
        // Uses the same category-first rule as the width and the render, so layout height matches
        // the drawn rows.
        java.util.List<String> childCategories = dbeNpc$childCategories(category);
        return childCategories.isEmpty() ? dbeNpc$nodeCategories(category).size() : childCategories.size();
    }

    /**
     * 方法功能说明：获取当前大类下所有被过滤后仍保留的直接子分类
     * 只保留“下面真的有可显示内容”的子分类，并排序
     * 参数说明：
     * category：当前悬浮的大类名
     * 返回值说明：返回当前大类下可进入的直接子分类列表
     */
    @Unique
    private java.util.List<String> dbeNpc$childCategories(String category) {
        // Only children that still have visible content under the active blueprint are kept, then
        // sorted into a copy.
        String blueprintName = MgmcBlueprintMenuContext.activeBlueprintName();
        return MgmcBlueprintMenuCategoryOrder.sortedCopy(
                BlueprintCategoryManager.getCategoryData(category).subCategories.stream()
                        .filter(childCategory -> MgmcBlueprintMenuCandidateFilter.hasVisibleContent(
                                blueprintName,
                                childCategory
                        ))
                        .toList()
        );
    }

    /**
     * 方法功能说明：获取当前大类下真正会在子菜单里显示的节点列表
     * 1. 取该分类下的节点
     * 2. 过滤掉当前节点编辑器不兼容的节点
     * 3. 过滤掉蓝图策略不允许显示的节点，并排序
     * 参数说明：
     * category：当前悬浮的大类名
     * 返回值说明：返回当前大类下最终会显示的节点列表
     */
    @Unique
    private java.util.List<NodeDefinition> dbeNpc$nodeCategories(String category) {
        String blueprintName = MgmcBlueprintMenuContext.activeBlueprintName();
        // isNodeCompatible runs through the HEAD injection above, so the visibility filter applies
        // both there and in the second filter.
        return MgmcBlueprintMenuCategoryOrder.sortedNodesCopy(
                category,
                BlueprintCategoryManager.getNodesInCategory(category).stream()
                        .filter(this::isNodeCompatible)
                        .filter(node -> MgmcBlueprintMenuCandidateFilter.isNodeVisible(blueprintName, node))
                        .toList()
        );
    }

    /**
     * 方法功能说明：过滤并排序可选类别与节点，filteredSubCategories 与 filteredDirectNodes 会被替换为新的可变列表
     * 参数说明：subCategories 需要同步原地过滤排序的子分类列表，null 表示跳过
     * 返回值说明：无
     */
    @Unique
    private void dbeNpc$sortVisibleEntries(java.util.List<String> subCategories) {
        // The blueprint name is read once so all lists in one pass are filtered against the same
        // blueprint.
        String blueprintName = MgmcBlueprintMenuContext.activeBlueprintName();
        // Replacing the fields with new ArrayLists lets the in-place sorts below work even when
        // the original lists were not modifiable.
        filteredSubCategories = dbeNpc$visibleCategories(filteredSubCategories, blueprintName);
        filteredDirectNodes = dbeNpc$visibleNodes(filteredDirectNodes, blueprintName);
        MgmcBlueprintMenuCategoryOrder.sortInPlace(filteredSubCategories);
        MgmcBlueprintMenuCategoryOrder.sortNodesInPlace(currentPath, filteredDirectNodes);
        if (subCategories != null) {
            // The caller's list is filtered in place, because updateSubmenu keeps using that same
            // reference.
            dbeNpc$removeHiddenCategories(subCategories, blueprintName);
            MgmcBlueprintMenuCategoryOrder.sortInPlace(subCategories);
        }
    }

    /**
     * 方法功能说明：过滤分类列表，只保留下面真的存在可显示内容的分类
     * 参数说明：
     * categories：待过滤的分类列表
     * blueprintName：当前蓝图名
     * 返回值说明：返回新的可变分类列表
     */
    @Unique
    private java.util.List<String> dbeNpc$visibleCategories(java.util.List<String> categories, String blueprintName) {
        // Stream toList gives an unmodifiable list, so it is wrapped in an ArrayList to allow the
        // later in-place sort.
        return new java.util.ArrayList<>(categories.stream()
                .filter(category -> MgmcBlueprintMenuCandidateFilter.hasVisibleContent(blueprintName, category))
                .toList());
    }

    /**
     * 方法功能说明:按 MGMC 蓝图策略过滤可见节点，返回新的可变列表
     */
    @Unique
    private java.util.List<NodeDefinition> dbeNpc$visibleNodes(
            java.util.List<NodeDefinition> nodes,
            String blueprintName
    ) {
        // Wrapped for the same reason: sortNodesInPlace reorders this list afterwards.
        return new java.util.ArrayList<>(nodes.stream()
                .filter(node -> MgmcBlueprintMenuCandidateFilter.isNodeVisible(blueprintName, node))
                .toList());
    }

    @Unique
    private void dbeNpc$removeHiddenCategories(java.util.List<String> categories, String blueprintName) {
        // A list that rejects removal throws UnsupportedOperationException and is left unfiltered
        // rather than aborting the update.
        try {
            categories.removeIf(category -> !MgmcBlueprintMenuCandidateFilter.hasVisibleContent(
                    blueprintName,
                    category
            ));
        } catch (UnsupportedOperationException ignored) {
            // 不可修改的列表保持原样。
        }
    }

    @Unique
    private void dbeNpc$drawSeparator(GuiGraphics graphics, int x, int width, int y) {
        graphics.fill(x + 4, y, x + width - 4, y + 1, 0xFF333333);
    }
}
