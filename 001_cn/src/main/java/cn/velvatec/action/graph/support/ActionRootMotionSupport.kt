package cn.velvatec.action.graph.support

import cn.velvatec.action.asset.ActionRootMotionConfig
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionConfig
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionMode
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionPlanarPolicy

/**
 * Action 专属的 RootMotion 运行时配置桥接点。
 *
 * 这里把作者层配置翻译成播放层统一识别的 [RootMotionConfig]。
 */
fun ActionRootMotionConfig.toRuntimeConfig(controlWeight: Double = 1.0): RootMotionConfig {
    // Weights outside 0..1 are clamped; at or below 0.0001 root motion is disabled and the mode
    // falls back to NONE.
    val safeControlWeight = controlWeight.coerceIn(0.0, 1.0)
    // Example: retention 0.2 with control weight 0.5 keeps 1 - 0.8 * 0.5 = 0.6 of vanilla
    // movement; control weight 0 keeps all of it.
    val safeRetention = vanillaMovementRetention.coerceIn(0.0, 1.0)
    return RootMotionConfig(
        enabled && safeControlWeight > 0.0001,
        rootBoneName,
        axisMask,
        rootMotionWeight.coerceIn(0.0, 1.0) * safeControlWeight,
        // Action 资产的 yawScale 统一补一层下限保护，不允许为负。
        rootYawScale.coerceAtLeast(0.0),
        false,
        if (enabled && safeControlWeight > 0.0001) RootMotionMode.EVERYTHING else RootMotionMode.NONE,
        // 控制权重越低，保留的原版移动越多
        1.0 - (1.0 - safeRetention) * safeControlWeight,
        RootMotionPlanarPolicy.exclusiveAuthorityForAuthoredRetention(safeRetention),
    )
}
