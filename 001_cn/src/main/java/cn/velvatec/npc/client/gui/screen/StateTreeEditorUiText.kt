package cn.velvatec.npc.client.gui.screen

import net.minecraft.network.chat.Component

/**
 * Text of the state tree editor: the translation "screen.dbe_npc.state_tree_editor.<key>" (the
 * screen's title uses the same prefix), filled with args, as a plain string for drawString.
 */
internal fun stText(key: String, vararg args: Any?): String =
    Component.translatable("screen.dbe_npc.state_tree_editor.$key", *args).string
