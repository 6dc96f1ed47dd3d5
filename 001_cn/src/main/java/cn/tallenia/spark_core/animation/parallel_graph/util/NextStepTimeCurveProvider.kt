/*
 * Bakes, for each loaded animation, two per-foot curves giving the seconds until that foot next
 * touches down, and stores each curve as an extra bone animation whose scale x keyframes hold the
 * value, so Molang can read it through that bone. preBakeAll pairs animation sets with models by
 * index and walks every animation. For each curve bone not already present it calls
 * extractPreferMarkers, which uses foot-down sync markers when both are present and otherwise
 * falls back to motion analysis in NextStepTimeCurveExtractor. buildCurveBoneAnimation and
 * formatNumber then turn the samples into linear keyframes. The tunable fields are read only when
 * preBakeAll runs, so set them before calling it.
 */
package cn.tallenia.spark_core.animation.parallel_graph.util

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.animation.anim.origin.InterpolationType
import cn.tallenia.spark_core.animation.anim.origin.Loop
import cn.tallenia.spark_core.animation.anim.origin.OAnimation
import cn.tallenia.spark_core.animation.anim.origin.OAnimationSet
import cn.tallenia.spark_core.animation.anim.origin.OBoneAnimation
import cn.tallenia.spark_core.animation.anim.origin.OKeyFrame
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.js.molang.JSMolangValue
import cn.tallenia.spark_core.js.molang.Vector3js
import java.util.Locale

/**
 * 预烘焙“步态相位/NextStepTime 曲线”的提供器（供 Molang 查询关键帧曲线）。
 *
 * ## 调用流程
 * 1) 动画加载完成后调用 [preBakeAll]。
 * 2) 遍历每个动画，为左右脚各自提取“距离下一次落脚”的剩余时间序列。
 * 3) 将序列写入一根动态 bone（不进入渲染骨骼），供 Molang 通过该 bone 的 scale.x 查询。
 *
 * ## 数据约定（务必遵守）
 * - 曲线存放位置：`OBoneAnimation.scale(x)`
 * - 曲线 bone 名字：`_curve.<curveName>`
 * - `curveName` 来自 [leftCurveName] / [rightCurveName]
 */
object NextStepTimeCurveProvider {
    private val logger = SparkCore.logger("NextStepTimeCurve")

    /**
     * 是否启用预烘焙全部动画曲线。
     *
     * - `true`：调用 [preBakeAll] 时烘焙全部动画，运行时查询更快
     * - `false`：[preBakeAll] 直接返回，不做任何烘焙
     */
    var autoPreBakeEnabled = true

    // —— 采样参数（越高越准，但内存与预烘焙耗时更高） ——

    /** 采样率（Hz）。例如 60 表示每秒采样 60 次。 */
    var preBakeSampleRate = 60f

    /** 锁定脚阈值：脚部速度低于此值视为“锁定” */
    var lockSpeed = 0.06f

    /** 解锁脚阈值：脚部速度高于此值视为“离地/摆动” */
    var unlockSpeed = 0.12f

    /** 锁定阈值（角速度，度/秒）：脚的角速度低于此值视为“锁定” */
    var lockAngularSpeedDeg = 18f

    /** 解锁阈值（角速度，度/秒）：脚的角速度高于此值视为“离地/摆动” */
    var unlockAngularSpeedDeg = 36f

    /** 连续稳定帧数：避免噪声导致抖动 */
    var stableFramesRequired = 2

    // —— 采样时间基准（仅用于生成曲线的时间轴） ——

    /** 动画未声明循环方式时是否按循环处理：若为 true，则下一次落脚可能在动画尾部之后 wrap 到开头 */
    var assumeLoop = true

    // —— 输入：要采样的骨骼名（用于计算 leftFoot/rightFoot 的位置序列） ——

    /** 左脚骨骼名（需与模型骨骼一致） */
    var leftFootBoneName = "leftFoot"

