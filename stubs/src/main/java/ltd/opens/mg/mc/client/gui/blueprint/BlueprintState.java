// Stand-in for the blueprint mod's ltd.opens.mg.mc.client.gui.blueprint.BlueprintState: what the blueprint editor
// holds of one open blueprint (nodes, selection, connections, regions, view, node menu, dirty flag, undo history, the last
// notification); nothing is drawn.
package ltd.opens.mg.mc.client.gui.blueprint;

import com.google.gson.JsonObject;
import ltd.opens.mg.mc.client.gui.blueprint.menu.BlueprintMenu;
import ltd.opens.mg.mc.client.gui.components.GuiNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class BlueprintState {
    public final List<GuiNode> nodes = new ArrayList<>();
    public final List<GuiNode> selectedNodes = new ArrayList<>();
    public final List<Connection> connections = new ArrayList<>();
    /** Framed, titled areas of the canvas; kept as the editor loaded them. */
    public final List<Object> regions = new ArrayList<>();
    public final Viewport viewport = new Viewport();
    public BlueprintMenu menu = new BlueprintMenu();
    public boolean showNodeMenu;
    public double menuX;
    public double menuY;
    public boolean showSettings;
    public boolean isDirty;
    public boolean isMouseDown;
    public String buttonLongPressTarget;
    public float buttonLongPressProgress;
    public long version;
    public String notification = "";
    /** Snapshots of every node's input values, newest first. */
    public final Deque<List<JsonObject>> history = new ArrayDeque<>();

    public void markDirty() {
        isDirty = true;
    }

    public void pushHistory() {
        List<JsonObject> snapshot = new ArrayList<>();
        for (GuiNode node : nodes) {
            snapshot.add(node.inputValues.deepCopy());
        }
        history.push(snapshot);
    }

    public void showNotification(String message) {
        notification = message == null ? "" : message;
    }

    /** A link from one node's output port to another node's input port. */
    public static class Connection {
        public final GuiNode from;
        public final String fromPort;
        public final GuiNode to;
        public final String toPort;

        public Connection(GuiNode from, String fromPort, GuiNode to, String toPort) {
            this.from = from;
            this.fromPort = fromPort;
            this.to = to;
            this.toPort = toPort;
        }
    }

    /** Pan and zoom of the canvas: screen = world * zoom + pan. */
    public static class Viewport {
        public float panX;
        public float panY;
        public float zoom = 1.0F;

        public float toWorldX(double screenX) {
            return (float) ((screenX - panX) / zoom);
        }

        public float toWorldY(double screenY) {
            return (float) ((screenY - panY) / zoom);
        }
    }
}
