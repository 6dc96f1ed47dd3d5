// Stand-in for the blueprint mod's ltd.opens.mg.mc.client.gui.blueprint.menu.BlueprintMenuHandler: the node menu
// of one editor; choosing a node definition puts a new node of it on the canvas at the menu's anchor.
package ltd.opens.mg.mc.client.gui.blueprint.menu;

import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState;
import ltd.opens.mg.mc.client.gui.components.GuiNode;
import ltd.opens.mg.mc.core.blueprint.NodeDefinition;

public class BlueprintMenuHandler {
    private final BlueprintState state;

    public BlueprintMenuHandler(BlueprintState state) {
        this.state = state;
    }

    public void createNodeAtMenu(NodeDefinition definition) {
        GuiNode node = new GuiNode(definition, state.viewport.toWorldX(state.menuX), state.viewport.toWorldY(state.menuY));
        state.nodes.add(node);
        state.showNodeMenu = false;
        state.markDirty();
    }
}