    /** 右脚骨骼名（需与模型骨骼一致） */
    var rightFootBoneName = "rightFoot"

    // —— 输出：曲线 bone 名（最终落到 `_curve.<name>`，并通过 scale.x 查询） ——

    /** 左脚曲线名字（最后落到 `_curve.<leftCurveName>` 的 scale(x)） */
    var leftCurveName = "spark_next_step_time_left"

    /** 右脚曲线名字（最后落到 `_curve.<rightCurveName>` 的 scale(x)） */
    var rightCurveName = "spark_next_step_time_right"

    // —— 优先使用同步标记提取脚触地事件 ——

    /** 若动画包含同步标记，是否优先用标记生成 NextStepTime 曲线 */
    var preferSyncMarkers = true

    /** 左/右脚触地标记名 */
    var leftFootDownMarkerName = "LeftFootDown"
    /**
     * Marker names are matched ignoring case, both here and in hasFootDownMarkers.
     */
    var rightFootDownMarkerName = "RightFootDown"

    /**
     * 为所有动画预烘焙 NextStepTime 曲线。
     *
     * - 左脚采样：数值语义为“剩余秒数” = 距离左脚下一次触地的时间（左脚锁定时为 0）
     * - 右脚采样：数值语义为“剩余秒数” = 距离右脚下一次触地的时间（右脚锁定时为 0）
     */
    fun preBakeAll(animationSets: Map<ModelIndex, OAnimationSet>, models: Map<ModelIndex, OModel>) {
        // When disabled, nothing is baked and every animation keeps its current bones.
        if (!autoPreBakeEnabled) {
            logger.info("NextStepTime 预烘焙已关闭（autoPreBakeEnabled=false）")
            return
        }

        // Snapshot of the tunables for this run; changing the fields afterwards does not affect
        // curves that are already baked.
        val config = NextStepTimeCurveExtractor.Config(
            sampleRate = preBakeSampleRate,
            lockSpeed = lockSpeed,
            unlockSpeed = unlockSpeed,
            lockAngularSpeedDeg = lockAngularSpeedDeg,
            unlockAngularSpeedDeg = unlockAngularSpeedDeg,
            stableFramesRequired = stableFramesRequired,
            assumeLoop = assumeLoop,
        )

        // These counters feed only the summary log lines at the end.
        var modelCount = 0
        var animCount = 0
        var bakedLeft = 0
        var bakedRight = 0
        var bakedFromMarkers = 0
        var skippedMissingModel = 0
        var skippedMissingBones = 0

        // curve bone key 规则：_curve.<curveName> 的 scale.x
        // 左脚曲线（默认）：spark_next_step_time_left
        // 右脚曲线（默认）：spark_next_step_time_right
        val leftCurveBone = "_curve.$leftCurveName"
        val rightCurveBone = "_curve.$rightCurveName"

        for ((modelIndex, set) in animationSets) {
            val model = models[modelIndex]
            if (model == null) {
                skippedMissingModel++
                continue
            }

            // A model missing either foot bone is skipped as a whole, before any marker check, so
            // its animations get no curve even if they carry markers.
            if (!model.hasBone(leftFootBoneName) || !model.hasBone(rightFootBoneName)) {
                skippedMissingBones++
                continue
            }

            // Counts models that passed both skip checks.
            modelCount++

            for ((_, anim) in set.animations) {
                animCount++

                if (!anim.bones.containsKey(leftCurveBone)) {
                    // Curves are built only when the curve bone is absent, so calling preBakeAll
                    // again, or a curve already stored under that name, leaves the existing data
                    // untouched.
                    val samples = extractPreferMarkers(anim, model, leftFootBoneName, config, isLeft = true)
                    if (samples.isNotEmpty()) {
                        anim.bones[leftCurveBone] = buildCurveBoneAnimation(samples)

                        // 将曲线 bone 绑定到所属动画
                        anim.bones[leftCurveBone]?.rootAnimation = anim
                        bakedLeft++
                        if (preferSyncMarkers && hasFootDownMarkers(anim)) bakedFromMarkers++
                    }
                }

                // Mirrors the left-foot block, using the right foot bone and the right curve name.
                if (!anim.bones.containsKey(rightCurveBone)) {
                    val samples = extractPreferMarkers(anim, model, rightFootBoneName, config, isLeft = false)
                    if (samples.isNotEmpty()) {
                        anim.bones[rightCurveBone] = buildCurveBoneAnimation(samples)
                        anim.bones[rightCurveBone]?.rootAnimation = anim
                        bakedRight++
                        if (preferSyncMarkers && hasFootDownMarkers(anim)) bakedFromMarkers++
                    }
                }
            }
        }

        logger.info(
            "NextStepTime 预烘焙完成: models=$modelCount, anims=$animCount, left=$bakedLeft, right=$bakedRight, skipNoModel=$skippedMissingModel, skipNoFootBones=$skippedMissingBones"
        )

        // bakedFromMarkers is counted per curve, so a single animation can add up to two.
        if (bakedFromMarkers > 0) {
            logger.info(
                "NextStepTime baked from sync markers: {} (markerNames: '{}', '{}')",
                bakedFromMarkers,
                leftFootDownMarkerName,
                rightFootDownMarkerName,
            )
        }

        logger.info(
            "Curves: left='{}' right='{}' (stored as _curve.<name> scale.x)",
            leftCurveName,
            rightCurveName,
        )
    }

