package cn.velvatec.blueprint.client.mgmc

import net.minecraft.network.chat.Component

/**
 * Text of the MGMC input choice popups (search hint, empty lists, sound groups): the translation
 * "screen.dbe_npc.mgmc_choice.<key>" as a plain string.
 */
internal fun mgmcChoiceText(key: String, vararg args: Any?): String =
    Component.translatable("screen.dbe_npc.mgmc_choice.$key", *args).string
