/*
 * Decides whether visual root motion should be replayed to catch up with a synchronized playback
 * position, and feeds animation ranges out in time-limited batches. The start resolver picks where
 * replay begins, or returns null when no catch-up applies. Each batch call consumes ranges in
 * order up to a duration budget, splitting the range that crosses the budget, and returns the
 * unconsumed rest for a later call.
 */
package cn.velvatec.action.runtime

private const val VISUAL_SYNC_EPSILON = 1.0E-6
private const val NORMAL_VISUAL_SYNC_MAX_REPLAY_SECONDS = 0.25
const val VISUAL_SYNC_MAX_CATCH_UP_SECONDS_PER_RESOLVE: Double = 0.05
const val VISUAL_SYNC_MAX_REPLAY_SECONDS_PER_RESOLVE: Double = 0.10

fun resolveRootMotionVisualCatchUpStart(
    beforePosition: Double,
    beforeCycle: Long,
    synchronizedPosition: Double,
    synchronizedCycle: Long,
    sectionJumpTargetTime: Double? = null
): ActionRootMotionVisualCatchUpStart? {
    // A non-finite jump target is ignored, and a negative one is clamped to 0.
    val explicitSectionStart = sectionJumpTargetTime
        ?.takeIf(Double::isFinite)
        ?.coerceAtLeast(0.0)
    if (explicitSectionStart != null) {
        // Example: target 1.0 and synchronized 1.0000005 fall within epsilon, so no catch-up is
        // needed.
        return if (synchronizedPosition <= explicitSectionStart + VISUAL_SYNC_EPSILON) {
            null
        } else {
            ActionRootMotionVisualCatchUpStart(
                position = explicitSectionStart,
                cycle = synchronizedCycle
            )
        }
    }

    // Without a section jump, a cycle change gives no catch-up.
    if (synchronizedCycle != beforeCycle) {
        return null
    }
    val forwardGap = synchronizedPosition - beforePosition
    // Example: before 2.0 and synchronized 2.1 give a gap of 0.1, so replay starts at 2.0;
    // synchronized 2.3 gives 0.3, which exceeds 0.25, so null.
    return if (forwardGap <= VISUAL_SYNC_EPSILON || forwardGap > NORMAL_VISUAL_SYNC_MAX_REPLAY_SECONDS) {
        null
    } else {
        ActionRootMotionVisualCatchUpStart(
            position = beforePosition,
            cycle = beforeCycle
        )
    }
}

fun takeRootMotionVisualCatchUpBatch(
    ranges: List<ActionAnimationSequenceRange>,
    maxDurationSeconds: Double = VISUAL_SYNC_MAX_CATCH_UP_SECONDS_PER_RESOLVE
): ActionRootMotionVisualCatchUpBatch {
    require(maxDurationSeconds.isFinite() && maxDurationSeconds > VISUAL_SYNC_EPSILON)
    if (ranges.isEmpty()) {
        return ActionRootMotionVisualCatchUpBatch(emptyList(), emptyList())
    }

    val consumed = mutableListOf<ActionAnimationSequenceRange>()
    val remaining = mutableListOf<ActionAnimationSequenceRange>()
    var remainingDuration = maxDurationSeconds

    for (range in ranges) {
        val duration = range.timelineDuration
        // Near-zero ranges are dropped from both lists.
        if (duration <= VISUAL_SYNC_EPSILON) {
            continue
        }
        when {
            // Once the budget is spent, each later range is deferred whole.
            remainingDuration <= VISUAL_SYNC_EPSILON -> remaining.add(range)
            duration <= remainingDuration + VISUAL_SYNC_EPSILON -> {
                consumed.add(range)
                remainingDuration = (remainingDuration - duration).coerceAtLeast(0.0)
            }
            else -> {
                // Split the range where the remaining budget runs out
                val splitSourceTime = range.sourceTimeAfterTimelineDuration(remainingDuration)
                // Example: a budget of 0.05 with ranges of 0.03 and 0.04 consumes the first whole,
                // leaving 0.02, then splits the second after 0.02 timeline seconds.
                consumed.add(range.copy(toLocalTime = splitSourceTime))
                remaining.add(range.copy(fromLocalTime = splitSourceTime))
                remainingDuration = 0.0
            }
        }
    }
    return ActionRootMotionVisualCatchUpBatch(consumed = consumed, remaining = remaining)
}

fun takeRootMotionVisualReplayBatch(
    delayedRanges: List<ActionAnimationSequenceRange>,
    currentRanges: List<ActionAnimationSequenceRange>,
    maxDurationSeconds: Double = VISUAL_SYNC_MAX_REPLAY_SECONDS_PER_RESOLVE
): ActionRootMotionVisualCatchUpBatch {
    // Delayed ranges are consumed before current ones.
    return takeRootMotionVisualCatchUpBatch(
        delayedRanges + currentRanges,
        maxDurationSeconds = maxDurationSeconds
    )
}
