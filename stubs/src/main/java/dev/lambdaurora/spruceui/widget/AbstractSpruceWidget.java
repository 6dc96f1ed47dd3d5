// Stand-in for SpruceUI's dev.lambdaurora.spruceui.widget.AbstractSpruceWidget: a widget at a Position with a
// size; it is visible and active by default, draws through renderWidget when visible, and hands mouse events that
// reach it while visible and active to the onMouse* methods.
package dev.lambdaurora.spruceui.widget;

import dev.lambdaurora.spruceui.Position;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractSpruceWidget implements GuiEventListener, Renderable {
    protected final Position position;
    protected int width;
    protected int height;
    protected boolean visible = true;
    protected boolean active = true;
    private boolean focused;

    protected AbstractSpruceWidget(Position position) {
        this.position = position;
    }

    public Position getPosition() { return position; }

    public int getX() { return position.getX(); }

    public int getY() { return position.getY(); }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public boolean isActive() { return active; }

    public void setActive(boolean active) { this.active = active; }

    @Override
    public void setFocused(boolean focused) { this.focused = focused; }

    @Override
    public boolean isFocused() { return focused; }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= getX() && mouseY >= getY() && mouseX < getX() + width && mouseY < getY() + height;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        if (visible) renderWidget(graphics, mouseX, mouseY, delta);
    }

    protected abstract void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float delta);

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return visible && active && onMouseClick(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return visible && active && onMouseRelease(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return visible && active && onMouseDrag(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return visible && active && onMouseScroll(mouseX, mouseY, scrollX, scrollY);
    }

    protected boolean onMouseClick(double mouseX, double mouseY, int button) { return false; }

    protected boolean onMouseRelease(double mouseX, double mouseY, int button) { return false; }

    protected boolean onMouseDrag(double mouseX, double mouseY, int button, double deltaX, double deltaY) { return false; }

    protected boolean onMouseScroll(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }

    protected Component getNarrationMessage() { return Component.empty(); }
}
