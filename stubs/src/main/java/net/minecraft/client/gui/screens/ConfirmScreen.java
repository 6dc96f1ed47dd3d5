// Stand-in for Minecraft's net.minecraft.client.gui.screens.ConfirmScreen: a yes/no question; the
// callback gets the answer.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

import java.util.function.Consumer;

public class ConfirmScreen extends Screen {
    protected final Consumer<Boolean> callback;
    private final Component message;

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    /**
     * Labels ignored here; Minecraft puts them on the buttons.
     */
    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message, Component yesButton, Component noButton) {
        this(callback, title, message);
    }

    public Component getMessage() {
        return message;
    }

    /** Answers the question, as its yes or no button does. */
    public void answer(boolean confirmed) {
        callback.accept(confirmed);
    }
}