    private fun extractPreferMarkers(
        animation: OAnimation,
        model: OModel,
        footBoneName: String,
        config: NextStepTimeCurveExtractor.Config,
        isLeft: Boolean,
    ): List<NextStepTimeCurveExtractor.Sample> {
        // The marker path needs both marker names in the animation (hasFootDownMarkers) as well as
        // preferSyncMarkers.
        if (preferSyncMarkers && hasFootDownMarkers(animation)) {
            val markerSamples = extractFromFootDownMarkers(
                animation = animation,
                sampleRate = config.sampleRate,
                isLeft = isLeft,
            )
            // An empty marker result (zero length, zero rate or no sample times) falls through to
            // the motion-based extractor instead of producing no curve.
            if (markerSamples.isNotEmpty()) return markerSamples
        }

        // fallback: 根据模型脚骨的运动推断
        return NextStepTimeCurveExtractor.extract(animation, model, footBoneName, config)
    }

    /**
     * Returns true only when at least one left marker and at least one right marker exist; a
     * single foot's markers are not enough.
     */
    private fun hasFootDownMarkers(animation: OAnimation): Boolean {
        val markers = animation.syncMarkers
        if (markers.isEmpty()) return false
        val hasLeft = markers.any { it.markerName.equals(leftFootDownMarkerName, ignoreCase = true) }
        val hasRight = markers.any { it.markerName.equals(rightFootDownMarkerName, ignoreCase = true) }
        return hasLeft && hasRight
    }

