// Stand-in for the blueprint mod's ltd.opens.mg.mc.client.gui.blueprint.menu.BlueprintMenuHandler: the node menu
// of one editor; a click while it is open chooses from it or, outside it, closes it; choosing a node definition puts a
// new node of it on the canvas at the menu's anchor.
package ltd.opens.mg.mc.client.gui.blueprint.menu;

import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState;
import ltd.opens.mg.mc.client.gui.components.GuiNode;
import ltd.opens.mg.mc.core.blueprint.NodeDefinition;
import net.minecraft.client.input.MouseButtonEvent;

public class BlueprintMenuHandler {
    private final BlueprintState state;

    public BlueprintMenuHandler(BlueprintState state) {
        this.state = state;
    }

    /** True when the menu was open and took the click. */
    public boolean mouseClicked(MouseButtonEvent event, int screenWidth, int screenHeight) {
        if (!state.showNodeMenu) {
            return false;
        }
        NodeDefinition chosen = BlueprintMenuInputHandler.handleOnClickNodeMenu(state.menu, event, state.menuX, state.menuY,
                screenWidth, screenHeight);
        if (!BlueprintMenuInputHandler.handleIsClickInsideNodeMenu(state.menu, event.x(), event.y(), state.menuX, state.menuY,
                screenWidth, screenHeight)) {
            state.showNodeMenu = false;
        } else if (chosen != null) {
            createNodeAtMenu(chosen);
        }
        return true;
    }

    public void createNodeAtMenu(NodeDefinition definition) {
        GuiNode node = new GuiNode(definition, state.viewport.toWorldX(state.menuX), state.viewport.toWorldY(state.menuY));
        state.nodes.add(node);
        state.showNodeMenu = false;
        state.markDirty();
    }
}
