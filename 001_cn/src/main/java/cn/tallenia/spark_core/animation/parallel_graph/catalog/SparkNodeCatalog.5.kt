package cn.tallenia.spark_core.animation.parallel_graph.catalog

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/**
 * Holds one builder per node kind; each lambda only puts keys into the JsonObject it runs on, so a
 * builder can be applied to a fresh or partly filled block, and keys it sets replace existing
 * values.
 */
object SparkNodeCatalog {

    // Builders that fill in the default JSON parameter block of a node spec.
    private val defaultParamBuilders: List<JsonObject.() -> Unit> = listOf<JsonObject.() -> Unit>(
        {
            // Empty chain and chain_id give this block no bones to solve until a caller supplies
            // them.
            put("chain", jsonArray(emptyList()))
            put("chain_id", JsonPrimitive(""))
            put("leg_side", JsonPrimitive("left"))
            put("effector_id", JsonPrimitive(""))
            // Three-element arrays are the vector form used for positions and axes in these
            // blocks; zeros put the target at the origin of effector_space.
            put("target_position", jsonArray(listOf(JsonPrimitive(0), JsonPrimitive(0), JsonPrimitive(0))))
            put("effector_space", JsonPrimitive("component"))
            put("vertical_only_target", JsonPrimitive(false))
            put("pelvis_bone", JsonPrimitive("waist"))
            put("pole_target", jsonArray(listOf(JsonPrimitive(0), JsonPrimitive(0), JsonPrimitive(0))))
            put("pole_target_bone", JsonPrimitive(""))
            put("pole_target_follow_chain", JsonPrimitive(false))
            put("pole_angle_deg", JsonPrimitive(0.0))
            put("use_explicit_target", JsonPrimitive(false))
            put("foot_locking_enabled", JsonPrimitive(false))
            put("foot_locking_alpha", JsonPrimitive(0.0))
            put("foot_lock_angle_limit_deg", JsonPrimitive(80.0))
            put("soft_ik_enabled", JsonPrimitive(false))
            // Ratio below 1.0, so with soft_ik_enabled the softening applies before the chain is
            // fully extended.
            put("soft_ik_ratio", JsonPrimitive(0.9))
            put("allow_stretching", JsonPrimitive(false))
            // Start at 1.0 with max 1.2 lets a chain grow at most 20% past its rest length once
            // stretching is allowed.
            put("start_stretch_ratio", JsonPrimitive(1.0))
            put("max_stretch_scale", JsonPrimitive(1.2))
            put("ik_solver", JsonPrimitive("ccdik"))
            put("prefer_two_bone", JsonPrimitive(true))
            put("allow_two_bone_with_constraints", JsonPrimitive(false))
            // Iteration cap on the ccdik solver, together with a zero distance threshold, so
            // solving is bounded by the cap rather than by reaching the target early.
            put("ccdik_max_iterations", JsonPrimitive(32))
            put("ccdik_solve_distance_threshold", JsonPrimitive(0.0))
            put("ccdik_joint_angle_limits_deg", jsonArray(emptyList<JsonElement>()))
            put("influence", JsonPrimitive(1.0))
            put("auto_release_on_turn", JsonPrimitive(true))
            put("turn_speed_threshold_deg", JsonPrimitive(60.0))
            put("foot_lock_release_speed", JsonPrimitive(2.0))
            put("auto_unlock_when_moving", JsonPrimitive(true))
            put("auto_unlock_when_airborne", JsonPrimitive(true))
            put("moving_unlock_speed", JsonPrimitive(5.0))
            put("airborne_unlock_speed", JsonPrimitive(2.0))
            put("moving_speed_threshold", JsonPrimitive(0.1))
            put("foot_lock_distance_threshold", JsonPrimitive(0.3))
            put("distance_unlock_speed", JsonPrimitive(10.0))
            put("forced_lock_reach_guard_enabled", JsonPrimitive(true))
            // Reach ratio just under 1.0 keeps a forced lock from demanding the full chain length.
            put("forced_lock_reach_ratio", JsonPrimitive(0.985))
            put("forced_lock_reach_slack", JsonPrimitive(0.0))
            put("stair_rear_forced_lock_reach_slack", JsonPrimitive(0.03))
        }, // 36
        {
            put("bone_name", JsonPrimitive(""))
            put("target_position", jsonArray(listOf(JsonPrimitive(0), JsonPrimitive(0), JsonPrimitive(0))))
            put("target_space", JsonPrimitive("world"))
            // Look axis +Z and up axis +Y; these two should stay non-parallel for the pair to
            // define an orientation.
            put("look_axis", jsonArray(listOf(JsonPrimitive(0), JsonPrimitive(0), JsonPrimitive(1))))
            put("up_axis", jsonArray(listOf(JsonPrimitive(0), JsonPrimitive(1), JsonPrimitive(0))))
            put("rotation_mode", JsonPrimitive("pitch_yaw"))
            put("max_angle_deg", JsonPrimitive(90.0))
            put("interp_speed", JsonPrimitive(0.0))
            put("alpha", JsonPrimitive(1.0))
        }, // 37
        {
            put("body_bone", JsonPrimitive("waist"))
            put("head_bone", JsonPrimitive("head"))
            // Body and head weights sum to 1.0 here, splitting the pitch 75/25 between the two
            // bones.
            put("body_weight", JsonPrimitive(0.75))
            put("head_weight", JsonPrimitive(0.25))
            put("max_up_angle_deg", JsonPrimitive(45.0))
            put("max_down_angle_deg", JsonPrimitive(45.0))
            put("interp_speed", JsonPrimitive(180.0))
            put("alpha", JsonPrimitive(1.0))
        }, // 38
        {
            put("enabled", JsonPrimitive(true))
            put("root_motion_weight", JsonPrimitive(1.0))
            put("rotation_scale", JsonPrimitive(1.0))
            put("vanilla_movement_retention", JsonPrimitive(1.0))
            put("root_bone", JsonPrimitive("root"))
            put("axis_x", JsonPrimitive(true))
            put("axis_y", JsonPrimitive(false))
            put("axis_z", JsonPrimitive(true))
            put("axis_yaw", JsonPrimitive(false))
        }, // 39
        {
            put("key", JsonPrimitive(""))
        }, // 40
        {
            put("name", JsonPrimitive(""))
            // Both name and names are present and empty; neither selects anything by default.
            put("names", JsonPrimitive(""))
        }, // 41
        {
            put("owner", JsonPrimitive("auto"))
            put("enabled", JsonPrimitive(true))
            put("clear", JsonPrimitive(false))
            put("clear_on_disable", JsonPrimitive(true))
            put("source", JsonPrimitive(""))
        }, // 42
        {
            // Stored as a Float primitive, unlike the Double defaults elsewhere, so serialized
            // output may differ in precision.
            put("animation_weight", JsonPrimitive(0.0f))
        }, // 43
        {
            put("key", JsonPrimitive(""))
        }, // 44
        {
            put("mode", JsonPrimitive("MAP_KEY_BOOLEAN_TRUE"))
            put("key", JsonPrimitive(""))
        }, // 45
        {
            put("mode", JsonPrimitive("MAP_KEY_NUMERIC"))
            put("key", JsonPrimitive(""))
            put("descending", JsonPrimitive(false))
        }, // 46
        {
        }, // 47
        {
        }, // 48
        {
        }, // 49
        {
            put("progress", JsonPrimitive(0.0))
            put("swing_height", JsonPrimitive(0.0))
            put("use_bezier", JsonPrimitive(true))
        }, // 50
        {
            // Default planner key; the gait policy and advance threshold apply to whichever
            // planner this key selects.
            put("planner_key", JsonPrimitive("predict_ik.default"))
            put("gait_policy", JsonPrimitive("biped"))
            put("anchor_advance_threshold", JsonPrimitive(0.1))
        }, // 51
        {
            put("step_length", JsonPrimitive(1.3))
            put("step_height", JsonPrimitive(0.6))
            put("min_step_rise", JsonPrimitive(0.08))
            put("down_trace", JsonPrimitive(2.4))
            put("end_probe_radius", JsonPrimitive(0.05))
            put("obstacle_radius", JsonPrimitive(0.06))
            put("height_margin", JsonPrimitive(0.05))
            put("support_sample_step", JsonPrimitive(0.08))
            put("support_min_span", JsonPrimitive(0.08))
            put("support_merge_gap", JsonPrimitive(0.1))
        } // 52
    )
}
