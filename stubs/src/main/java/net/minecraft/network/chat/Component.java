// Stand-in for Minecraft's net.minecraft.network.chat.Component: a chat text, literal or a
// translation key with arguments, with appended siblings. With no language files loaded, a
// translatable text reads as its key followed by its arguments.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    String getString();

    List<Component> getSiblings();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
