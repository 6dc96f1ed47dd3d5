// Stand-in for the blueprint mod's ltd.opens.mg.mc.client.gui.components.GuiNodeHelper: measures a node's box from
// its title and port rows.
package ltd.opens.mg.mc.client.gui.components;

import net.minecraft.client.gui.Font;

public final class GuiNodeHelper {
    public static final int HEADER_HEIGHT = 18;
    public static final int PORT_ROW_HEIGHT = 12;
    private static final int MIN_WIDTH = 100;

    private GuiNodeHelper() {
    }

    /** Width fits the title plus padding (at least 100); height is the header plus one row per port on the longer side. */
    public static void updateSize(GuiNode node, Font font) {
        String title = node.definition == null ? node.typeId : node.definition.name();
        node.width = Math.max(MIN_WIDTH, font.width(title == null ? "" : title) + 20);
        node.height = HEADER_HEIGHT + Math.max(node.inputs.size(), node.outputs.size()) * PORT_ROW_HEIGHT + 6;
        node.sizeDirty = false;
    }
}
