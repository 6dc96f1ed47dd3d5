package cn.velvatec.npc.client.gui.screen.animation_editor

/** 动画预览在当前编辑时间点的采样结果。 */
data class ActionAnimationPreviewSample(
    val animationName: String,
    val localTime: Float,
    val duration: Float,
)
