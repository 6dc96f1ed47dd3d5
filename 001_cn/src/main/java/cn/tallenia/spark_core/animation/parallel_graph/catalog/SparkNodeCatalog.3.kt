package cn.tallenia.spark_core.animation.parallel_graph.catalog

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/**
 * Default parameter objects for each node type, keyed by the type's id. A type with no entry here
 * has no default spec in this catalog.
 */
object SparkNodeCatalog {
    /**
     * A single shared JsonNull instance is used as the value for keys that are present but unset.
     */
    private val jsonNull: JsonElement = JsonNull.INSTANCE

    // Default JSON specs for the logic, blend, layer and direction node types.
    private val nodeSpecMap: Map<String, JsonObject> = mapOf(
        SparkNodeType.AND.id to buildJsonObject { put("a", JsonPrimitive(false)); put("b", JsonPrimitive(false)) },
        SparkNodeType.OR.id to buildJsonObject { put("a", JsonPrimitive(false)); put("b", JsonPrimitive(false)) },
        SparkNodeType.STATE_MACHINE.id to buildJsonObject {
            put("machine", buildJsonObject {
                put("states", jsonArray(emptyList()))
                put("transitions", jsonArray(emptyList()))
                // An empty startState goes with the empty states and transitions lists above.
                put("startState", JsonPrimitive(""))
            })
            put("trigger_name", JsonPrimitive(""))
        },
        SparkNodeType.RANDOM_TIME_LOOP.id to buildJsonObject {
            put("mode", JsonPrimitive("PREVIOUS_STATE"))
        },
        SparkNodeType.TWO_WAY_BLEND.id to buildJsonObject {
            put("alpha", JsonPrimitive(0.5))
            put("alpha_source", JsonPrimitive("param"))
            put("alpha_curve_name", JsonPrimitive(""))
            put("alpha_scale", JsonPrimitive(1.0))
            put("alpha_bias", JsonPrimitive(0.0))
            put("alpha_min", JsonPrimitive(0.0))
            put("alpha_max", JsonPrimitive(1.0))
            put("alpha_smooth_time", JsonPrimitive(0.0))
            put("always_update_children", JsonPrimitive(false))
            put("reset_child_on_activation", JsonPrimitive(false))
            put("root_motion_source", JsonPrimitive("blend"))
            put("linear_rotation_bones", JsonPrimitive(""))
        },
        SparkNodeType.THREE_WAY_BLEND.id to buildJsonObject {
            put("blend_param", JsonPrimitive(""))
            // The thresholds are one comma-separated string, not a JSON array. The default
            // "0.0,1.0" gives two breakpoints.
            put("thresholds", JsonPrimitive("0.0,1.0"))
            put("wrap_input", JsonPrimitive(false))
            // Both range bounds hold JsonNull rather than being left out, so the keys are always
            // present in the spec. A null value can be told apart from a numeric bound of 0.
            put("input_min", jsonNull)
            put("input_max", jsonNull)
            put("blend_param_smooth_time", JsonPrimitive(0.0))
            put("weight_smooth_time", JsonPrimitive(0.0))
        },
        SparkNodeType.BLEND_SPACE_2D.id to buildJsonObject {
            put("blend_space_id", JsonPrimitive(""))
            // The leading '$' is escaped so Kotlin keeps it literally instead of reading it as a
            // string template. The stored value is "$locomotion_blend_left".
            put("x", JsonPrimitive("\$locomotion_blend_left"))
            put("y", JsonPrimitive("\$locomotion_blend_forward"))
            put("play_speed", JsonPrimitive(1.0))
            put("loop", JsonPrimitive(true))
            put("in_transition_time", JsonPrimitive(0.15))
            put("out_transition_time", JsonPrimitive(0.15))
            put("clip_tag", JsonPrimitive(""))
            put("notify_trigger_mode", JsonPrimitive("highest_weighted_animation"))
            put("notify_trigger_weight_threshold", JsonPrimitive(0.001))
            put("sync_group", JsonPrimitive(""))
            put("sync_method", JsonPrimitive("DO_NOT_SYNC"))
            put("sync_role", JsonPrimitive("CAN_BE_LEADER"))
            put("override_position_as_leader", JsonPrimitive(false))
            put("sync_marker_remap", JsonPrimitive(""))
            put("strip_root_motion_pose_yaw", JsonPrimitive(false))
            put("strip_root_motion_pose_yaw_bone", JsonPrimitive(""))
        },
        SparkNodeType.SELECT_BY_INT.id to buildJsonObject {
            // The '$' is escaped here too, so the stored text starts with a literal '$'.
            put("enum", JsonPrimitive("\$locomotion_last_hips_direction"))
            put("default_port", JsonPrimitive("pose0"))
            put("blend_time", JsonPrimitive(0.08))
            put("always_update_children", JsonPrimitive(true))
            // The cases object starts empty, so only default_port is available until cases are
            // added.
            put("cases", buildJsonObject {
            })
        },
        SparkNodeType.WEIGHTED_BLEND.id to buildJsonObject {
            // All of the default weight is on pose0 (1.0), and the other three poses are 0.0.
            put("pose0_weight", JsonPrimitive(1.0))
            put("pose1_weight", JsonPrimitive(0.0))
            put("pose2_weight", JsonPrimitive(0.0))
            put("pose3_weight", JsonPrimitive(0.0))
        },
        SparkNodeType.POLISH_POSE.id to buildJsonObject {
            put("alpha", JsonPrimitive(0.5))
            put("blend_profile_id", JsonPrimitive(""))
        },
        SparkNodeType.LAYERED_BLEND_FIXED.id to buildJsonObject {
            // layer_count is 1, but slots 0 through 3 are all filled in. Raising the count up to 4
            // therefore always finds the keys it needs.
            put("layer_count", JsonPrimitive(1))
            put("layer0_weight", JsonPrimitive(0.0))
            put("layer0_mask", JsonPrimitive(""))
            put("layer0_mask_inverted", JsonPrimitive(false))
            put("layer1_weight", JsonPrimitive(0.0))
            put("layer1_mask", JsonPrimitive(""))
            put("layer1_mask_inverted", JsonPrimitive(false))
            put("layer2_weight", JsonPrimitive(0.0))
            put("layer2_mask", JsonPrimitive(""))
            put("layer2_mask_inverted", JsonPrimitive(false))
            put("layer3_weight", JsonPrimitive(0.0))
            put("layer3_mask", JsonPrimitive(""))
            put("layer3_mask_inverted", JsonPrimitive(false))
            put("mesh_space_rotation_blend", JsonPrimitive(false))
            put("mesh_space_scale_blend", JsonPrimitive(false))
            put("root_motion_source", JsonPrimitive("root_bone"))
        },
        SparkNodeType.LAYERED_BLEND_PER_BONE.id to buildJsonObject {
            // entry_count is 1 and only entry0 keys exist. Raising the count means adding matching
            // entryN_* keys.
            put("entry_count", JsonPrimitive(1))
            put("entry0_layer", JsonPrimitive(0))
            put("entry0_additive", JsonPrimitive(false))
            put("entry0_weight_mode", JsonPrimitive("fixed"))
            put("entry0_condition", JsonPrimitive("always"))
            put("entry0_weight", JsonPrimitive(1.0))
            put("entry0_max_weight", JsonPrimitive(1.0))
            put("entry0_mask", JsonPrimitive(""))
            put("entry0_mask_inverted", JsonPrimitive(false))
            put("root_motion_source", JsonPrimitive("root_bone"))
            put("force_update_entries", JsonPrimitive(true))
        },
        SparkNodeType.DIRECTIONAL_LOCOMOTION.id to buildJsonObject {
            // This is a three-element array of zeros, the same shape as look_direction below.
            put("move_direction", jsonArray(listOf(
                JsonPrimitive(0),
                JsonPrimitive(0),
                JsonPrimitive(0)
            )))
            put("look_direction", jsonArray(listOf(
                JsonPrimitive(0),
                JsonPrimitive(0),
                JsonPrimitive(0)
            )))
            put("direction_mode", JsonPrimitive("ACTOR_SPACE"))
            put("rotation_interp_speed", JsonPrimitive(10.0))
            put("max_rotation_rate", JsonPrimitive(180.0))
            put("direction_change_threshold", JsonPrimitive(120.0))
            put("warp_yaw", JsonPrimitive(0.0))
            put("warp_intensity", JsonPrimitive(1.0))
            // The bone names are stored as one comma-separated string.
            put("warp_bones", JsonPrimitive("spine,spine1,spine2"))
            put("spine_weights", JsonPrimitive(""))
            put("blend_in_time", JsonPrimitive(0.2))
            put("blend_out_time", JsonPrimitive(0.2))
        }
    )
}
