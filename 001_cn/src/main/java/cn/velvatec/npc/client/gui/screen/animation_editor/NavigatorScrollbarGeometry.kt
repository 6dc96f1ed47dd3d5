package cn.velvatec.npc.client.gui.screen.animation_editor

/** Navigator 滚动条几何：轨道、滑块、可见区间。 */
data class NavigatorScrollbarGeometry(
    val track: Rect,
    val thumb: Rect,
    val firstVisible: Int,
    val lastVisible: Int,
)
