// Stand-in for the BBS mod's mchorse.bbs_mod.ui.framework.UIBaseMenu: a menu with a root element ("main") laid out
// over the screen, a UI context, mouse dispatch to the element tree, and close back to the game.
package mchorse.bbs_mod.ui.framework;

import mchorse.bbs_mod.ui.framework.elements.UIElement;
import net.minecraft.client.Minecraft;

public abstract class UIBaseMenu {
    /** The whole screen; main fills it. */
    public final UIElement viewport = new UIElement();
    public final UIElement main = new UIElement();
    public final UIContext context = new UIContext();
    public int width;
    public int height;

    protected UIBaseMenu() {
        this.viewport.add(this.main);
        this.main.full(this.viewport);
        this.context.root = this.main;
        this.viewport.setContext(this.context);
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        this.viewport.area.set(0, 0, width, height);
        for (var child : this.viewport.getChildren()) child.resize();
    }

    public boolean mouseClicked(int x, int y, int button) {
        this.context.mouseX = x;
        this.context.mouseY = y;
        this.context.mouseButton = button;
        return this.viewport.mouseClicked(this.context);
    }

    public boolean mouseReleased(int x, int y, int button) {
        this.context.mouseX = x;
        this.context.mouseY = y;
        this.context.mouseButton = button;
        return this.viewport.mouseReleased(this.context);
    }

    public void render(UIRenderingContext context) {
        this.preRenderMenu(context);
        this.viewport.render(this.context);
    }

    protected void preRenderMenu(UIRenderingContext context) {
    }

    protected void renderDefaultBackground() {
    }

    /** Called when the screen holding the menu is removed. */
    public void onClose() {
    }

    /** Leaves the menu to the game. */
    protected void closeMenu() {
        Minecraft.getInstance().setScreen(null);
    }
}
