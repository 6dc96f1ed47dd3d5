// Stand-in for the blueprint mod's ltd.opens.mg.mc.client.gui.screens.BlueprintScreen: the editor screen of one
// named blueprint, holding its parent screen, the blueprint JSON it was given or loaded and its editor state; nothing
// is drawn. Its top bar has a save button (right end) that saves the blueprint into the screen's JSON; a right click
// on the canvas opens the node menu at the pointer (BlueprintMenu, drawn each frame; while it is open a click goes to
// BlueprintMenuHandler, keys to BlueprintMenuInputHandler and typed characters to its search); a click on a node's
// input port starts editing that input's value (BlueprintNodeHandler); while the menu is open the wheel scrolls it, or
// beside it the hovered category's submenu, a row a notch; keys, typed characters and the wheel otherwise go as on any
// screen; closing goes back to the parent screen.
package ltd.opens.mg.mc.client.gui.screens;

import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState;
import ltd.opens.mg.mc.client.gui.blueprint.handler.BlueprintNodeHandler;
import ltd.opens.mg.mc.client.gui.blueprint.io.BlueprintIO;
import ltd.opens.mg.mc.client.gui.blueprint.menu.BlueprintMenu;
import ltd.opens.mg.mc.client.gui.blueprint.menu.BlueprintMenuHandler;
import ltd.opens.mg.mc.client.gui.blueprint.menu.BlueprintMenuInputHandler;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;

public class BlueprintScreen extends Screen {
    private static final int SAVE_BUTTON_WIDTH = 50;
    private static final int TOP_BUTTON_Y = 3;
    private static final int TOP_BUTTON_HEIGHT = 20;

    private final Screen parent;
    private final String blueprintName;
    private String blueprintJson;
    private final BlueprintState state = new BlueprintState();
    private final BlueprintNodeHandler nodeHandler = new BlueprintNodeHandler(state);
    private final BlueprintMenuHandler menuHandler = new BlueprintMenuHandler(state);

    public BlueprintScreen(Screen parent, String blueprintName, String blueprintJson) {
        super(Component.literal(blueprintName));
        this.parent = parent;
        this.blueprintName = blueprintName;
        this.blueprintJson = blueprintJson == null ? "" : blueprintJson;
        BlueprintIO.load(this.blueprintJson, state);
    }

    public String blueprintName() {
        return blueprintName;
    }

    public String blueprintJson() {
        return blueprintJson;
    }

    /** Replaces the blueprint shown with the JSON received and keeps its version. */
    public void loadFromNetwork(String json, long version) {
        this.blueprintJson = json == null ? "" : json;
        this.state.version = version;
        BlueprintIO.load(this.blueprintJson, state);
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        renderCustomButton(guiGraphics, mouseX, mouseY, saveButtonX(), TOP_BUTTON_Y, SAVE_BUTTON_WIDTH, TOP_BUTTON_HEIGHT,
                Component.literal("Save"), "save");
        if (state.showNodeMenu) {
            state.menu.renderNodeMenu(guiGraphics, font, mouseX, mouseY, state.menuX, state.menuY, width, height);
        }
    }

    /** One top-bar button; nothing is drawn. */
    protected void renderCustomButton(GuiGraphics guiGraphics, int mouseX, int mouseY, int x, int y, int width, int height,
                                      Component label, String action) {
    }

    /** Writes the editor's nodes and connections into the screen's blueprint JSON; the blueprint is clean then. */
    protected void saveBlueprint() {
        blueprintJson = BlueprintIO.serialize(state.nodes, state.connections, state.regions).toString();
        state.isDirty = false;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && mouseX >= saveButtonX() && mouseX <= saveButtonX() + SAVE_BUTTON_WIDTH
                && mouseY >= TOP_BUTTON_Y && mouseY <= TOP_BUTTON_Y + TOP_BUTTON_HEIGHT) {
            saveBlueprint();
            return true;
        }
        if (menuHandler.mouseClicked(new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(button, 0)), width, height)) {
            return true;
        }
        if (button == 1) {
            state.menu = new BlueprintMenu();
            state.menuX = mouseX;
            state.menuY = mouseY;
            state.showNodeMenu = true;
            return true;
        }
        return nodeHandler.mouseClicked(mouseX, mouseY, button) || super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (state.showNodeMenu) {
            BlueprintMenu menu = state.menu;
            int x = (int) state.menuX + menu.getMenuWidth() > width ? (int) state.menuX - menu.getMenuWidth() : (int) state.menuX;
            if (menu.getHoveredCategory() != null && menu.getSearchQuery().isEmpty() && (mouseX < x || mouseX > x + menu.getMenuWidth())) {
                menu.setSubScrollAmount(menu.getSubScrollAmount() - scrollY * 18);
            } else {
                menu.setScrollAmount(menu.getScrollAmount() - scrollY * 18);
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (state.showNodeMenu && BlueprintMenuInputHandler.handleKeyPressed(state.menu, new KeyEvent(keyCode, 1, modifiers))) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (state.showNodeMenu) {
            state.menu.setSearchQuery(state.menu.getSearchQuery() + codePoint);
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    private int saveButtonX() {
        return width - SAVE_BUTTON_WIDTH - 5;
    }
}
