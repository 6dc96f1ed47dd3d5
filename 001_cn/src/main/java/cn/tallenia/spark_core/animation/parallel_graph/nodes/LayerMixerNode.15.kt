package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.parallel_graph.data.ActiveAnimationData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortType
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

/**
 * 图过程辅助节点：固定输入, 一个输出。
 */
class LayerMixerNode : NodeInstance() {

    private enum class EntryWeightMode { FIXED, CONDITION, TRIGGER }

    private data class BranchWeight(
        /** 入口层基础权重之和；候选普通权重、Auto作用域总量与断开补偿都基于它。 */
        val baseWeight: Float,
        /** Auto入口的私有逐骨作用域权重；无Auto时为空，不影响其他骨骼。 */
        val entryWeights: Map<Int, Float>
    )

    private data class EntryConfig(
        val index: Int,
        val layer: Int,
        val weight: Float,
        val rawWeight: Float,
        val weightMode: EntryWeightMode,
        val condition: String,
        val additive: Boolean,
        val boneMask: Set<String>,
        val maskInverted: Boolean
    )

    /**
     * When no separate visual output is given, visualOutput defaults to the same value as output.
     */
    private data class EntryInput(
        val config: EntryConfig,
        val output: NodeOutput?,
        val pose: PoseData?,
        val playback: ActiveAnimationData?,
        val action: ActiveAnimationData?,
        val authoredContribution: Boolean,
        /** 合并后的可变候选总权重；连接、禁用、运行时激活和权限失败均已经归零。 */
        val effectiveWeight: Float,
        /** 私有逐骨权重；非Auto保持空Map并走原合并大小, Auto只覆盖manifest骨骼。 */
        val boneContributionWeights: Map<String, Float> = emptyMap(),
        /** Auto/Replace实际可见的视觉评估；默认与姿态输出一致。 */
        val visualOutput: NodeOutput? = output,
        /** 本次视觉会话由Replace/Auto持有时为true, 用于判断能否执行HOLD交接。 */
        val replacementHandoffActive: Boolean = false
    )

    companion object {
        /**
         * There are eight entries, indices 0 to 7, and each pose port is followed by its scalar
         * weight port. These names must match entryPosePort and entryWeightPort for the same
         * index.
         */
        val INPUT_PORTS: List<PortDefinition> = listOf(
            PortDefinition("entry0", PortType.POSE),
            PortDefinition("entry0_weight", PortType.SCALAR),
            PortDefinition("entry1", PortType.POSE),
            PortDefinition("entry1_weight", PortType.SCALAR),
            PortDefinition("entry2", PortType.POSE),
            PortDefinition("entry2_weight", PortType.SCALAR),
            PortDefinition("entry3", PortType.POSE),
            PortDefinition("entry3_weight", PortType.SCALAR),
            PortDefinition("entry4", PortType.POSE),
            PortDefinition("entry4_weight", PortType.SCALAR),
            PortDefinition("entry5", PortType.POSE),
            PortDefinition("entry5_weight", PortType.SCALAR),
            PortDefinition("entry6", PortType.POSE),
            PortDefinition("entry6_weight", PortType.SCALAR),
            PortDefinition("entry7", PortType.POSE),
            PortDefinition("entry7_weight", PortType.SCALAR)
        )
        /**
         * The node has exactly one pose output, whatever the number of connected entries.
         */
        val OUTPUT_PORTS: List<PortDefinition> = listOf(PortDefinition("output", PortType.POSE))

        fun entryPosePort(index: Int): String = "entry$index"

        /**
         * The braces are required, because "$index_weight" would read a variable named
         * index_weight. For example, entryWeightPort(3) gives "entry3_weight".
         */
        fun entryWeightPort(index: Int): String = "entry${index}_weight"

        fun entryLayerParam(index: Int): String = "entry${index}_layer"

        fun entryAdditiveParam(index: Int): String = "entry${index}_additive"

        fun entryWeightModeParam(index: Int): String = "entry${index}_weight_mode"

        fun entryConditionParam(index: Int): String = "entry${index}_condition"

        fun entryMaxWeightParam(index: Int): String = "entry${index}_max_weight"

        fun entryMaskParam(index: Int): String = "entry${index}_mask"

        fun entryMaskInvertParam(index: Int): String = "entry${index}_mask_inverted"

        /**
         * Per-entry state keys are built from the entry index. Every key has its own suffix, so
         * two entries never share a memory slot.
         */
        private fun entryWeightMemoryKey(index: Int): String = "entry${index}_weight_value"

        private fun entryWeightTargetMemoryKey(index: Int): String = "entry${index}_weight_target"

        private fun entryConditionMemoryKey(index: Int): String = "entry${index}_condition_satisfied"

        private fun entryConditionOneShotConsumedMemoryKey(index: Int): String =
            "entry${index}_condition_once_consumed"

        private fun entryTriggerRestartMemoryKey(index: Int): String = "entry${index}_trigger_restart"

        private fun entryTriggerSequenceMemoryKey(index: Int): String = "entry${index}_trigger_sequence"

        private fun entrySessionActiveMemoryKey(index: Int): String = "entry${index}_session_active"

        private fun entrySessionVisibleMemoryKey(index: Int): String = "entry${index}_session_visible"

        private fun entrySessionReleaseRequestedMemoryKey(index: Int): String =
            "entry${index}_session_release_requested"

        private fun entrySessionSequenceMemoryKey(index: Int): String = "entry${index}_session_sequence"

        private fun entrySessionKindMemoryKey(index: Int): String = "entry${index}_session_kind"

        private fun entrySessionScopeBonesMemoryKey(index: Int): String =
            "entry${index}_session_scope_bones"

        private fun entrySessionScopeInvertedMemoryKey(index: Int): String =
            "entry${index}_session_scope_inverted"

        private fun entrySessionReleaseReasonMemoryKey(index: Int): String =
            "entry${index}_session_release_reason"

        /**
         * Returns the first finite value and skips NaN and infinities, or NaN when none is finite.
         * For example, firstFinite(NaN, 0.5f, 1f) gives 0.5f.
         */
        private fun firstFinite(vararg values: Float): Float =
            values.firstOrNull { it.isFinite() } ?: Float.NaN

        /**
         * Int.MIN_VALUE counts as unset here, so it is skipped. The result is null only when every
         * value equals Int.MIN_VALUE.
         */
        private fun firstFiniteInt(vararg values: Int): Int? =
            values.firstOrNull { it != Int.MIN_VALUE }

        /**
         * Whitespace-only strings count as blank. The result is empty when every value is blank.
         */
        private fun firstNonBlank(vararg values: String): String =
            values.firstOrNull { it.isNotBlank() } ?: ""
    }
}
