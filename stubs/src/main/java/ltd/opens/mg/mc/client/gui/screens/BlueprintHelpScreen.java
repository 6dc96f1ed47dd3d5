// Stand-in for the blueprint mod's ltd.opens.mg.mc.client.gui.screens.BlueprintHelpScreen: the editor's help page,
// which goes back to the screen it was opened from; nothing is drawn.
package ltd.opens.mg.mc.client.gui.screens;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BlueprintHelpScreen extends Screen {
    private final Screen parent;

    public BlueprintHelpScreen(Screen parent) {
        super(Component.literal("Blueprint help"));
        this.parent = parent;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
