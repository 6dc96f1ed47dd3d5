// Stand-in for the blueprint mod's ltd.opens.mg.mc.client.gui.blueprint.handler.BlueprintNodeHandler: clicks on the
// nodes of one editor. A left click on an input port's row (the left half of the node, one row a port below its
// header, as GuiNodeHelper measures it) starts editing that input's value, except for exec ports; the game then
// shows a text box over the port, the stand-in keeps which input is being edited and draws nothing.
package ltd.opens.mg.mc.client.gui.blueprint.handler;

import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState;
import ltd.opens.mg.mc.client.gui.components.GuiNode;
import ltd.opens.mg.mc.client.gui.components.GuiNodeHelper;
import ltd.opens.mg.mc.core.blueprint.NodeDefinition;

public class BlueprintNodeHandler {
    private final BlueprintState state;
    public GuiNode editingNode;
    public GuiNode.NodePort editingPort;

    public BlueprintNodeHandler(BlueprintState state) {
        this.state = state;
    }

    /** True when the click (screen coordinates) landed on an input port and started editing its value. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return false;
        }
        double x = state.viewport.toWorldX(mouseX);
        double y = state.viewport.toWorldY(mouseY);
        // The topmost (last drawn) node takes the click.
        for (int i = state.nodes.size() - 1; i >= 0; i--) {
            GuiNode node = state.nodes.get(i);
            if (x < node.x || x > node.x + node.width / 2.0F || y < node.y + GuiNodeHelper.HEADER_HEIGHT) {
                continue;
            }
            int row = (int) ((y - node.y - GuiNodeHelper.HEADER_HEIGHT) / GuiNodeHelper.PORT_ROW_HEIGHT);
            if (row < node.inputs.size() && node.inputs.get(row).type != NodeDefinition.PortType.EXEC) {
                startEditingInput(node, node.inputs.get(row));
                return true;
            }
        }
        return false;
    }

    public void startEditingInput(GuiNode node, GuiNode.NodePort port) {
        editingNode = node;
        editingPort = port;
    }
}
