/*
 * Checks whether a parallel graph definition can run on a given model skeleton and returns every
 * problem as a ValidationError list instead of throwing. It first compares the graph's declared
 * skeleton id with the id found for the model, and a mismatch ends the check at once. Otherwise it
 * gathers the bone names each node names in its default parameters and reports each one the model
 * lacks. An empty result means the graph and skeleton are compatible.
 */
package cn.tallenia.spark_core.animation.parallel_graph.validation

import cn.tallenia.spark_core.animation.model.DefaultHumanoidModel
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.definition.NodeDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import cn.tallenia.spark_core.animation.parallel_graph.serialization.ErrorType
import cn.tallenia.spark_core.animation.parallel_graph.serialization.ValidationError
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import net.minecraft.resources.ResourceLocation
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object GraphSkeletonValidator {

    fun validate(
        definition: ParallelGraphDefinition,
        modelSkeleton: OModel
    ): List<ValidationError> {
        val errors = mutableListOf<ValidationError>()

        val requiredSkeletonId = definition.skeletonId
        if (requiredSkeletonId != null) {
            // If the model is not found in OModel.ORIGINS, the id is null and the skeleton check
            // is skipped rather than failed; slim player skeletons are mapped first so they pass
            // against graphs built for the default humanoid.
            val actualSkeletonId = findSkeletonIdForModel(modelSkeleton)?.let { normalizePlayerDefaultSkeletonId(it) }
            if (actualSkeletonId != null && actualSkeletonId != requiredSkeletonId) {
                errors.add(
                    ValidationError(
                        type = ErrorType.SKELETON_MISMATCH,
                        message = "Graph requires skeleton $requiredSkeletonId, but model uses $actualSkeletonId",
                        suggestion = "请检查 ParallelGraphDefinition.skeleton_id 与模型的 ModelIndex.location 是否一致"
                    )
                )
                // Skeleton 不匹配时直接返回
                return errors
            }
        }

        // Bone names are matched exactly against the model's bone map keys.
        val skeletonBones = modelSkeleton.bones.keys
        definition.nodes.forEach { node ->
            val requiredBones = extractRequiredBones(node)
            if (requiredBones.isEmpty()) return@forEach

            // Each missing bone yields its own error: a node needing "Head" and "Tail" on a model
            // with only "Head" adds one error, for "Tail".
            val missing = requiredBones.filterNot { it in skeletonBones }
            missing.forEach { boneName ->
                errors.add(
                    ValidationError(
                        type = ErrorType.MISSING_BONES,
                        message = "节点 '${node.id}' 依赖的骨骼 '$boneName' 不存在于模型 Skeleton 中",
                        nodeId = node.id,
                        boneName = boneName,
                        suggestion = "请检查节点参数(affectedBones/chain/targetBone)与模型骨骼是否一致"
                    )
                )
            }
        }

        if (errors.isEmpty()) {
            LOGGER.debug("Graph '{}' 与 Skeleton 兼容性验证通过(骨骼数: {})", definition.id, skeletonBones.size)
        }

        return errors
    }

    private fun findSkeletonIdForModel(modelSkeleton: OModel): ResourceLocation? {
        // The lookup compares by reference (===), so an equal but separate OModel instance is not
        // found; the first matching entry wins.
        return OModel.ORIGINS.entries.firstOrNull { it.value === modelSkeleton }?.key?.location
    }

    private fun normalizePlayerDefaultSkeletonId(id: ResourceLocation): ResourceLocation {
        // 纤细玩家模型的骨架归一化为默认人形骨架
        return when (id) {
            DefaultHumanoidModel.playerSlimIndex.location -> DefaultHumanoidModel.index.location
            else -> id
        }
    }

    private fun extractRequiredBones(node: NodeDefinition): List<String> {
        // A linked set keeps first-seen order and drops duplicates, so a bone named in both
        // "chain" and "targetBone" is reported once per node.
        val bones = linkedSetOf<String>()
        node.defaultParams.forEach { (paramName, dynamic) ->
            val element = dynamic.value as? JsonElement ?: return@forEach
            when (paramName) {
                "affectedBones", "chain" -> bones.addAll(extractStringList(element))
                "targetBone" -> extractSingleString(element)?.let { bones.add(it) }
            }
        }
        return bones.toList()
    }

    private fun extractStringList(element: JsonElement): List<String> {
        return when {
            // Entries that are not JSON primitives are dropped; numeric primitives are read as
            // their string form.
            element is JsonArray -> element.mapNotNull { (it as? JsonPrimitive)?.asString }
            // A comma-separated string such as "Head, ,Body" becomes ["Head", "Body"] after
            // trimming and dropping blanks.
            element is JsonPrimitive && element.isString ->
                element.asString.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            else -> emptyList()
        }
    }

    private fun extractSingleString(element: JsonElement): String? {
        return when {
            // Only string primitives count; numbers, arrays and objects give null, so no bone is
            // added.
            element.isJsonPrimitive && element.asJsonPrimitive.isString -> element.asString
            else -> null
        }
    }

    private val LOGGER: Logger = LoggerFactory.getLogger(GraphSkeletonValidator::class.java)
}
