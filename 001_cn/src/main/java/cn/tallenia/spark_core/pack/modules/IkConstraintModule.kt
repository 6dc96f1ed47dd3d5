/*
 * Loads IK constraint definitions and an armature-to-skeleton map from pack JSON into
 * OIKConstraint's shared ORIGINS and ARMATURE_SKELETON_MAP. onStart clears both maps. read sends
 * armature_skeleton_map.json to the map and parses every other JSON file as constraints, and
 * onFinish logs the constraint count. Constraints are keyed by a ResourceLocation derived from the
 * file path, so a later file with the same key replaces the earlier one. Such replacements are
 * marked in the debug log.
 */
package cn.tallenia.spark_core.pack.modules

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.animation.ik.origin.OIKConstraint
import cn.tallenia.spark_core.pack.graph.SparkPackage
import com.google.gson.JsonParser
import com.mojang.serialization.JsonOps
import net.minecraft.resources.ResourceLocation
import java.nio.file.Files

class IkConstraintModule : SparkPackModule {

    override val id: String = "ik_constraints"

    override fun onStart(isClientSide: Boolean) {
        OIKConstraint.ORIGINS.clear()
        OIKConstraint.ARMATURE_SKELETON_MAP.clear()
        SparkCore.logger("IK约束").info("开始读取 IK 约束定义…")
    }

    override fun read(
        pathSegments: List<String>,
        fileName: String,
        content: ByteArray,
        pack: SparkPackage,
        isClientSide: Boolean
    ) {
        if (!fileName.endsWith(".json")) return

        // Matched by file name alone, so a map file at any depth under the module folder is read
        // here rather than as a constraint.
        if (fileName == "armature_skeleton_map.json") {
            val json = JsonParser.parseString(content.toString(Charsets.UTF_8))
            if (!json.isJsonObject) {
                SparkCore.logger("IK约束").warn("armature_skeleton_map.json 不是对象格式，已跳过")
                return
            }
            val obj = json.asJsonObject
            for (entry in obj.entrySet()) {
                val armatureName = entry.key
                // A value that is not a string or not a valid id is skipped, so one bad entry does
                // not abort the rest of the file.
                val skeletonId = try {
                    ResourceLocation.parse(entry.value.asString)
                } catch (e: Exception) {
                    null
                } ?: continue
                // A later entry or file with the same armature name overwrites the earlier
                // skeleton id.
                OIKConstraint.ARMATURE_SKELETON_MAP[armatureName] = skeletonId
            }
            // Logs the total size of the shared map, which includes entries from earlier files.
            SparkCore.logger("IK约束").info(
                "加载 armature_skeleton_map.json: {} 条",
                OIKConstraint.ARMATURE_SKELETON_MAP.size
            )
            return
        }

        // The first segment is the namespace; with no segments, the pack id's namespace is used.
        val namespace = pathSegments.firstOrNull() ?: pack.meta.id.namespace
        // Segments [ns, arm, left] with file hand.json give "arm/left/hand"; segments [ns] give
        // just "hand".
        val baseRelative = buildString {
            if (pathSegments.size > 1) {
                append(pathSegments.drop(1).joinToString("/"))
                append('/')
            }
            append(fileName.removeSuffix(".json"))
        }.trimStart('/')

        // Unlike the map file, a syntax error here is not caught and propagates out of read.
        val json = JsonParser.parseString(content.toString(Charsets.UTF_8))
        // An array file holds several named constraints; otherwise fall back to a single constraint
        if (json.isJsonArray) {
            // If the list codec rejects the array, control falls through to the single-constraint
            // codec below instead of returning.
            val constraints = OIKConstraint.LIST_CODEC.parse(JsonOps.INSTANCE, json).result().orElse(null)
            if (constraints != null) {
                for (constraint in constraints) {
                    // Each constraint gets its own key, for example
                    // ns:ik_constraints/arm/left/hand/<constraintName>.
                    val resId = ResourceLocation.fromNamespaceAndPath(namespace, "$id/$baseRelative/${constraint.constraintName}")
                    // The key is checked before the put so the log can flag when an existing
                    // constraint is replaced.
                    val isOverride = OIKConstraint.ORIGINS.containsKey(resId)
                    OIKConstraint.ORIGINS[resId] = constraint
                    SparkCore.logger("IK约束").debug("加载 IK 约束: {}{}", resId, if (isOverride) " [覆盖]" else "")
                }
                return
            }
        }

        val constraint = OIKConstraint.CODEC.parse(JsonOps.INSTANCE, json).result().orElse(null)
        if (constraint == null) {
            SparkCore.logger("IK约束").warn("解析 IK 约束失败: ${pack.meta.id}/$fileName")
            return
        }
        // A single-constraint file is keyed by its path alone, for example
        // ns:ik_constraints/arm/left/hand.
        val resId = ResourceLocation.fromNamespaceAndPath(namespace, "$id/$baseRelative")
        val isOverride = OIKConstraint.ORIGINS.containsKey(resId)
        OIKConstraint.ORIGINS[resId] = constraint
        SparkCore.logger("IK约束").debug("加载 IK 约束: {}{}", resId, if (isOverride) " [覆盖]" else "")
    }

    override fun onFinish(isClientSide: Boolean) {
        val size = OIKConstraint.ORIGINS.size
        SparkCore.logger("IK约束").info("IK 约束加载完成，共 $size 条")
    }

    /**
     * Only the overlay's armature_skeleton_map.json is returned, keyed by its bare file name. A
     * read failure is logged and yields an empty map.
     */
    override fun collectOverlayEntries(context: SparkPackModule.OverlayCollectContext): Map<String, ByteArray> {
        val mapFile = context.overlayRoot.resolve("ik_constraints/armature_skeleton_map.json")
        if (!Files.exists(mapFile)) return emptyMap()
        return try {
            mapOf("armature_skeleton_map.json" to Files.readAllBytes(mapFile))
        } catch (e: Exception) {
            SparkCore.logger("IK约束").warn("Failed to read overlay armature_skeleton_map.json: {}", e.message)
            emptyMap()
        }
    }
}
