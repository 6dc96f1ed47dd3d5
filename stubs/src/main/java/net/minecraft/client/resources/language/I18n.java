// Stand-in for Minecraft's net.minecraft.client.resources.language.I18n: translates a key on the client. The
// stand-in loads no language files, so a text reads as its translatable Component does (the key and its arguments).
package net.minecraft.client.resources.language;

import net.minecraft.network.chat.Component;

public final class I18n {
    private I18n() {}

    public static String get(String key, Object... args) { return Component.translatable(key, args).getString(); }

    /**
     * Never true here, unlike Minecraft.
     */
    public static boolean exists(String key) { return false; }
}
