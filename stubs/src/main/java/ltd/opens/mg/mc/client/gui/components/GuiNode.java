// Stand-in for the blueprint mod's ltd.opens.mg.mc.client.gui.components.GuiNode: one node on the editor canvas,
// with its definition, type id, position and size, selection flag, ports and the values typed into its inputs.
package ltd.opens.mg.mc.client.gui.components;

import com.google.gson.JsonObject;
import ltd.opens.mg.mc.core.blueprint.NodeDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GuiNode {
    public String id;
    public String typeId;
    public NodeDefinition definition;
    public float x;
    public float y;
    public float targetX;
    public float targetY;
    public float width = 120.0F;
    public float height = 60.0F;
    public boolean isSelected;
    public boolean sizeDirty = true;
    public JsonObject inputValues = new JsonObject();
    public final List<NodePort> inputs = new ArrayList<>();
    public final List<NodePort> outputs = new ArrayList<>();

    public GuiNode(NodeDefinition definition, float x, float y) {
        this.id = UUID.randomUUID().toString();
        this.definition = definition;
        this.typeId = definition.id();
        this.x = x;
        this.y = y;
        this.targetX = x;
        this.targetY = y;
        for (NodeDefinition.PortDefinition port : definition.inputs()) {
            inputs.add(new NodePort(port.id(), port.displayName(), port.type(), true));
        }
        for (NodeDefinition.PortDefinition port : definition.outputs()) {
            outputs.add(new NodePort(port.id(), port.displayName(), port.type(), false));
        }
    }

    /** Asks for the size to be measured again on the next layout. */
    public void markSizeDirty() {
        sizeDirty = true;
    }

    public static class NodePort {
        public final String id;
        public final String displayName;
        public final NodeDefinition.PortType type;
        public final boolean isInput;

        public NodePort(String id, String displayName, NodeDefinition.PortType type, boolean isInput) {
            this.id = id;
            this.displayName = displayName;
            this.type = type;
            this.isInput = isInput;
        }
    }
}
