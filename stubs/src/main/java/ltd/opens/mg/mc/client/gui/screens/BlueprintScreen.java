// Stand-in for the blueprint mod's ltd.opens.mg.mc.client.gui.screens.BlueprintScreen: the editor screen of one
// named blueprint, holding its parent screen, the blueprint JSON it was given or loaded and its editor state;
// nothing is drawn.
package ltd.opens.mg.mc.client.gui.screens;

import ltd.opens.mg.mc.client.gui.blueprint.BlueprintState;
import ltd.opens.mg.mc.client.gui.blueprint.io.BlueprintIO;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BlueprintScreen extends Screen {
    private final Screen parent;
    private final String blueprintName;
    private String blueprintJson;
    private final BlueprintState state = new BlueprintState();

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
}
