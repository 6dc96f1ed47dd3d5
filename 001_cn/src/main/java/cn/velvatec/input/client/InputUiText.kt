package cn.velvatec.input.client

import net.minecraft.network.chat.Component

/**
 * Text of the input editor screens: the translation "screen.dbe_npc.input_<screen>.<key>" (the
 * screens' titles use the same prefix), filled with args, as a plain string for drawString.
 */
internal fun inputUiText(screen: String, key: String, vararg args: Any?): String =
    Component.translatable("screen.dbe_npc.input_$screen.$key", *args).string
