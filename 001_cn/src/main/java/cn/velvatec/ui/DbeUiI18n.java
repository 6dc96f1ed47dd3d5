/*
 * Helpers that turn translation keys into display text for BBS UI widgets.
 */
package cn.velvatec.ui;

import mchorse.bbs_mod.l10n.keys.IKey;

import net.minecraft.network.chat.Component;

public final class DbeUiI18n {

    private DbeUiI18n() {
    }

    public static IKey key(String translationKey, Object... args) {
        // The returned key translates again each time it is read.
        return () -> text(translationKey, args);
    }

    public static String text(String translationKey, Object... args) {
        return Component.translatable(translationKey, args).getString();
    }
}
