/*
 * Holds one parallel animation graph definition as an immutable value and provides the codec that
 * builds it from serialized data. Decoding goes through LEGACY_CODEC, which reads sixteen fields,
 * fills in defaults for the ones that are absent, and passes the results to the constructor by
 * position. Reference fields without a default are read as Optional and turned into null before
 * construction. The two lookup methods then search the decoded blend profile and blend space lists
 * by id.
 */
package cn.tallenia.spark_core.animation.parallel_graph.definition

import cn.velvatec.action.asset.ActionSlotConfiguration
import cn.tallenia.spark_core.animation.parallel_graph.ParallelismMode
import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder
import net.minecraft.resources.ResourceLocation
import java.util.Optional

/**
 * 完整的图定义，对应 LEGACY_CODEC 的输出类型。
 *
 * 使用原生 Kotlin nullable 语义：
 * - `skeletonId: ResourceLocation?` 替代 `Optional<ResourceLocation>`
 * - `editor: EditorMeta?` 替代 `Optional<EditorMeta>`
 * - CODEC 层使用 `optionalFieldOf` + `Optional` 进行编解码映射，
 *   解码后立即转换为原生 nullable 类型。
 */
data class ParallelGraphDefinition(
    val id: ResourceLocation,
    val version: Int = CURRENT_VERSION,
    val skeletonId: ResourceLocation? = null,
    val nodes: List<NodeDefinition>,
    val connections: List<ConnectionDefinition>,
    val outputPort: PortReference,
    val parameters: Map<String, ParameterDef> = emptyMap(),
    val metadata: Map<String, String> = emptyMap(),
    val editor: EditorMeta? = null,
    val parallelism: ParallelismMode = ParallelismMode.AUTO,
    val blendProfiles: List<BlendProfileDefinition> = emptyList(),
    val blendSpaces: List<BlendSpaceDefinition> = emptyList(),
    val actionSlots: ActionSlotConfiguration = ActionSlotConfiguration(),
    val rigPassEnabled: Boolean = false,
    val rigPassGraphId: ResourceLocation? = null,
    val rigPassBudget: RigPassBudget = RigPassBudget()
) {
    /**
     * 根据 ID 查找 blend profile
     */
    fun findBlendProfile(id: String): BlendProfileDefinition? {
        // Does a linear scan and returns the first profile whose id matches, or null if there is
        // none. If ids repeat, list order decides. For example, with profiles [a, b, a] a search
        // for "a" returns the element at index 0.
        return blendProfiles.find { it.id == id }
    }

    /**
     * 根据 ID 查找 blend space
     */
    fun findBlendSpace(id: String): BlendSpaceDefinition? {
        // Works the same way as findBlendProfile, but over blendSpaces. The first matching id
        // wins, and a list with no match, including an empty one, gives null.
        return blendSpaces.find { it.id == id }
    }

    /**
     * In LEGACY_CODEC, only id, nodes, connections and output_port are required, and decoding
     * fails if any of them is missing. The other fields fall back to the same defaults as the
     * constructor; for example, a missing "version" decodes as CURRENT_VERSION, which is 1. The
     * decoded version is stored without being compared to CURRENT_VERSION. The action slots are
     * read from the key "action_slot_groups", not "action_slots". When encoding,
     * Optional.ofNullable causes null skeletonId, editor and rigPassGraphId to be left out of the
     * output. The group entries must stay in constructor order, because the apply lambda forwards
     * its arguments by position.
     */
    companion object {
        /** 当前版本号 */
        const val CURRENT_VERSION: Int = 1

        /**
         * 旧格式的 CODEC。
         *
         * 可缺失的字段使用 optionalFieldOf 带默认值，确保 JSON 缺失这些字段时仍然能正确解码。
         * 可空的对象引用字段使用 Optional 进行编解码映射，
         * 解码后转换为原生 nullable 类型。
         */
        val LEGACY_CODEC: Codec<ParallelGraphDefinition> = RecordCodecBuilder.create { instance ->
            instance.group(
                // --- id ---
                ResourceLocation.CODEC.fieldOf("id").forGetter { it.id },
                // --- version (字段名 "version")，缺失时默认为 CURRENT_VERSION ---
                Codec.INT.optionalFieldOf("version", CURRENT_VERSION).forGetter { it.version },
                // --- skeletonIdOpt (字段名 "skeleton_id") ---
                ResourceLocation.CODEC.optionalFieldOf("skeleton_id").forGetter { Optional.ofNullable(it.skeletonId) },
                // --- nodes ---
                NodeDefinition.CODEC.listOf().fieldOf("nodes").forGetter { it.nodes },
                // --- connections ---
                ConnectionDefinition.CODEC.listOf().fieldOf("connections").forGetter { it.connections },
                // --- outputPort ---
                PortReference.CODEC.fieldOf("output_port").forGetter { it.outputPort },
                // --- parameters ---
                Codec.unboundedMap(Codec.STRING, ParameterDef.CODEC).optionalFieldOf("parameters", emptyMap()).forGetter { it.parameters },
                // --- metadata ---
                Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("metadata", emptyMap()).forGetter { it.metadata },
                // --- editorOpt (字段名 "editor") ---
                EditorMeta.CODEC.optionalFieldOf("editor").forGetter { Optional.ofNullable(it.editor) },
                // --- parallelism ---
                ParallelismMode.CODEC.optionalFieldOf("parallelism", ParallelismMode.AUTO).forGetter { it.parallelism },
                // --- blend_profiles (字段缺失时默认空列表) ---
                BlendProfileDefinition.CODEC.listOf().optionalFieldOf("blend_profiles", emptyList()).forGetter { it.blendProfiles },
                // --- blend_spaces (字段缺失时默认空列表) ---
                BlendSpaceDefinition.CODEC.listOf().optionalFieldOf("blend_spaces", emptyList()).forGetter { it.blendSpaces },
                // --- action_slots ---
                ActionSlotConfiguration.CODEC.optionalFieldOf("action_slot_groups", ActionSlotConfiguration()).forGetter { it.actionSlots },
                // --- rig_pass_enabled, rig_pass_graph_id, rig_pass_budget ---
                Codec.BOOL.optionalFieldOf("rig_pass_enabled", false).forGetter { it.rigPassEnabled },
                ResourceLocation.CODEC.optionalFieldOf("rig_pass_graph_id").forGetter { Optional.ofNullable(it.rigPassGraphId) },
                RigPassBudget.CODEC.optionalFieldOf("rig_pass_budget", RigPassBudget()).forGetter { it.rigPassBudget }
            ).apply(instance) { id, version, skeletonIdOpt, nodes, connections, outputPort,
                                parameters, metadata, editorOpt, parallelism, blendProfiles, blendSpaces,
                                actionSlots, rigPassEnabled, rigPassGraphIdOpt, rigPassBudget ->
                ParallelGraphDefinition(
                    id, version, skeletonIdOpt.orElse(null), nodes, connections, outputPort,
                    parameters, metadata, editorOpt.orElse(null), parallelism, blendProfiles, blendSpaces,
                    actionSlots, rigPassEnabled, rigPassGraphIdOpt.orElse(null), rigPassBudget
                )
            }
        }
    }
}
