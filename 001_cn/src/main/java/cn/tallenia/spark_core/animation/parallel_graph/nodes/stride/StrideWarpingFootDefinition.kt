/*
 * Describes one leg for stride warping as an IK foot bone, FK foot bone, thigh bone and leg id,
 * built from JSON, from a single foot bone, or from separate left and right parameters. Any
 * missing thigh bone is derived from the foot bone's name by looking for a left or right marker.
 * If no marker is found, an IllegalArgumentException asks for an explicit thighBone.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes.stride

import com.google.gson.JsonObject

/**
 * 简化版本的脚部定义 - 支持两种格式：
 * 1. 简单格式：只提供脚骨（自动推断大腿骨）
 * 2. 详细格式：显式指定IK脚骨、FK脚骨和大腿骨
 */
data class StrideWarpingFootDefinition(
    val ikFootBone: String,
    val fkFootBone: String,
    val thighBone: String,
    val legId: String = ""  // 用于区分左右腿
) {
    /**
     * In fromJson the FK foot falls back through the same keys as the IK foot, so it equals the IK
     * foot unless fkFootBone is given.
     */
    companion object {
        /**
         * 从JSON解析（支持多种格式）
         */
        fun fromJson(json: JsonObject, defaultLegId: String = ""): StrideWarpingFootDefinition {
            // 支持简化格式：只提供 footBone
            val ikFoot = json.get("ikFootBone")?.asString
                ?: json.get("footBone")?.asString
                ?: throw IllegalArgumentException("Missing ikFootBone in foot definition")
            
            // FK脚骨：如果未提供，使用IK脚骨
            val fkFoot = json.get("fkFootBone")?.asString 
                ?: json.get("ikFootBone")?.asString
                ?: json.get("footBone")?.asString
                ?: ikFoot
            
            // 大腿骨：如果未提供，尝试自动推断
            val thigh = json.get("thighBone")?.asString 
                ?: inferThighBone(ikFoot)
            
            // JSON never infers a leg id from bone names; it falls back to defaultLegId, which may
            // stay empty.
            val legId = json.get("legId")?.asString ?: defaultLegId
            
            return StrideWarpingFootDefinition(ikFoot, fkFoot, thigh, legId)
        }
        
        /**
         * 简化创建：只需提供脚骨
         */
        fun fromSimple(
            footBone: String,
            thighBone: String? = null,
            legId: String = ""
        ): StrideWarpingFootDefinition {
            val inferredThigh = thighBone ?: inferThighBone(footBone)
            val inferredLegId = if (legId.isEmpty()) inferLegId(footBone) else legId
            // A simple definition uses the one foot bone for both IK and FK.
            return StrideWarpingFootDefinition(footBone, footBone, inferredThigh, inferredLegId)
        }
        
        /**
         * 根据脚骨名称推断大腿骨名称
         * 支持常见命名：FootLeft -> LegLeft, leftFoot -> leftLeg
         */
        private fun inferThighBone(footBone: String): String {
            val lowerName = footBone.lowercase()
            // Markers are checked in order: "left" or "right" anywhere, case-insensitive, before
            // the _l/_r or .l/.r suffix, and a name-derived result equal to the input falls back
            // to a fixed name.
            return when {
                // 名称中包含 left / right
                lowerName.contains("left") -> 
                    footBone.replace(Regex("(?i)foot"), "Leg")
                        .replace(Regex("(?i)Leg"), "Leg")
                        .takeIf { it != footBone } 
                        ?: "leftLeg"
                
                // For example "rightFoot" becomes "rightLeg", while "RightAnkle" has no "foot" and
                // so falls back to "rightLeg".
                lowerName.contains("right") -> 
                    footBone.replace(Regex("(?i)foot"), "Leg")
                        .replace(Regex("(?i)Leg"), "Leg")
                        .takeIf { it != footBone } 
                        ?: "rightLeg"
                
                // Unreal 命名（如 foot_l）
                lowerName.endsWith("_l") || lowerName.endsWith(".l") -> 
                    (footBone.dropLast(2).replace("foot", "leg") + footBone.takeLast(2)).takeIf { it != footBone } 
                        ?: "leg_l"
                
                // Here "foot" is replaced case-sensitively before the suffix, so "foot_r" gives
                // "leg_r" but "Foot_R" stays unchanged and falls back to "leg_r".
                lowerName.endsWith("_r") || lowerName.endsWith(".r") -> 
                    (footBone.dropLast(2).replace("foot", "leg") + footBone.takeLast(2)).takeIf { it != footBone } 
                        ?: "leg_r"
                
                else -> {
                    // 如果无法推断，抛出异常提示用户手动指定
                    throw IllegalArgumentException(
                        "Cannot infer thigh bone for '$footBone'. " +
                        "Please specify 'thighBone' explicitly."
                    )
                }
            }
        }
        
        /**
         * 推断腿ID（用于区分左右腿）
         */
        private fun inferLegId(footBone: String): String {
            val lowerName = footBone.lowercase()
            return when {
                lowerName.contains("left") || lowerName.endsWith("_l") || lowerName.endsWith(".l") -> "left"
                // With no left or right marker, the bone name itself becomes the leg id.
                lowerName.contains("right") || lowerName.endsWith("_r") || lowerName.endsWith(".r") -> "right"
                else -> footBone
            }
        }
        
        /**
         * 批量创建（从旧的两脚参数转换）
         */
        fun fromLegacyParams(
            leftFootBone: String?,
            rightFootBone: String?,
            leftThighBone: String? = null,
            rightThighBone: String? = null
        ): List<StrideWarpingFootDefinition> {
            // Left is added before right and a null foot is skipped, so the list holds zero to two
            // entries; a missing thigh bone whose name can't be inferred makes this throw.
            val definitions = mutableListOf<StrideWarpingFootDefinition>()
            
            leftFootBone?.let {
                definitions += fromSimple(it, leftThighBone, "left")
            }
            
            rightFootBone?.let {
                definitions += fromSimple(it, rightThighBone, "right")
            }
            
            return definitions
        }
    }
    
    override fun toString(): String {
        // An empty legId prints as "FootDefinition(: ik=…)".
        return "FootDefinition($legId: ik=$ikFootBone, fk=$fkFootBone, thigh=$thighBone)"
    }
}
