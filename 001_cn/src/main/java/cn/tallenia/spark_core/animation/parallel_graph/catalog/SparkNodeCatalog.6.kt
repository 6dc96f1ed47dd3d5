package cn.tallenia.spark_core.animation.parallel_graph.catalog

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/**
 * Evaluated lazily once, so every caller shares the same JsonObject instances. Mutating one
 * changes the defaults seen everywhere afterwards.
 */
object SparkNodeCatalog {
    // Default option values of the node specs
    val nodeSpecMap by lazy {
        // Entries are matched to node specs only by list position, so inserting, removing or
        // reordering an entry shifts every later default onto the wrong spec. Empty objects hold a
        // slot for specs with no options.
        listOf(
            buildJsonObject {
                put("planner_key", JsonPrimitive("predict_ik.default"))
                put("gait_policy", JsonPrimitive("biped"))
                put("side", JsonPrimitive(""))
                put("priority", JsonPrimitive(0))
                // Int.MAX_VALUE sets every bit except the sign bit, so all non-negative lane bits
                // start out selected.
                put("lane_mask", JsonPrimitive(Int.MAX_VALUE))
            },
            buildJsonObject {},
            buildJsonObject {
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
            },
            buildJsonObject {
                put("enabled", JsonPrimitive(true))
                put("min_step_height", JsonPrimitive(0.1))
                // Matches the 0.6 max_step_height used by the two entries below. Changing one does
                // not update the others.
                put("max_step_height", JsonPrimitive(0.6))
                put("min_move_intent", JsonPrimitive(0.05))
                put("recent_window_ticks", JsonPrimitive(4))
                put("continuous_release_ticks", JsonPrimitive(3))
                put("forward_probe", JsonPrimitive(0.35))
                put("probe_lead_time_sec", JsonPrimitive(0.2))
                put("probe_max", JsonPrimitive(1.2))
                put("probe_hold_max", JsonPrimitive(1.2))
                put("descent_probe_max", JsonPrimitive(0.45))
            },
            buildJsonObject {
                put("enabled", JsonPrimitive(true))
                put("min_move_intent", JsonPrimitive(0.05))
                put("min_step_rise", JsonPrimitive(0.08))
                put("min_step_drop", JsonPrimitive(0.08))
                put("max_step_height", JsonPrimitive(0.6))
                put("max_step_drop", JsonPrimitive(0.6))
                put("target_y_margin", JsonPrimitive(0.03))
                put("planner_key", JsonPrimitive("predict_ik.player"))
                put("gait_policy", JsonPrimitive("biped"))
                put("minimum_speed_hint", JsonPrimitive(3.0))
                put("entry_lock_ticks", JsonPrimitive(6))
            },
            buildJsonObject {},
            buildJsonObject {
                put("max_step_height", JsonPrimitive(0.6))
            },
            buildJsonObject {},
            buildJsonObject {
                put("bone_name", JsonPrimitive(""))
                put("translation_mode", JsonPrimitive("ignore"))
                // Translation and rotation default to zero vectors and scale to ones. Together
                // with the "ignore" modes, the bone starts out unchanged.
                put("translation", jsonArray(listOf(JsonPrimitive(0), JsonPrimitive(0), JsonPrimitive(0))))
                put("rotation_mode", JsonPrimitive("ignore"))
                put("rotation", jsonArray(listOf(JsonPrimitive(0), JsonPrimitive(0), JsonPrimitive(0))))
                put("scale_mode", JsonPrimitive("ignore"))
                put("scale", jsonArray(listOf(JsonPrimitive(1), JsonPrimitive(1), JsonPrimitive(1))))
                put("space", JsonPrimitive("local"))
                put("alpha", JsonPrimitive(1.0))
            },
            buildJsonObject {
                // The empty object is created fresh here, so this default never shares state with
                // another entry.
                put("curve_map", buildJsonObject {})
                put("curve_names", JsonPrimitive(""))
                put("curve_values", JsonPrimitive(""))
                put("alpha", JsonPrimitive(1.0))
                put("apply_mode", JsonPrimitive("BLEND"))
            },
            buildJsonObject {},
            buildJsonObject {
                put("sync_group", JsonPrimitive(""))
                put("sync_method", JsonPrimitive("SYNC_GROUP"))
                put("sync_role", JsonPrimitive("CAN_BE_LEADER"))
                put("override_position_as_leader", JsonPrimitive(false))
            },
            buildJsonObject {},
            buildJsonObject {},
            buildJsonObject {
                put("trigger", JsonPrimitive(false))
            },
            buildJsonObject {
                put("trigger_name", JsonPrimitive(""))
                put("source", JsonPrimitive("parameter"))
                put("parameter_key", JsonPrimitive(""))
                put("parameter_mode", JsonPrimitive("rising"))
                put("trigger_on_initial", JsonPrimitive(false))
                // These four keys default to fixed names, while the event keys below default to
                // empty strings.
                put("request_name_key", JsonPrimitive("spark.ability.animation.request_name"))
                put("request_id_key", JsonPrimitive("spark.ability.animation.request_id"))
                put("request_nonce_key", JsonPrimitive("spark.ability.animation.request_nonce"))
                put("request_payload_key", JsonPrimitive("spark.ability.animation.payload"))
                put("event_key", JsonPrimitive(""))
                put("event_id_key", JsonPrimitive(""))
                put("event_payload_key", JsonPrimitive(""))
            },
            buildJsonObject {
                put("priority", JsonPrimitive(0))
                put("enter_time", JsonPrimitive(0.08))
                put("exit_time", JsonPrimitive(0.08))
                put("max_weight", JsonPrimitive(1.0))
                // This is a literal string value that consumers compare against. It must stay
                // byte-for-byte identical and is not display text to translate.
                put("exit_mode", JsonPrimitive("正常播完"))
                put("exit_clip_tag", JsonPrimitive(""))
                put("exit_remaining", JsonPrimitive(0.05))
                put("exit_time_threshold", JsonPrimitive(0.0))
                put("duration", JsonPrimitive(1.0))
                put("min_active_time", JsonPrimitive(0.05))
                put("max_duration", JsonPrimitive(3.0))
            },
            buildJsonObject {
                put("max_weight", JsonPrimitive(1.0))
                put("root_motion_source", JsonPrimitive("blend"))
            },
            buildJsonObject {
                put("enabled", JsonPrimitive(true))
                put("trigger_key", JsonPrimitive("trigger"))
                put("sync_group_name", JsonPrimitive("locomotion"))
            },
            buildJsonObject {
                put("a", JsonPrimitive(0.0))
                put("b", JsonPrimitive(0.0))
            },
            buildJsonObject {
                // A negative start offset begins the trace 0.5 on the other side of the origin
                // from the 1.5 end, giving a span of 2.0.
                put("trace_start_offset", JsonPrimitive(-0.5))
                put("trace_end_offset", JsonPrimitive(1.5))
                put("sweep_radius", JsonPrimitive(0.2))
            },
            buildJsonObject {},
            buildJsonObject {
                put("side", JsonPrimitive("left"))
                put("effector_id", JsonPrimitive(""))
                put("group", JsonPrimitive(""))
            },
            buildJsonObject {}
        )
    }

    /**
     * Thin wrapper over Gson's add. A repeated name replaces the earlier value, so the last put of
     * a key wins.
     */
    private fun JsonObject.put(
        name: String,
        value: JsonElement
    ) {
        add(name, value)
    }

    /**
     * Elements keep the order of the input list. An empty list yields an empty array.
     */
    private fun jsonArray(items: List<JsonElement>): JsonArray = JsonArray().apply {
        items.forEach { add(it) }
    }

    /**
     * The block runs against a new object each call, so no two entries share the same JsonObject.
     */
    private fun buildJsonObject(block: JsonObject.() -> Unit): JsonObject = JsonObject().apply(block)
}
