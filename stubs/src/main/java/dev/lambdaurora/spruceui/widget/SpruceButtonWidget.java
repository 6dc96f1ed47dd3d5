// Stand-in for SpruceUI's dev.lambdaurora.spruceui.widget.SpruceButtonWidget: a button at a Position with a
// message; a left click on it while active and visible runs its press action.
package dev.lambdaurora.spruceui.widget;

import dev.lambdaurora.spruceui.Position;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public class SpruceButtonWidget extends AbstractWidget {
    private final PressAction action;

    public SpruceButtonWidget(Position position, int width, int height, Component message, PressAction action) {
        // Copies the Position once, so moving it later does not move this button, unlike SpruceUI
        // widgets, which read their Position live.
        super(position.getX(), position.getY(), width, height, message);
        this.action = action;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }

    public void onPress() {
        action.onPress(this);
    }

    @FunctionalInterface
    public interface PressAction {
        void onPress(SpruceButtonWidget button);
    }
}
