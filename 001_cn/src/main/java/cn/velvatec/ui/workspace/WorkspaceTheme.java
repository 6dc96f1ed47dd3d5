/*
 * Shared ARGB colour constants for the workspace UI, plus two helpers that apply the standard
 * button and icon colours.
 */
package cn.velvatec.ui.workspace;

import mchorse.bbs_mod.ui.framework.elements.buttons.UIButton;
import mchorse.bbs_mod.ui.framework.elements.buttons.UIIcon;

public final class WorkspaceTheme {
    /**
     * The high byte is alpha, so BACKDROP, at 0xDB, lets more of the scene through than
     * BACKGROUND, at 0xF2.
     */
    public static final int BACKGROUND = 0xF2111214;
    public static final int BACKDROP = 0xDB111214;
    public static final int SIDEBAR = 0xF0151719;
    public static final int PANEL = 0xF01B1D20;
    public static final int PANEL_SOFT = 0xDC202225;
    public static final int PANEL_HOVER = 0xF02A2D31;
    public static final int FIELD = 0xFA121315;
    public static final int BORDER = 0xFF45494E;
    public static final int BORDER_SOFT = 0x9945494E;
    public static final int ACCENT = 0xFF9BA0A7;
    public static final int ACCENT_DARK = 0xFF4E5359;
    public static final int BUTTON = 0xFF2C2F33;
    public static final int BUTTON_TEXT = 0xFFE8EAED;
    public static final int TEXT = 0xFFE8EAED;
    public static final int TEXT_MUTED = 0xFFB7BBC1;
    public static final int TEXT_DIM = 0xFF858A91;
    public static final int WARNING = 0xFFD2AD64;

    private WorkspaceTheme() {
    }

    public static UIButton button(UIButton button) {
        // Sets the standard fill and text colours through chained setters and returns the chain's
        // result, so a call can wrap a button inline.
        return button.color(BUTTON).textColor(BUTTON_TEXT, false);
    }

    public static UIIcon icon(UIIcon icon) {
        // Icons rest in the muted text colour and take the accent colour both when hovered and
        // when active.
        return icon.iconColor(TEXT_MUTED).hoverColor(ACCENT).activeColor(ACCENT);
    }
}
