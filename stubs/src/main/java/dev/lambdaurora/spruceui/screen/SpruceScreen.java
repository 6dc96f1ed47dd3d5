// Stand-in for SpruceUI's dev.lambdaurora.spruceui.screen.SpruceScreen: a Minecraft screen with a title; the
// widgets, input and closing are the screen's own.
package dev.lambdaurora.spruceui.screen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class SpruceScreen extends Screen {
    protected SpruceScreen(Component title) { super(title); }
}
