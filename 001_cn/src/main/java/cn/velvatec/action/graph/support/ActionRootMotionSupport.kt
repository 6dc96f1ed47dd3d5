/*
 * Translates an action asset's root motion settings into the playback layer's RootMotionConfig,
 * and measures how far the root bone moves across a list of animation ranges. The config
 * conversion clamps its inputs first. Root motion enablement, mode, weight and vanilla movement
 * retention are then all derived from the same clamped control weight. rootMotionOf samples the
 * root bone at both ends of each range and folds the deltas together in list order.
 */
package cn.velvatec.action.graph.support

import cn.velvatec.action.asset.ActionRootMotionConfig
import cn.velvatec.action.runtime.ActionAnimationSequenceRange
import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.anim.animInstance
import cn.tallenia.spark_core.animation.anim.origin.AnimIndex
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionConfig
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionMode
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionPlanarPolicy
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionSampling
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import org.joml.Quaternionf

/**
 * Action 专属的 RootMotion 运行时配置桥接点。
 *
 * 这里把作者层配置翻译成播放层统一识别的 [RootMotionConfig]。
 */
fun ActionRootMotionConfig.toRuntimeConfig(controlWeight: Double = 1.0): RootMotionConfig {
    // Out-of-range weights are clamped: 1.5 becomes 1.0, and -0.2 becomes 0.0. A weight of 0.0
    // then fails the 0.0001 threshold below, which disables root motion and selects
    // RootMotionMode.NONE.
    val safeControlWeight = controlWeight.coerceIn(0.0, 1.0)
    // Worked example for the retention argument below: with retention 0.2 and control weight 0.5,
    // the result is 1 - 0.8 * 0.5 = 0.6. A control weight of 0 gives 1.0, and a control weight of
    // 1 gives back the authored 0.2.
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

/**
 * The root motion an action's root bone makes over [ranges] (the animation ranges its timeline
 * crossed, ActionAnimationSequence.motionRangesBetween): the bone's move from the start to the end
 * of each range, summed in order.
 */
fun ActionRootMotionConfig.rootMotionOf(
    ranges: List<ActionAnimationSequenceRange>,
    holder: IAnimatable<*>,
    modelIndex: ModelIndex,
    model: OModel?,
): RootMotionData {
    // An empty list, or a list where every range is skipped, returns zero translation and identity
    // rotation.
    var translation = RootMotionData.ZERO.translation
    val rotation = Quaternionf()
    ranges.forEach { range ->
        val instance = animInstance(holder, AnimIndex(modelIndex, range.segment.animationName), loadNotifies = false) ?: return@forEach
        // If either end fails to sample, the whole range is skipped, so a half-sampled range never
        // adds partial motion.
        val from = RootMotionSampling.sampleRootMotionTransform(instance, rootBoneName, range.fromLocalTime.toFloat(), model) ?: return@forEach
        val to = RootMotionSampling.sampleRootMotionTransform(instance, rootBoneName, range.toLocalTime.toFloat(), model) ?: return@forEach
        translation = translation.add(to.position.subtract(from.position))
        // Euler angles are rebuilt as rotateZ(z)·rotateY(y)·rotateX(x) in radians. The same
        // convention must be used for both ends so that the delta is consistent.
        val fromRotation = Quaternionf().rotateZYX(from.rotation.z.toFloat(), from.rotation.y.toFloat(), from.rotation.x.toFloat())
        val toRotation = Quaternionf().rotateZYX(to.rotation.z.toFloat(), to.rotation.y.toFloat(), to.rotation.x.toFloat())
        // invert() mutates fromRotation in place, and premul then yields to·from⁻¹. Premultiplying
        // this into the accumulator applies each later range's delta after the earlier ones. Order
        // matters because quaternion products do not commute.
        rotation.premul(fromRotation.invert().premul(toRotation))
    }
    return RootMotionData(translation, rotation)
}
