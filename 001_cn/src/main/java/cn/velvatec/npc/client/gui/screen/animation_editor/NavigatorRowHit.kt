package cn.velvatec.npc.client.gui.screen.animation_editor

/** Navigator 行命中结果：所属列表、滚动偏移、命中行。 */
internal data class NavigatorRowHit(
    val list: NavigatorListLayout,
    val scroll: Int,
    val rowIndex: Int?,
)
