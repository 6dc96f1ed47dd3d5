/*
 * Turns Action node samples that should stop contributing into neutral output, and gathers
 * playback instance ids for invalid slots. One path neutralizes only samples that are inactive,
 * near-zero weight and id-less. The other path neutralizes unconditionally. Both share one helper
 * that empties pose, root motion and contribution weight, and rewrites the data as an interrupted,
 * inactive entry.
 */
package cn.velvatec.action.graph.support

import cn.velvatec.action.runtime.PlaybackInstanceId
import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import java.util.UUID

/**
 * 把已经进入回收态的 Action 节点样本收敛成真正中性的输出。
 *
 * 当样本既不活跃、权重近乎为零、又没有播放实例 id 时，
 * 清空 pose、root motion 与全局覆盖，并把数据标记为 inactive。
 */
fun suppressInactiveActionTail(output: NodeOutput): NodeOutput {
    // Output whose value does not parse as action data passes through untouched.
    val data = ActiveAnimationData.fromAny(output.anyValue) ?: return output
    // Example: active=false, weight 0.00005 and a blank id is neutralized. A weight of 0.001 or
    // any non-blank id keeps the output as is.
    val floatingAction = !data.active && data.weight <= 0.0001f && data.playbackInstanceId.isBlank()
    if (!floatingAction) return output
    val outputSource = data.source.ifBlank { "action" }
    return neutralizedActionOutput(
        output = output,
        source = data,
        outputSource = outputSource,
    )
}

/**
 * 把已经被判定为无效 action slot 的样本无条件压成中性输出。
 */
fun neutralizeInvalidActionSlotOutput(
    sampled: NodeOutput,
    incoming: ActiveAnimationData? = ActiveAnimationData.fromAny(sampled.anyValue),
): NodeOutput {
    // With no parsable incoming data, a default ActiveAnimationData is used as the base, tagged
    // with the "action_slot" source.
    val source = incoming ?: ActiveAnimationData()
    return neutralizedActionOutput(sampled, source, "action_slot")
}

/**
 * Takes the incoming sample's id first, then sampleIds. Each is trimmed and parsed as a UUID. A
 * blank or null id fails parsing and is dropped, and duplicates collapse in the Set.
 */
fun collectInvalidActionSlotInstanceIds(
    incoming: ActiveAnimationData?,
    sampleIds: Iterable<String>,
): Set<PlaybackInstanceId> {
    return (sequence {
        yield(incoming?.playbackInstanceId.orEmpty())
        yieldAll(sampleIds)
    })
        .mapNotNull { raw ->
            // 无法解析为 UUID 的 id 直接忽略
            runCatching { PlaybackInstanceId(UUID.fromString(raw.trim())) }.getOrNull()
        }
        .toSet()
}

private fun neutralizedActionOutput(
    output: NodeOutput,
    source: ActiveAnimationData,
    outputSource: String,
): NodeOutput {
    // Fields not listed here, such as weight, carry over from the source unchanged.
    val neutralized = source.copy(
        active = false,
        started = false,
        finished = false,
        exitReason = "interrupted",
        source = outputSource,
        elapsed = 0f,
        phase = ActiveAnimationData.PHASE_INACTIVE,
        actionId = "",
        playbackInstanceId = "",
    )
    return output.copy(
        pose = PoseData.empty(),
        rootMotion = RootMotionData.ZERO,
        contributionWeight = 0f,
        anyValue = neutralized.toMap(),
    )
}
