// Stand-in for the BBS mod's mchorse.bbs_mod.ui.framework.UIScreen: the Minecraft screen that holds a BBS menu and
// hands it the screen size and the mouse events.
package mchorse.bbs_mod.ui.framework;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class UIScreen extends Screen {
    protected final UIBaseMenu menu;

    public UIScreen(Component title, UIBaseMenu menu) {
        super(title);
        this.menu = menu;
    }

    public UIBaseMenu getMenu() {
        return this.menu;
    }

    @Override
    protected void init() {
        this.menu.resize(this.width, this.height);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return this.menu.mouseClicked((int) mouseX, (int) mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return this.menu.mouseReleased((int) mouseX, (int) mouseY, button);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.menu.context.mouseX = mouseX;
        this.menu.context.mouseY = mouseY;
        this.menu.render(new UIRenderingContext(graphics));
    }

    @Override
    public void removed() {
        this.menu.onClose();
    }
}
