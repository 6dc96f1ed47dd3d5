package cn.velvatec.combat.reaction.client

import net.minecraft.network.chat.Component

/** Text of the combat reaction screens: the translation "screen.dbe_npc.combat_reaction.<key>" as a plain string. */
internal fun combatUiText(key: String, vararg args: Any?): String =
    Component.translatable("screen.dbe_npc.combat_reaction.$key", *args).string