    private fun extractFromFootDownMarkers(
        animation: OAnimation,
        sampleRate: Float,
        isLeft: Boolean,
    ): List<NextStepTimeCurveExtractor.Sample> {
        val animLength = animation.animationLength
        // Non-positive length or sample rate cannot give a time axis, so no samples are produced.
        if (animLength <= 0f) return emptyList()
        if (sampleRate <= 0f) return emptyList()

        val sampleTimes = NextStepTimeCurveExtractor.buildSampleTimes(animLength, sampleRate)
        if (sampleTimes.isEmpty()) return emptyList()

        // Marker times are sorted because timeUntilNext takes the first event after t and relies
        // on ascending order.
        val leftMarks = animation.syncMarkers
            .filter { it.markerName.equals(leftFootDownMarkerName, ignoreCase = true) }
            .map { it.time }
            .sorted()
        val rightMarks = animation.syncMarkers
            .filter { it.markerName.equals(rightFootDownMarkerName, ignoreCase = true) }
            .map { it.time }
            .sorted()
        if (leftMarks.isEmpty() || rightMarks.isEmpty()) return emptyList()

        // Only TRUE and ONCE are explicit; any other loop value falls back to assumeLoop.
        val loop = when (animation.loop) {
            Loop.TRUE -> true
            Loop.ONCE -> false
            else -> assumeLoop
        }

        val out = ArrayList<NextStepTimeCurveExtractor.Sample>(sampleTimes.size)
        for (t in sampleTimes) {
            // 计算当前相位下左右脚的“下一次触地”时间（考虑 loop wrap 到动画开头）
            val leftUntil = timeUntilNext(loop, animLength, leftMarks, t)
            val rightUntil = timeUntilNext(loop, animLength, rightMarks, t)

            // A foot counts as locked when the other foot touches down sooner. Example with length
            // 1.0, looping, left at 0.0 and right at 0.5: at t=0.2, leftUntil=0.8 and
            // rightUntil=0.3, so left gives 0 and right gives 0.3. At t=0.7, leftUntil=0.3 and
            // rightUntil=0.8, so left gives 0.3. On an exact tie neither foot is locked.
            val isLocked = if (isLeft) rightUntil < leftUntil else leftUntil < rightUntil
            val seconds = when {
                isLocked -> 0f
                isLeft -> leftUntil
                else -> rightUntil
            }

            out.add(NextStepTimeCurveExtractor.Sample(t, seconds))
        }
        return out
    }

    private fun buildCurveBoneAnimation(samples: List<NextStepTimeCurveExtractor.Sample>): OBoneAnimation {
        // 数据落点：将曲线值写入 scale 通道的 x。
        // - 值语义：剩余秒数
        // - 查询方式：`_curve.<curveName>` + scale.x
        val scale = LinkedHashMap<Float, OKeyFrame>(maxOf(16, samples.size))
        for (s in samples) {
            val valueStr = formatNumber(s.secondsRemaining)
            val vec = Vector3js(
                x = JSMolangValue(valueStr),
                y = JSMolangValue("1"),
                z = JSMolangValue("1"),
            )
            // preValue and postValue share the same vector, so the curve has no jump at a keyframe
            // and is interpolated linearly between keys.
            scale[s.timeSec] = OKeyFrame(
                preValue = vec,
                postValue = vec,
                lerpMode = InterpolationType.LINEAR,
            )
        }

        return OBoneAnimation(
            rotation = linkedMapOf(),
            position = linkedMapOf(),
            scale = scale,
        )
    }

    private fun formatNumber(value: Float): String {
        // Molang 数字语法：尽量输出“短小稳定”的字符串
        // - 固定 6 位小数
        // - 去掉尾部 0 与小数点（例如 1.200000 -> 1.2, 2.000000 -> 2）
        val s = String.format(Locale.ROOT, "%.6f", value)
        // Examples: 0.3 gives "0.300000" and then "0.3"; 0 gives "0.000000", then "0.", then "0";
        // 10 gives "10.000000", then "10.", then "10". The integer part is never stripped, because
        // trimming zeros stops at the dot.
        return s.trimEnd('0').trimEnd('.')
    }

    private fun timeUntilNext(loop: Boolean, animLength: Float, events: List<Float>, t: Float): Float {
        // events 按时间升序；找到第一个在 t 之后的事件
        val idx = events.indexOfFirst { it > t + 1.0e-6f }
        return when {
            idx >= 0 -> (events[idx] - t).coerceAtLeast(0.0f)
            // Wraps to the first event of the next cycle. Example: length 1.0, t=0.9, first event
            // at 0.1 gives 1.0-0.9+0.1=0.2. Without looping, any time after the last event yields
            // 0.
            loop -> (animLength - t + events.first()).coerceAtLeast(0.0f)
            else -> 0.0f
        }
    }
}
