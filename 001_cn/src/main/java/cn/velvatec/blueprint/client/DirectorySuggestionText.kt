package cn.velvatec.blueprint.client

import net.minecraft.network.chat.Component

/**
 * Text of the directory suggestion popup ("back" row, "other" group for entries without a
 * group): the translation "screen.dbe_npc.directory_suggestion.<key>" as a plain string.
 */
internal fun directorySuggestionText(key: String, vararg args: Any?): String =
    Component.translatable("screen.dbe_npc.directory_suggestion.$key", *args).string
