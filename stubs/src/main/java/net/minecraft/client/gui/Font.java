// Stand-in for Minecraft's net.minecraft.client.gui.Font: measures text as the game's default font
// lays it out (6 pixels per character including spacing, 9 pixels per line).
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        // Every code point counts 6 here; Minecraft's glyph widths vary.
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int fits = Math.max(0, maxWidth / CHAR_WIDTH);
        int count = text.codePointCount(0, text.length());
        return count <= fits ? text : text.substring(0, text.offsetByCodePoints(0, fits));
    }
}
