/*
 * Checks an action asset against a fixed set of rules and collects every problem as a readable
 * message rather than stopping at the first one. validate runs in a single pass: slot
 * configuration, schema and identifiers, the global blend curve, per-bone curves, root motion and
 * head-look curves, animation segments, then windows and markers, and finally the links between
 * section markers. The optional arguments supply outside context such as animation length, known
 * bones and segment durations; when one is null, the checks that need it are skipped. Windows and
 * markers share one id set and one notify graph reference set, so duplicates are caught across
 * both lists.
 */
package cn.velvatec.action.asset

import cn.velvatec.action.registry.ActionEntryKind
import cn.velvatec.action.registry.ActionTypeIds
import cn.velvatec.action.registry.ActionTypeRegistry
import cn.velvatec.combat.reaction.CombatReactionTableNameRules
import java.util.Locale
import java.util.UUID

/**
 * The registry resolves window and marker type ids. It also decides which window types must carry
 * a notify graph reference.
 */
class ActionAssetValidator(
    private val registry: ActionTypeRegistry = ActionTypeRegistry.standard()
) {

    /**
     * Returns every error found, with identical messages merged. windowMarkerLength, when given,
     * replaces animationLength for the window and marker bounds only; curve keys are always
     * checked against animationLength.
     */
    fun validate(
        asset: ActionAsset,
        animationLength: Double? = null,
        slotConfiguration: ActionSlotConfiguration? = null,
        availableBones: Set<String>? = null,
        animationSegmentDuration: ((ActionAnimationSegment) -> Double?)? = null,
        windowMarkerLength: Double? = null,
    ): ActionValidationResult {
        val errors = mutableListOf<String>()
        // Slot configuration errors get a prefix so they can be told apart from asset errors, and
        // they are reported even when the asset itself is fine.
        slotConfiguration?.validate()?.errors?.forEach { error ->
            errors += "插槽配置：$error"
        }
        // Accepted schema versions are 2 through 9 inclusive.
        if (asset.schemaVersion !in 2..9) {
            errors += "不支持的动作资产版本。"
        }
        if (asset.id.isBlank()) {
            errors += "Action ID 不能为空。"
        }
        val slotId = asset.slotId
        if (slotId != null) {
            if (slotId.isBlank()) errors += "Action 插槽不能为空。"
            // Surrounding whitespace is reported rather than trimmed, so the stored slot id must
            // match the configured one exactly.
            if (slotId != slotId.trim()) errors += "Action 插槽两端不能有空格。"
            if (slotConfiguration != null && slotConfiguration.groupForSlot(slotId) == null) {
                errors += "Action 指向了不存在的插槽。"
            }
        }
        if (!ActionTypeIds.isValid(asset.model.modelId)) errors += "绑定模型无效。"
        if (asset.model.modelType.isBlank()) errors += "模型类型不能为空。"
        // isSafeNumber only rejects NaN and infinities, so the sign check is separate; a NaN would
        // fail the comparison silently, which is why finiteness is tested first.
        if (!asset.blend.enterTime.isSafeNumber() || asset.blend.enterTime < 0.0) {
            errors += "进入时间不能小于 0。"
        }
        if (!asset.blend.exitTime.isSafeNumber() || asset.blend.exitTime < 0.0) {
            errors += "退出时间不能小于 0。"
        }
        // Starting at negative infinity lets the first key pass the ordering check. Each later key
        // must be strictly later, so two keys at 0.5 are reported.
        var previousBlendTime = Double.NEGATIVE_INFINITY
        // A negative, NaN or infinite length counts as unknown, which disables the length checks
        // instead of flagging every key.
        val safeAnimationLength = animationLength?.takeIf { it.isSafeNumber() && it >= 0.0 }
        asset.blend.keys.forEach { key ->
            if (!key.time.isSafeNumber() || key.time < 0.0) errors += "混合曲线时间无效。"
            if (!key.weight.isSafeNumber() || key.weight !in 0.0..1.0) {
                errors += "混合曲线权重必须在 0 到 1 之间。"
            }
            if (key.time <= previousBlendTime) errors += "混合曲线关键点时间必须递增。"
            // With a length of 2.0, a key at 2.0000005 passes within TIME_EPSILON, while a key at
            // 2.00001 is reported.
            if (safeAnimationLength != null && key.time > safeAnimationLength + TIME_EPSILON) {
                errors += "混合曲线关键点超过动画长度。"
            }
            // This is updated even for an invalid time, so one bad key can also trigger an
            // ordering error on the key after it.
            previousBlendTime = key.time
        }
        // The last key must fade to weight 0 and, when the length is known, sit at the end within
        // TIME_EPSILON. An empty key list skips both checks, so this curve may be empty, unlike
        // the root motion and head-look curves below.
        asset.blend.keys.lastOrNull()?.let { terminal ->
            if (kotlin.math.abs(terminal.weight) > TIME_EPSILON) {
                errors += "混合曲线结束权重必须为 0。"
            }
            if (safeAnimationLength != null &&
                kotlin.math.abs(terminal.time - safeAnimationLength) > TIME_EPSILON
            ) {
                errors += "混合曲线最后一个关键点必须位于 Action 末尾。"
            }
        }
        // Names are stored lowercased, so "Arm" and "arm" count as the same bone here, while the
        // availableBones lookup below is case-sensitive.
        val boneCurveNames = mutableSetOf<String>()
        asset.blend.boneCurves.forEachIndexed { curveIndex, curve ->
            val label = "第 ${curveIndex + 1} 条分骨骼曲线"
            // All later checks use the trimmed name; comparing it with the raw name catches
            // surrounding spaces.
            val bone = curve.boneName.trim()
            if (bone.isEmpty()) errors += "$label 的骨骼不能为空。"
            if (bone != curve.boneName) errors += "$label 的骨骼名称两端不能有空格。"
            if (bone.isNotEmpty() && !boneCurveNames.add(bone.lowercase(Locale.ROOT))) {
                errors += "$label 与其他分骨骼曲线使用了同一骨骼。"
            }
            if (bone.isNotEmpty() && availableBones != null && bone !in availableBones) {
                errors += "$label 指向不存在的骨骼：$bone。"
            }
            if (!curve.enterTime.isSafeNumber() || curve.enterTime < 0.0) {
                errors += "$label 的进入时间不能小于 0。"
            }
            if (!curve.exitTime.isSafeNumber() || curve.exitTime < 0.0) {
                errors += "$label 的退出时间不能小于 0。"
            }
            var previousKeyTime = Double.NEGATIVE_INFINITY
            curve.keys.forEach { key ->
                if (!key.time.isSafeNumber() || key.time < 0.0) errors += "$label 的时间无效。"
                if (!key.weight.isSafeNumber() || key.weight !in 0.0..1.0) {
                    errors += "$label 的权重必须在 0 到 1 之间。"
                }
                if (key.time <= previousKeyTime) errors += "$label 的采样点时间必须递增。"
                if (safeAnimationLength != null && key.time > safeAnimationLength + TIME_EPSILON) {
                    errors += "$label 的采样点超过动画长度。"
                }
                previousKeyTime = key.time
            }
            curve.keys.lastOrNull()?.let { terminal ->
                if (kotlin.math.abs(terminal.weight) > TIME_EPSILON) {
                    errors += "$label 的结束权重必须为 0。"
                }
                if (safeAnimationLength != null &&
                    kotlin.math.abs(terminal.time - safeAnimationLength) > TIME_EPSILON
                ) {
                    errors += "$label 的最后一个采样点必须位于 Action 末尾。"
                }
            }
        }
        if (asset.rootMotion.rootBoneName.isBlank()) errors += "根运动骨骼不能为空。"
        if (!asset.rootMotion.rootMotionWeight.isSafeNumber() ||
            asset.rootMotion.rootMotionWeight !in 0.0..1.0
        ) {
            errors += "根运动比例必须在 0 到 1 之间。"
        }
        // This curve is optional, but when present it needs at least one key. It has no rule for
        // the final weight or the end time.
        asset.rootMotion.weightCurve?.let { curve ->
            if (curve.keys.isEmpty()) errors += "根运动权重曲线至少需要一个关键点。"
            var previous = Double.NEGATIVE_INFINITY
            curve.keys.forEach { key ->
                if (!key.time.isSafeNumber() || key.time < 0.0) {
                    errors += "根运动权重曲线时间无效。"
                }
                if (!key.weight.isSafeNumber() || key.weight !in 0.0..1.0) {
                    errors += "根运动权重曲线必须在 0 到 1 之间。"
                }
                if (key.time <= previous) errors += "根运动权重曲线关键点时间必须递增。"
                if (safeAnimationLength != null && key.time > safeAnimationLength + TIME_EPSILON) {
                    errors += "根运动权重曲线关键点超过动画长度。"
                }
                previous = key.time
            }
        }
        // Uses the same rules as the root motion weight curve.
        asset.headLook.animationWeightCurve?.let { curve ->
            if (curve.keys.isEmpty()) errors += "头部动画占比曲线至少需要一个关键点。"
            var previous = Double.NEGATIVE_INFINITY
            curve.keys.forEach { key ->
                if (!key.time.isSafeNumber() || key.time < 0.0) errors += "头部动画占比曲线时间无效。"
                if (!key.weight.isSafeNumber() || key.weight !in 0.0..1.0) {
                    errors += "头部动画占比曲线必须在 0 到 1 之间。"
                }
                if (key.time <= previous) errors += "头部动画占比曲线关键点时间必须递增。"
                if (safeAnimationLength != null && key.time > safeAnimationLength + TIME_EPSILON) {
                    errors += "头部动画占比曲线关键点超过动画长度。"
                }
                previous = key.time
            }
        }
        // The yaw scale has no upper bound; it only needs to be finite and not negative.
        if (!asset.rootMotion.rootYawScale.isSafeNumber() || asset.rootMotion.rootYawScale < 0.0) {
            errors += "RootYaw 比例不能小于 0。"
        }
        if (!asset.rootMotion.vanillaMovementRetention.isSafeNumber() ||
            asset.rootMotion.vanillaMovementRetention !in 0.0..1.0
        ) {
            errors += "原版移动保留率必须在 0 到 1 之间。"
        }
        // Segment ids are checked for uniqueness among segments only; window and marker ids use a
        // separate set below.
        val segmentIds = mutableSetOf<UUID>()
        asset.segments.forEachIndexed { segmentIndex, segment ->
            if (!segmentIds.add(segment.id)) {
                errors += "第 ${segmentIndex + 1} 个动画片段的 ID 重复。"
            }
            val hasAnimation = segment.animationName.isNotBlank()
            // A reaction table id made only of whitespace counts as absent.
            val hasReactionTable = !segment.reactionTableId
                ?.trim()
                .orEmpty()
                .isEmpty()
            // Exactly one source is allowed, so having both an animation and a table, or neither,
            // is an error.
            if (hasAnimation == hasReactionTable) {
                errors += "第 ${segmentIndex + 1} 个动画片段必须且只能选择固定动画或反应表。"
            }
            val reactionTableId = segment.reactionTableId?.trim().orEmpty()
            // The name rule applies only when a table is chosen, so a segment with neither gets
            // only the exclusivity error.
            if (hasReactionTable && !CombatReactionTableNameRules.isValid(reactionTableId)) {
                errors += "第 ${segmentIndex + 1} 个动画片段的反应表 ID 无效。"
            }
            if (!segment.startTime.isSafeNumber() || segment.startTime < 0.0) {
                errors += "第 ${segmentIndex + 1} 个动画片段起点无效。"
            }
            if (!segment.speedMultiplier.isSafeNumber() ||
                segment.speedMultiplier !in 0.1..10.0) {
                errors += "第 ${segmentIndex + 1} 个动画片段速度必须在 0.1 到 10.0 之间。"
            }
        }
        // The earliest start time must be 0, wherever that segment sits in the list. An empty
        // segment list skips this check.
        asset.segments.minOfOrNull { it.startTime }
            ?.takeIf { kotlin.math.abs(it) > TIME_EPSILON }
            ?.let { errors += "第一个动画片段必须从 0 开始。" }

        // This set is shared by windows and markers, so a marker cannot reuse a window's id.
        val ids = mutableSetOf<UUID>()
        val notifyGraphRefs = mutableSetOf<String>()
        // Holds normalized section names, which are used after the loop to resolve next-section
        // links.
        val sectionNames = mutableSetOf<String>()
        val sectionTimes = mutableListOf<Double>()
        // windowMarkerLength takes precedence over animationLength. An invalid value becomes null
        // and turns off the length checks for windows and markers.
        val safeWindowMarkerLength =
            (windowMarkerLength ?: animationLength)?.takeIf { it.isSafeNumber() && it >= 0.0 }
        asset.windows.forEachIndexed { index, window ->
            if (!ids.add(window.id)) errors += "第 ${index + 1} 个窗口的 ID 重复。"
            validateType(window.typeId, ActionEntryKind.WINDOW, "窗口", index, errors)
            if (window.name.isBlank()) errors += "第 ${index + 1} 个窗口名称为空。"
            if (!window.startTime.isSafeNumber() || window.startTime < 0.0) {
                errors += "第 ${index + 1} 个窗口起点无效。"
            }
            // The end must be strictly after the start, so a window of zero length is reported.
            if (!window.endTime.isSafeNumber() || window.endTime <= window.startTime) {
                errors += "第 ${index + 1} 个窗口终点无效。"
            }
            if (safeWindowMarkerLength != null &&
                window.endTime > safeWindowMarkerLength + TIME_EPSILON
            ) {
                errors += "第 ${index + 1} 个窗口超过动画长度。"
            }
            if (window.trackIndex < 0) errors += "第 ${index + 1} 个窗口轨道无效。"
            // Window types that support a notify graph must carry a valid, unshared reference;
            // other types must leave it blank.
            if (registry.windowTypes.supportsNotifyGraph(window.typeId)) {
                validateNotifyGraphRef(
                    window.notifyGraphRef,
                    notifyGraphRefs,
                    "窗口",
                    index,
                    errors
                )
            } else if (window.notifyGraphRef.isNotBlank()) {
                errors += "第 ${index + 1} 个窗口类型不支持通知子图。"
            }
        }
        asset.markers.forEachIndexed { index, marker ->
            if (!ids.add(marker.id)) errors += "第 ${index + 1} 个标记的 ID 重复。"
            validateType(marker.typeId, ActionEntryKind.MARKER, "标记", index, errors)
            if (marker.name.isBlank()) errors += "第 ${index + 1} 个标记名称为空。"
            if (!marker.time.isSafeNumber() || marker.time < 0.0) {
                errors += "第 ${index + 1} 个标记时间无效。"
            }
            if (safeWindowMarkerLength != null &&
                marker.time > safeWindowMarkerLength + TIME_EPSILON
            ) {
                errors += "第 ${index + 1} 个标记超过动画长度。"
            }
            if (marker.trackIndex < 0) errors += "第 ${index + 1} 个标记轨道无效。"
            // Section markers follow their own rules. All other markers go through the same
            // reference check as windows.
            if (ActionSectionMarkers.isSection(marker)) {
                val sectionName = ActionSectionMarkers.normalizeName(marker.name)
                // Blank normalized names are not tracked, so they never count as duplicates.
                if (sectionName.isNotBlank() && !sectionNames.add(sectionName)) {
                    errors += "Section 名称不能重复。"
                }
                // Starts within TIME_EPSILON of each other count as overlapping. Only
                // non-overlapping times are recorded, so later sections are compared against
                // accepted starts.
                if (sectionTimes.any { kotlin.math.abs(it - marker.time) <= TIME_EPSILON }) {
                    errors += "Section 起点不能重叠。"
                } else {
                    sectionTimes += marker.time
                }
                if (marker.trackIndex != 0) {
                    errors += "Section 必须位于 Section 轨道。"
                }
                if (marker.notifyGraphRef.isNotBlank()) {
                    errors += "Section 不能绑定通知子图。"
                }
                // With a length of 3.0, a section at 2.9999995 is already reported, because the
                // start must fall before the end by more than TIME_EPSILON.
                if (safeWindowMarkerLength != null &&
                    marker.time >= safeWindowMarkerLength - TIME_EPSILON
                ) {
                    errors += "Section 起点必须早于 Action 结束时间。"
                }
                if (ActionSectionMarkers.endsAction(marker) &&
                    animationSegmentDuration != null
                ) {
                    // The owning segment is the latest one starting at or before the marker. When
                    // start times tie, the larger id wins, so the choice does not depend on list
                    // order.
                    val segment = asset.segments.asSequence()
                        .filter { it.startTime <= marker.time + TIME_EPSILON }
                        .maxWithOrNull(
                            compareBy<ActionAnimationSegment> { it.startTime }
                                .thenBy { it.id }
                        )
                    // The end is the start plus the looked-up duration. Example: a segment
                    // starting at 1.0 with duration 0.5 ends at 1.5, so a section at 1.2 passes
                    // and one at 1.5 fails.
                    val segmentEnd = segment?.let { owning ->
                        animationSegmentDuration(owning)
                            ?.takeIf { it.isSafeNumber() && it > 0.0 }
                            ?.let { owning.startTime + it }
                    }
                    // Null covers three cases: no owning segment, no duration, or a duration that
                    // is not positive or not finite. All three are reported.
                    if (segmentEnd == null ||
                        marker.time >= segmentEnd - TIME_EPSILON
                    ) {
                        errors += "Section ${marker.name} 启用了片段播放完直接结束，" +
                            "但起点不在动画片段范围内。"
                    }
                }
            } else {
                validateNotifyGraphRef(
                    marker.notifyGraphRef,
                    notifyGraphRefs,
                    "标记",
                    index,
                    errors
                )
            }
        }
        // This runs as a second pass after every section name is known, so a link may point to a
        // section later in the list.
        val sections = asset.markers.filter(ActionSectionMarkers::isSection)
        sections.forEach { section ->
            if (!ActionSectionMarkers.endsAction(section)) {
                val next = ActionSectionMarkers.nextSectionName(section)
                if (next.isNotBlank() && ActionSectionMarkers.normalizeName(next) !in sectionNames) {
                    errors += "Section ${section.name} 指向的下一 Section 不存在。"
                }
            }
        }
        // distinct merges repeated messages, such as several bad blend key times, while messages
        // carrying an index stay separate.
        return ActionValidationResult(errors.distinct())
    }

    private fun validateType(
        typeId: String,
        expectedKind: ActionEntryKind,
        label: String,
        index: Int,
        errors: MutableList<String>
    ) {
        // An unknown type id and a registered type of the wrong kind produce different messages.
        val definition = registry.find(typeId)
        if (definition == null) {
            errors += "第 ${index + 1} 个${label}类型未注册。"
        } else if (definition.kind != expectedKind) {
            errors += "第 ${index + 1} 个${label}类型不匹配。"
        }
    }

    private fun validateNotifyGraphRef(
        ref: String,
        refs: MutableSet<String>,
        label: String,
        index: Int,
        errors: MutableList<String>
    ) {
        // The reference is trimmed before parsing and storing, so a padded UUID is accepted and
        // equals its unpadded form. A blank reference fails to parse, and invalid references are
        // never added to the set.
        val valid = runCatching { UUID.fromString(ref.trim()) }.isSuccess
        if (!valid) {
            errors += "第 ${index + 1} 个${label}通知子图引用无效。"
        } else if (!refs.add(ref.trim())) {
            errors += "第 ${index + 1} 个${label}与其他通知共用了子图。"
        }
    }

    /**
     * Only rejects NaN and infinities; callers do their own range checks.
     */
    private fun Double.isSafeNumber(): Boolean = isFinite()

    private companion object {
        // The tolerance used for every time comparison in validate, including the length,
        // terminal-key, segment start and section checks.
        const val TIME_EPSILON = 0.000001
    }
}
