package cn.tallenia.spark_core.animation.parallel_graph.catalog

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

// Default property sets used to fill in the JSON node specifications.
object SparkNodeCatalog {

    /**
     * Writes the stride-warping defaults into the receiver with put, so any existing entry under
     * the same key is replaced.
     */
    private fun JsonObject.strideWarpingSpec() {
        put("locomotion_direction", jsonArray(listOf(JsonPrimitive(0), JsonPrimitive(0), JsonPrimitive(0))))
        put("locomotion_speed", JsonPrimitive(0.0))
        put("animated_speed", JsonPrimitive(1.0))
        put("stride_scale_mode", JsonPrimitive("disabled_for_root_motion"))
        put("manual_stride_scale", JsonPrimitive(1.0))
        put("pelvis_bone", JsonPrimitive("body"))
        put("pelvis_ik_foot_solver", buildJsonObject {
            put("enabled", JsonPrimitive(false))
        })
        put("left_foot_bone", JsonPrimitive("leftFoot"))
        put("right_foot_bone", JsonPrimitive("rightFoot"))
        // Thigh bones default to empty strings, unlike the foot bones, which name "leftFoot" and
        // "rightFoot".
        put("left_thigh_bone", JsonPrimitive(""))
        put("right_thigh_bone", JsonPrimitive(""))
        put("stride_warping_blend_alpha", JsonPrimitive(1.0))
        put("floor_normal_direction", jsonArray(listOf(JsonPrimitive(0), JsonPrimitive(1), JsonPrimitive(0))))
        put("gravity_direction", jsonArray(listOf(JsonPrimitive(0), JsonPrimitive(-1), JsonPrimitive(0))))
        put("direction_space", JsonPrimitive("world"))
        put("compensate_ik_using_fk_thigh_rotation", JsonPrimitive(true))
        put("clamp_ik_using_fk_limits", JsonPrimitive(true))
        put("orient_stride_direction_using_floor_normal", JsonPrimitive(true))
        put("min_root_motion_speed_threshold", JsonPrimitive(0.1))
    }

    private fun JsonObject.instructionExecutorSpec() {
        put("script", JsonPrimitive(""))
        put("affected_bones", JsonPrimitive(""))
        put("intensity", JsonPrimitive(1.0))
    }

    private fun JsonObject.distanceMatchingSpec() {
        put("distance_traveled", JsonPrimitive(0.0))
        put("animationName", JsonPrimitive(""))
        put("curve_type", JsonPrimitive("LINEAR"))
        // The play rate is clamped to the [0.75, 1.25] range, so a clip can run at most 25% slower
        // or faster than its authored speed.
        put("play_rate_clamp", jsonArray(listOf(JsonPrimitive(0.75), JsonPrimitive(1.25))))
        // A previous_time of -1.0 sits below any valid time of zero or more.
        put("previous_time", JsonPrimitive(-1.0))
    }

    private fun JsonObject.subGraphSpec() {
        put("sub_graph_id", JsonPrimitive(""))
        // Bindings start as an empty object, so no sub-graph parameters are bound by default.
        put("param_bindings", buildJsonObject {
        })
    }

    private fun JsonObject.twoBoneIkSpec() {
        // The chain starts as an empty array. Paired with an empty chain_id, no bones are named
        // until one of the two is filled in.
        put("chain", jsonArray(emptyList()))
        put("chain_id", JsonPrimitive(""))
        // Target and pole vectors start as three integer zeros. Readers that parse them as floats
        // still get the origin.
        put("target_position", jsonArray(listOf(JsonPrimitive(0), JsonPrimitive(0), JsonPrimitive(0))))
        put("effector_space", JsonPrimitive("component"))
        put("effector_reference_bone", JsonPrimitive(""))
        put("pole_target", jsonArray(listOf(JsonPrimitive(0), JsonPrimitive(0), JsonPrimitive(0))))
        put("joint_target_space", JsonPrimitive("component"))
        put("joint_target_reference_bone", JsonPrimitive(""))
        put("pole_angle_deg", JsonPrimitive(0.0))
        put("use_explicit_pole_target", JsonPrimitive(false))
        put("influence", JsonPrimitive(1.0))
        put("allow_stretching", JsonPrimitive(false))
        put("start_stretch_ratio", JsonPrimitive(1.0))
        // With stretching off by default, start_stretch_ratio and max_stretch_scale take effect
        // only after allow_stretching is set to true.
        put("max_stretch_scale", JsonPrimitive(1.2))
        put("virtual_ik", JsonPrimitive(false))
        put("virtual_rig", buildJsonObject {
        })
    }

    private fun JsonObject.fabrikSpec() {
        put("chain", jsonArray(emptyList()))
        put("chain_id", JsonPrimitive(""))
        put("target_position", jsonArray(listOf(JsonPrimitive(0), JsonPrimitive(0), JsonPrimitive(0))))
        put("effector_space", JsonPrimitive("component"))
        put("joint_target", jsonArray(listOf(JsonPrimitive(0), JsonPrimitive(0), JsonPrimitive(0))))
        put("joint_target_space", JsonPrimitive("component"))
        put("pole_angle_deg", JsonPrimitive(0.0))
        put("use_explicit_pole_target", JsonPrimitive(false))
        put("joint_constraints", buildJsonObject {
        })
        // The default solve_distance_threshold of 1.0 is paired with a cap of 20 iterations.
        put("solve_distance_threshold", JsonPrimitive(1.0))
        put("max_iteration_attempts", JsonPrimitive(20))
        put("influence", JsonPrimitive(1.0))
        put("virtual_ik", JsonPrimitive(false))
        put("virtual_rig", buildJsonObject {
        })
    }
}
