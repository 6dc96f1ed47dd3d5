/*
 * Declares the fixed set of builtin primitive graph nodes, each a NodeSpecDto holding a
 * "sparkcore:"-prefixed id, a category string, input and output port lists, and a JSON object of
 * default parameters. The specs are built once, when the object is first used, by calls to spec().
 * port() builds the port entries. defaults() and the recursive json() turn plain Kotlin values
 * into Gson elements. The resulting read-only map is the object's only property, and both public
 * functions read it: one looks up a single spec by its full id, the other returns all specs sorted
 * by id. Matching data type strings show which node's output another node accepts, for example the
 * "foot_lock" output of foot_lock and the input of foot_lock_output.
 */
package cn.tallenia.spark_core.animation.parallel_graph.catalog

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/**
 * Builtin primitive node metadata.
 */
object PrimitiveNodeCatalog {
    /**
     * A port is optional unless required is passed as true. In this catalog only the pose input of
     * read_bone_transform and the inputPose input of player_speed_transition pass true. The Kotlin
     * parameter dataType is stored in the DTO field data_type.
     */
    private fun port(name: String, dataType: String, required: Boolean = false) =
        PortSpecDto(name = name, data_type = dataType, required = required)

    /**
     * Converts a Kotlin value into a Gson tree recursively. Lists become arrays and maps become
     * objects, with each element passed back through this function, so nesting of any depth works.
     * Booleans, numbers and strings become primitives. Any other type falls back to its toString
     * text, so a Char 'x' or an enum constant becomes a JSON string instead of failing. Example:
     * listOf("a", 1, null) becomes ["a",1,null].
     */
    private fun json(value: Any?): JsonElement = when (value) {
        // Null maps to the shared JsonNull instance. A default such as prev_value's "initial" to
        // null therefore still appears as a key holding JSON null, rather than being left out.
        null -> JsonNull.INSTANCE
        is JsonElement -> value
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is String -> JsonPrimitive(value)
        is List<*> -> JsonArray().apply { value.forEach { add(json(it)) } }
        is Map<*, *> -> JsonObject().apply {
            // Keys are turned into strings with toString, so a key of 1 becomes "1" and a null key
            // becomes "null". Two keys that give the same text collide, and the later one replaces
            // the earlier in the JsonObject.
            value.forEach { (key, item) -> add(key.toString(), json(item)) }
        }
        else -> JsonPrimitive(value.toString())
    }

    /**
     * Builds a fresh JsonObject on every call, so each spec gets its own defaults object. This
     * includes the empty object that spec() takes as its default argument, because Kotlin
     * evaluates default arguments anew on each call. Pairs are added in argument order.
     */
    private fun defaults(vararg values: Pair<String, Any?>) = JsonObject().apply {
        // JsonObject.add replaces an existing member with the same key, so a key repeated within
        // one defaults() call keeps only its last value. For example, defaults("a" to 1, "a" to 2)
        // yields {"a":2}.
        values.forEach { (key, value) -> add(key, json(value)) }
    }

    /**
     * Every node id is namespaced here; callers pass a bare name such as "raycast", and it is
     * stored as "sparkcore:raycast". Setting legacy to true only sets legacy; the spec
     * is still registered and can still be looked up.
     */
    private fun spec(
        id: String,
        type: String,
        inputs: List<PortSpecDto> = emptyList(),
        outputs: List<PortSpecDto>,
        defaultParams: JsonObject = defaults(),
        legacy: Boolean = false
    ) = "sparkcore:$id" to NodeSpecDto(
        implId = "sparkcore:$id",
        type = type,
        input_ports = inputs,
        output_ports = outputs,
        default_params = defaultParams,
        legacy = legacy
    )

    /**
     * The map key and NodeSpecDto.implId are built from the same "sparkcore:"-prefixed string, so a
     * lookup by id always finds its own spec. Adding the same id twice replaces the earlier entry
     * without any error, and the last one added wins.
     */
    private val specs: Map<String, NodeSpecDto> = buildMap<String, NodeSpecDto> {
        // Each of these four ports is a single instance placed into every list that uses it. Every
        // spec that refers to anyIn therefore holds the same PortSpecDto object, named "value"
        // with type "any".
        val anyIn = port("value", "any")
        // The port name is "vector" while its data type is "vector3". The vec_* entries and
        // axis_mask_apply below use this name for one of their inputs.
        val vec = port("vector", "vector3")
        // Serves as an input (append_path_point, path_tangent, path_smooth and others) and as the
        // only output of the step template path nodes.
        val path = port("path", "path")
        // Shared by score_candidate, reject_recent_candidate, target_latch and both step template
        // slice nodes.
        val candidate = port("candidate", "candidate")

        // Sensors and frame facts.
        this += spec("read_entity_motion", "sensor", outputs = listOf(port("motion", "any")))
        // When no parameter names are given, the third argument is the input list and the fourth
        // the output list. Entries without inputs name their outputs explicitly instead.
        this += spec("read_input_intent", "sensor", listOf(port("snapshot", "any")), listOf(port("intent", "any")))
        this += spec("read_capsule", "sensor", outputs = listOf(port("capsule", "capsule")))
        // The pose input is one of the two required ports in the catalog. The default for space is
        // "component", the same as transform_make's default.
        this += spec("read_bone_transform", "sensor", listOf(port("pose", "pose", true)), listOf(port("transform", "transform")), defaults("bone_name" to "", "space" to "component"))
        // An input and an output may share a name: root_motion appears on both sides here, as
        // value does on write_runtime_state and integrator, and delta does on slide_along_surface.
        this += spec("read_root_motion_delta", "sensor", listOf(port("root_motion", "any")), listOf(port("root_motion", "any")))
        this += spec("read_root_motion_config", "sensor", outputs = listOf(port("config", "any")))
        // The defaults key "animationName" is camelCase, unlike most keys here.
        // distance_match_time uses the same spelling and the same curve_type "LINEAR", so the two
        // keep the same names only if both are edited together.
        this += spec(
            "read_distance_curve",
            "sensor",
            outputs = listOf(port("curve", "animation_curve")),
            defaultParams = defaults("animationName" to "", "curve_type" to "LINEAR")
        )
        // json() stores the 0.0 default as a JSON number, not a string.
        this += spec(
            "read_curve",
            "sensor",
            outputs = listOf(port("value", "float")),
            defaultParams = defaults("name" to "", "default" to 0.0),
        )
        // The only default is the string "sync" under "prefix". read_parameter_channel also has a
        // "prefix" key, but with a different default.
        this += spec(
            "read_sync_marker_phase",
            "sensor",
            outputs = listOf(port("phase", "any")),
            defaultParams = defaults("prefix" to "sync"),
        )
        // The category strings in use are "sensor", "state", "utility", "source", "modifier" and
        // "output". spec() passes them through unchecked, so a misspelled category is stored as
        // written.
        this += spec("read_ik_environment", "sensor", outputs = listOf(port("ik_env", "ik_env")))
        this += spec("read_network_role", "sensor", outputs = listOf(port("role", "any")))
        this += spec("read_gameplay_tags", "sensor", outputs = listOf(port("tags", "any")))
        // Both input ports, tag and exact, have a defaults entry of the same name. make_vec3,
        // vec_lerp, path_smooth and player_speed_transition follow the same pairing of port name
        // with defaults key.
        this += spec("has_gameplay_tag", "sensor", listOf(port("tag", "any"), port("exact", "boolean")), listOf(port("weight", "float")), defaults("tag" to "", "exact" to false))
        // was_notify_triggered and is_notify_state_active declare the same "name" input port and
        // the same "name" default, and differ only in the name of their boolean output.
        this += spec("was_notify_triggered", "sensor", listOf(port("name", "any")), listOf(port("triggered", "boolean")), defaults("name" to ""))
        this += spec("is_notify_state_active", "sensor", listOf(port("name", "any")), listOf(port("active", "boolean")), defaults("name" to ""))

        // Runtime state and parameters.
        this += spec("read_runtime_state", "state", listOf(port("default", "any")), listOf(port("value", "any")), defaults("key" to "value"))
        // Both runtime state entries use the default key "value". write_runtime_state adds a
        // "clear" flag that defaults to false.
        this += spec("write_runtime_state", "state", listOf(port("value", "any"), port("default", "any")), listOf(port("value", "any")), defaults("key" to "value", "clear" to false))
        // Classed as "utility", while read_runtime_state above is "state" and the readers at the
        // top are "sensor".
        this += spec("read_graph_param", "utility", listOf(port("default", "any")), listOf(port("value", "any")), defaults("name" to ""))
        // The only spec in the "source" category, and it declares no inputs. json() turns its
        // parameter_names list into a JSON array of two strings. Kotlin allows the trailing commas
        // in these argument lists.
        this += spec(
            "damaged_animation_player",
            "source",
            outputs = listOf(port("animation", "pose")),
            defaultParams = defaults(
                "parameter_names" to listOf("damaged_type", "damaged_strength"),
                "default_animation" to "",
                "play_speed" to 1.0,
                "loop" to false,
                "in_transition_time" to 0.15,
                "out_transition_time" to 0.15,
                "inertial_interrupt" to false,
                "transition_mode" to "CROSS_FADE",
                "request_transition_mode" to "CROSS_FADE",
                "sync_group" to "",
                "sync_method" to "DO_NOT_SYNC",
                "sync_role" to "CAN_BE_LEADER",
                "override_position_as_leader" to false,
                "sync_marker_remap" to "",
                "clip_tag" to "",
                "strip_root_motion_pose_yaw" to false,
                "strip_root_motion_pose_yaw_bone" to "",
            ),
        )
        // The "names" input and the "channel" output are both typed "any". The prefix default is
        // kept separate from read_sync_marker_phase's default.
        this += spec("read_parameter_channel", "utility", listOf(port("names", "any")), listOf(port("channel", "any")), defaults("prefix" to ""))

        // Query, selection, signatures, and object helpers.
        this += spec("raycast", "sensor", listOf(port("start", "vector3"), port("end", "vector3"), port("collision_mask", "int")), listOf(port("hit", "collision_hit")), defaults("collision_mask" to 3, "debug_label" to ""))
        // This entry, raycast above and every probe, cast or test below that takes a
        // collision_mask port all default collision_mask to 3 and debug_label to the same value.
        // Each is a separate literal, so changing the shared value means editing every entry.
        this += spec("shape_cast", "sensor", listOf(port("capsule", "capsule"), port("start", "vector3"), port("delta", "vector3"), port("collision_mask", "int")), listOf(port("hit", "collision_hit")), defaults("collision_mask" to 3, "debug_label" to ""))
        // Unlike shape_cast, this sweep has no capsule input; it takes only start, delta and the
        // mask.
        this += spec("root_motion_sweep", "sensor", listOf(port("start", "vector3"), port("delta", "vector3"), port("collision_mask", "int")), listOf(port("hit", "collision_hit")), defaults("collision_mask" to 3, "debug_label" to ""))
        // This entry declares no defaults, so its default_params is an empty object.
        this += spec("slide_along_surface", "utility", listOf(port("delta", "vector3"), port("hit", "collision_hit"), port("normal", "vector3")), listOf(port("delta", "vector3")))
        // ground_probe and walkable_surface_probe share up_distance 0.25, down_distance 2.0 and
        // walkable_normal_y 0.7. project_to_surface also uses walkable_normal_y 0.7. Each of these
        // is a separate literal.
        this += spec("ground_probe", "sensor", listOf(port("origin", "vector3"), port("collision_mask", "int")), listOf(port("surface", "surface_hit")), defaults("up_distance" to 0.25, "down_distance" to 2.0, "walkable_normal_y" to 0.7, "collision_mask" to 3, "debug_label" to ""))
        // "samples" is an Int literal, so json() stores it as an integral number, not as 3.0.
        this += spec("walkable_surface_probe", "sensor", listOf(port("origin", "vector3"), port("forward", "vector3"), port("collision_mask", "int")), listOf(port("surfaces", "any")), defaults("distance" to 1.0, "samples" to 3, "up_distance" to 0.25, "down_distance" to 2.0, "walkable_normal_y" to 0.7, "collision_mask" to 3, "debug_label" to ""))
        // The obstacle output is typed "any". step_height_probe takes an "obstacle" input of the
        // same type, and both step template slice nodes take an "obstacle" or similar input.
        this += spec("forward_obstacle_probe", "sensor", listOf(port("origin", "vector3"), port("forward", "vector3"), port("move_dir_world", "vector3"), port("capsule", "capsule"), port("collision_mask", "int")), listOf(port("obstacle", "any")), defaults("distance" to 0.6, "forward_probe" to 0.6, "min_height" to 0.01, "max_height" to 1.25, "collision_mask" to 3, "debug_label" to ""))
        this += spec("clearance_test", "sensor", listOf(port("capsule", "capsule"), port("center", "vector3"), port("half_extents", "vector3"), port("collision_mask", "int")), listOf(port("clear", "boolean")), defaults("collision_mask" to 3, "debug_label" to ""))
        this += spec("headroom_test", "sensor", listOf(port("capsule", "capsule"), port("collision_mask", "int")), listOf(port("clear", "boolean")), defaults("extra_height" to 0.0, "collision_mask" to 3, "debug_label" to ""))
        // Declares no inputs at all, only defaults for mode and mask.
        this += spec("collision_mask_select", "utility", outputs = listOf(port("mask", "int")), defaultParams = defaults("mode" to "terrain_body", "mask" to 3))
        // Accepts the surface_hit type that ground_probe and project_to_surface declare as output.
        this += spec("step_height_probe", "utility", listOf(port("obstacle", "any"), port("surface", "surface_hit"), port("base_y", "float")), listOf(port("result", "any")))
        this += spec("project_to_surface", "sensor", listOf(port("point", "vector3"), port("direction", "vector3"), port("collision_mask", "int")), listOf(port("surface", "surface_hit")), defaults("distance" to 2.0, "walkable_only" to false, "walkable_normal_y" to 0.7, "collision_mask" to 3, "debug_label" to ""))
        this += spec("surface_frame", "utility", listOf(port("surface", "surface_hit"), port("normal", "vector3"), port("forward", "vector3")), listOf(port("frame", "any")))
        // make_vec3 gives each float component input a defaults entry of 0.0. break_vec3 below
        // returns the components through a single "any" port.
        this += spec("make_vec3", "utility", listOf(port("x", "float"), port("y", "float"), port("z", "float")), listOf(port("vector", "vector3")), defaults("x" to 0.0, "y" to 0.0, "z" to 0.0))
        this += spec("break_vec3", "utility", listOf(vec), listOf(port("components", "any")))
        this += spec("vec_length", "utility", listOf(vec), listOf(port("length", "float")))
        // The optional fallback vector is a separate input port, with no default entry.
        this += spec("vec_normalize", "utility", listOf(vec, port("fallback", "vector3")), listOf(port("vector", "vector3")))
        this += spec("vec_dot", "utility", listOf(port("a", "vector3"), port("b", "vector3")), listOf(port("dot", "float")))
        this += spec("vec_cross", "utility", listOf(port("a", "vector3"), port("b", "vector3")), listOf(port("vector", "vector3")))
        this += spec("vec_distance", "utility", listOf(port("a", "vector3"), port("b", "vector3")), listOf(port("distance", "float")))
        this += spec("vec_project", "utility", listOf(vec, port("onto", "vector3")), listOf(port("vector", "vector3")))
        this += spec("vec_project_on_plane", "utility", listOf(vec, port("normal", "vector3")), listOf(port("vector", "vector3")))
        this += spec("vec_lerp", "utility", listOf(port("a", "vector3"), port("b", "vector3"), port("alpha", "float")), listOf(port("vector", "vector3")), defaults("alpha" to 0.0))
        // Declares six vector3 inputs and no defaults, so its default_params is an empty object.
        this += spec("quat_from_axes", "utility", listOf(port("x_axis", "vector3"), port("y_axis", "vector3"), port("z_axis", "vector3"), port("tangent", "vector3"), port("normal", "vector3"), port("binormal", "vector3")), listOf(port("quat", "quaternion")))
        this += spec("quat_slerp", "utility", listOf(port("a", "quaternion"), port("b", "quaternion"), port("alpha", "float")), listOf(port("quat", "quaternion")))
        // The mask output is typed "any"; axis_mask_apply and root_motion_override_output take an
        // input of that name and type. Defaults: x, z and yaw are true, y is false.
        this += spec("axis_mask_make", "utility", listOf(port("x", "boolean"), port("y", "boolean"), port("z", "boolean"), port("yaw", "boolean")), listOf(port("mask", "any")), defaults("x" to true, "y" to false, "z" to true, "yaw" to true))
        this += spec("axis_mask_apply", "utility", listOf(port("mask", "any"), vec), listOf(port("vector", "vector3")))
        this += spec("quat_to_euler", "utility", listOf(port("quat", "quaternion")), listOf(port("euler", "vector3")))
        this += spec("euler_to_quat", "utility", listOf(port("euler", "vector3")), listOf(port("quat", "quaternion")))
        // The space default "component" matches read_bone_transform.
        this += spec("transform_make", "utility", listOf(port("position", "vector3"), port("rotation", "quaternion"), port("scale", "vector3")), listOf(port("transform", "transform")), defaults("space" to "component"))
        this += spec("transform_break", "utility", listOf(port("transform", "transform")), listOf(port("components", "any")))
        this += spec("transform_point", "utility", listOf(port("transform", "transform"), port("point", "vector3")), listOf(port("point", "vector3")))
        this += spec("inverse_transform_point", "utility", listOf(port("transform", "transform"), port("point", "vector3")), listOf(port("point", "vector3")))
        // The space conversions default "from" to "world" and "to" to "component".
        this += spec("space_convert_position", "utility", listOf(port("position", "vector3")), listOf(port("position", "vector3")), defaults("from" to "world", "to" to "component"))
        this += spec("space_convert_rotation", "utility", listOf(port("rotation", "quaternion")), listOf(port("rotation", "quaternion")), defaults("from" to "world", "to" to "component"))
        // make_path defaults space to "world", unlike transform_make's "component".
        this += spec("make_path", "utility", listOf(port("points", "any"), port("start", "vector3"), port("end", "vector3")), listOf(port("path", "path")), defaults("space" to "world"))
        this += spec("append_path_point", "utility", listOf(path, port("point", "any"), port("point_world", "vector3"), port("normal_world", "vector3")), listOf(port("path", "path")))
        this += spec("path_closest_point", "utility", listOf(path, port("point", "vector3")), listOf(port("result", "any")))
        this += spec("path_tangent", "utility", listOf(path, port("progress", "float")), listOf(port("tangent", "vector3")))
        // iterations is both an int input port and an Int default of 1.
        this += spec("path_smooth", "utility", listOf(path, port("iterations", "int")), listOf(port("path", "path")), defaults("iterations" to 1))
        // "samples" exists only as a defaults entry, with no input port of that name.
        this += spec("bezier_segment", "utility", listOf(port("p0", "vector3"), port("p1", "vector3"), port("p2", "vector3"), port("p3", "vector3"), port("start", "vector3"), port("end", "vector3")), listOf(port("path", "path")), defaults("samples" to 8))
        // Its defaults carry a "score" key, which sort_candidates names as its default sort key.
        this += spec("make_candidate", "utility", listOf(port("surface", "surface_hit"), port("target", "vector3"), port("metadata", "any")), listOf(port("candidate", "candidate")), defaults("score" to 0.0, "reason" to "", "walkable" to true, "clearance" to true, "height_delta" to 0.0, "signature" to ""))
        // distance_weight and height_weight default to -1.0, while angle_weight and both bonuses
        // default to 1.0. json() keeps the sign as part of the JSON number.
        this += spec("score_candidate", "utility", listOf(candidate, port("origin", "vector3"), port("forward", "vector3")), listOf(port("candidate", "candidate")), defaults("distance_weight" to -1.0, "height_weight" to -1.0, "angle_weight" to 1.0, "walkable_bonus" to 1.0, "clearance_bonus" to 1.0))
        this += spec("blend_scores", "utility", listOf(port("terms", "any"), port("base", "float")), listOf(port("score", "any")))
        this += spec("reject_recent_candidate", "state", listOf(candidate, port("complete", "boolean")), listOf(port("result", "any")), defaults("window_seconds" to 0.5))
        // filter_candidates defaults mode to "MAP_KEY_BOOLEAN_TRUE". sort_candidates below
        // defaults mode to "MAP_KEY_NUMERIC", key to "score" and descending to true.
        this += spec("filter_candidates", "utility", listOf(port("items", "any"), port("expected", "any"), port("min", "any"), port("max", "any")), listOf(port("items", "any")), defaults("mode" to "MAP_KEY_BOOLEAN_TRUE", "key" to ""))
        this += spec("sort_candidates", "utility", listOf(port("items", "any")), listOf(port("items", "any")), defaults("mode" to "MAP_KEY_NUMERIC", "key" to "score", "descending" to true))
        this += spec("select_candidate", "utility", listOf(port("items", "any"), port("fallback", "any")), listOf(port("value", "any")))
        // target_latch is a "state" node with tolerance 0.15 and expiry_seconds 0.25.
        this += spec("target_latch", "state", listOf(candidate, port("reset", "boolean")), listOf(port("result", "any")), defaults("tolerance" to 0.15, "expiry_seconds" to 0.25))
        this += spec("signature_hash", "utility", listOf(anyIn), listOf(port("hash", "any")))

        // Temporal state blocks.
        this += spec("edge_trigger", "state", listOf(port("signal", "boolean")), listOf(port("triggered", "boolean")), defaults("edge" to "rising", "initial" to false))
        // hold_last_valid and latch below both reuse the shared anyIn port alongside their own
        // valid or condition, fallback and reset inputs.
        this += spec("hold_last_valid", "state", listOf(anyIn, port("valid", "boolean"), port("fallback", "any"), port("reset", "boolean")), listOf(port("value", "any")), defaults("hold_when_invalid" to true))
        // json(null) turns the "initial" default into a JSON null member, not an absent key.
        this += spec("prev_value", "state", listOf(anyIn, port("reset", "boolean")), listOf(port("previous", "any")), defaults("initial" to null))
        this += spec("latch", "state", listOf(port("condition", "boolean"), anyIn, port("fallback", "any"), port("reset", "boolean")), listOf(port("state", "any")), defaults("timeout_seconds" to 0.0))
        // enter_threshold defaults to 1.0 and exit_threshold to 0.0.
        this += spec("hysteresis", "state", listOf(port("value", "float")), listOf(port("state", "any")), defaults("enter_threshold" to 1.0, "exit_threshold" to 0.0))
        // debounce and cooldown below both default their duration to 0.0.
        this += spec("debounce", "state", listOf(port("signal", "boolean")), listOf(port("state", "any")), defaults("duration_seconds" to 0.0))
        this += spec("cooldown", "state", listOf(port("trigger", "boolean")), listOf(port("state", "any")), defaults("cooldown_seconds" to 0.0))
        this += spec("timer", "state", listOf(port("active", "boolean"), port("reset", "boolean")), listOf(port("time", "any")), defaults("reset_on_false" to true))
        this += spec("phase_window", "utility", listOf(port("phase", "float"), port("start", "float"), port("end", "float")), listOf(port("window", "any")))
        // cycle_duration defaults to 1.0, with the play rate bounds at 0.25 and 3.0.
        this += spec("phase_play_rate", "utility", listOf(port("phase", "float"), port("target_phase", "float"), port("remaining_time", "float")), listOf(port("play_rate", "any")), defaults("cycle_duration" to 1.0, "min_play_rate" to 0.25, "max_play_rate" to 3.0))
        // The scale bounds default to 0.5 and 2.0, narrower than stride_scale_output's min_scale
        // 0.0 and max_scale 4.0.
        this += spec("stride_scale_from_target", "utility", listOf(port("target_distance", "float"), port("animated_distance", "float")), listOf(port("stride_scale", "any")), defaults("min_scale" to 0.5, "max_scale" to 2.0))
        // previous_time is both a float input port and a default of -1.0. This is the only spec
        // that outputs the distance_match_result type.
        this += spec("distance_match_time", "state", listOf(port("distance_traveled", "float"), port("play_rate_clamp", "any"), port("previous_time", "float")), listOf(port("result", "distance_match_result")), defaults("animationName" to "", "curve_type" to "LINEAR", "previous_time" to -1.0))
        // The sample_time_command output matches sample_time_output's command input. That output
        // repeats the scope, blend_alpha, source and priority defaults and adds enabled, clear and
        // clear_on_disable.
        this += spec(
            "sample_time_override",
            "utility",
            listOf(port("sample_time", "float"), port("phase", "float")),
            listOf(port("command", "sample_time_command")),
            defaults("scope" to "", "blend_alpha" to 1.0, "source" to "", "priority" to 0, "reason" to ""),
        )
        // smooth_damp, ema_filter and rate_limit are "state" nodes with any-typed values; each has
        // one numeric default.
        this += spec("smooth_damp", "state", listOf(port("current", "any"), port("target", "any")), listOf(port("value", "any")), defaults("smooth_time" to 0.1))
        this += spec("ema_filter", "state", listOf(anyIn), listOf(port("value", "any")), defaults("alpha" to 0.2))
        this += spec("rate_limit", "state", listOf(anyIn), listOf(port("value", "any")), defaults("rate_per_second" to 1.0))
        // value is both a float input and the float output. initial defaults to 0.0.
        this += spec("integrator", "state", listOf(port("rate", "float"), port("value", "float"), port("reset", "boolean")), listOf(port("value", "float")), defaults("initial" to 0.0))

        // Priority and single-writer blocks.
        this += spec("priority_select", "utility", listOf(port("items", "any"), port("fallback", "any")), listOf(port("value", "any")))
        // Like latch, expiry_window defaults timeout_seconds to 0.0.
        this += spec("expiry_window", "state", listOf(anyIn, port("valid", "boolean"), port("reset", "boolean"), port("fallback", "any")), listOf(port("state", "any")), defaults("timeout_seconds" to 0.0))
        // scope defaults to the literal string "default".
        this += spec("single_writer_resolver", "utility", listOf(port("writers", "any")), listOf(port("result", "any")), defaults("scope" to "default"))
        // The foot_lock type is produced here and by both step template foot_lock nodes, and is
        // consumed by foot_lock_output. "lock" is the name of both a boolean input and the output.
        this += spec("foot_lock", "state", listOf(port("target", "transform"), port("target_position", "vector3"), port("lock", "boolean"), port("release", "boolean"), port("alpha", "float")), listOf(port("lock", "foot_lock")), defaults("side" to "", "preserve_existing" to true, "release_policy" to "manual"))
        // Every "modifier" spec in the catalog has an inputPose input of type pose and a single
        // output named "pose" of type pose. The pelvis_bone_name default "pelvis" equals
        // support_geometry_output's vertical_owner default.
        this += spec("pelvis_offset", "modifier", listOf(port("inputPose", "pose"), port("offset", "vector3"), port("alpha", "float")), listOf(port("pose", "pose")), defaults("pelvis_bone_name" to "pelvis", "mode" to "additive", "space" to "component", "alpha" to 1.0))
        this += spec("preserve_world_transform", "modifier", listOf(port("pose", "pose"), port("inputPose", "pose"), port("target", "transform")), listOf(port("pose", "pose")), defaults("bone_name" to "", "alpha" to 1.0))
        this += spec("foot_align_to_surface", "utility", listOf(port("transform", "transform"), port("surface", "surface_hit"), port("position", "vector3"), port("normal", "vector3"), port("forward", "vector3")), listOf(port("transform", "transform")))
        // Produces the ik_target_command type that ik_target_output consumes.
        this += spec("ik_target_from_surface", "utility", listOf(port("surface", "surface_hit"), port("position", "vector3"), port("offset", "vector3"), port("rotation", "quaternion")), listOf(port("target", "ik_target_command")), defaults("side" to "", "alpha" to 1.0, "source" to "", "priority" to 0))
        this += spec("foot_planted_detector", "state", listOf(port("surface", "surface_hit"), port("alpha", "float"), port("grounded", "boolean")), listOf(port("state", "any")), defaults("side" to "", "threshold" to 0.8))
        // Declares no defaults, so its default_params is an empty object.
        this += spec("two_bone_ik", "modifier", listOf(port("inputPose", "pose")), listOf(port("pose", "pose")))
        // Both the "to" and "space" keys default to "local".
        this += spec("pose_space_convert", "utility", listOf(port("pose", "pose"), port("inputPose", "pose")), listOf(port("pose", "pose")), defaults("to" to "local", "space" to "local"))
        this += spec("pose_cache", "state", listOf(port("pose", "pose"), anyIn), listOf(port("cache", "any")), defaults("key" to "pose", "write" to true))
        this += spec("root_bone_warp", "modifier", listOf(port("pose", "pose"), port("inputPose", "pose"), port("target", "vector3")), listOf(port("pose", "pose")), defaults("bone_name" to "root", "alpha" to 1.0))
        // inputPose is required. Every other input has a defaults entry with the same name.
        this += spec("player_speed_transition", "modifier", listOf(port("inputPose", "pose", true), port("speed_id", "any"), port("start_multiplier", "float"), port("end_multiplier", "float"), port("duration_seconds", "float"), port("enabled", "boolean")), listOf(port("pose", "pose")), defaults("speed_id" to "default", "start_multiplier" to 0.6, "end_multiplier" to 1.0, "duration_seconds" to 0.3, "enabled" to true))
        // The entity_height_command output matches entity_height_override_output's command input,
        // which repeats the keep_top, smooth_seconds, source and priority defaults.
        this += spec(
            "capsule_height_plan",
            "utility",
            listOf(
                port("capsule", "capsule"),
                port("height_delta", "float"),
                port("delta", "float"),
                port("headroom_clear", "boolean"),
            ),
            listOf(port("command", "entity_height_command")),
            defaults("keep_top" to true, "smooth_seconds" to 0.0, "source" to "", "priority" to 0),
        )

        // Typed output adapters.
        this += spec(
            "root_motion_override_output",
            "output",
            listOf(
                port("command", "root_motion_command"),
                port("delta", "vector3"),
                path,
                port("axis_mask", "any"),
            ),
            listOf(port("active", "boolean")),
            defaults("enabled" to true, "clear" to false, "clear_on_disable" to true, "source" to "", "priority" to 0),
        )
        // All freeze flags and custom_sweep default to false. max_step_height is an input port
        // here, with no defaults entry.
        this += spec(
            "movement_constraint_output",
            "output",
            listOf(port("constraint", "movement_constraint"), port("max_step_height", "float")),
            listOf(port("active", "boolean")),
            defaults(
                "enabled" to true,
                "clear" to false,
                "clear_on_disable" to true,
                "suppress_vanilla_step_up" to false,
                "freeze_x" to false,
                "freeze_y" to false,
                "freeze_z" to false,
                "custom_sweep" to false,
                "source" to "",
                "priority" to 0,
            ),
        )
        // foot_lock_output and ik_target_output declare identical default keys and values, and
        // neither has a priority key.
        this += spec(
            "foot_lock_output",
            "output",
            listOf(port("lock", "foot_lock")),
            listOf(port("active", "boolean")),
            defaults("enabled" to true, "clear" to false, "clear_on_disable" to true, "clear_missing" to true, "side" to "", "source" to ""),
        )
        // The step-up slice gathers many typed facts into one "any" output. duration_seconds is
        // both an input port and a default of 0.5, and source defaults to
        // "locomotion.step_up.biped".
        this += spec(
            "step_up_template_slice",
            "utility",
            listOf(
                port("motion", "any"),
                port("obstacle", "any"),
                port("height", "any"),
                candidate,
                port("latch", "any"),
                port("start_ground", "vector3"),
                port("target_ground", "vector3"),
                port("edge_world", "vector3"),
                port("edge_distance", "float"),
                port("height_delta", "float"),
                port("path_version", "int"),
                port("front_effector_id", "any"),
                port("rear_effector_id", "any"),
                port("speed_hint", "float"),
                port("duration_seconds", "float"),
                port("target_hold_ticks_remaining", "int"),
                port("recent_rejected", "boolean"),
                port("entry_lock_active", "boolean"),
                port("movement_window_active", "boolean"),
            ),
            listOf(port("slice", "any")),
            defaults(
                "target_y_margin" to 0.05,
                "tight_collision_planar_backoff" to 0.3,
                "duration_seconds" to 0.5,
                "max_step_height" to 0.6,
                "source" to "locomotion.step_up.biped",
            ),
        )
        // The only default is enabled; unlike most outputs, there are no clear or clear_on_disable
        // keys.
        this += spec(
            "step_up_template_command_output",
            "output",
            listOf(port("slice", "any")),
            listOf(port("active", "boolean")),
            defaults("enabled" to true),
        )
        // The slice input is typed "any", so the declared types do not tell a step-up slice from a
        // step-down slice.
        this += spec(
            "step_up_template_path",
            "utility",
            listOf(port("slice", "any")),
            listOf(path),
        )
        // The side input is typed "any" and has no default, unlike the "side" defaults on
        // foot_lock and foot_lock_output.
        this += spec(
            "step_up_template_foot_lock",
            "utility",
            listOf(port("slice", "any"), port("side", "any")),
            listOf(port("lock", "foot_lock")),
        )
        // Produces the ik_target_command type consumed by ik_target_output.
        this += spec(
            "step_up_template_ik_target",
            "utility",
            listOf(port("slice", "any"), port("side", "any")),
            listOf(port("target", "ik_target_command")),
        )
        // The envelope output is typed "any", the same as the input of the legacy
        // mesh_offset_output.
        this += spec(
            "step_up_template_mesh_envelope",
            "utility",
            listOf(port("slice", "any")),
            listOf(port("envelope", "any")),
        )
        // Like the other step-up template readers, this entry takes only the slice and declares no
        // defaults.
        this += spec(
            "step_up_template_stair_path_state",
            "utility",
            listOf(port("slice", "any")),
            listOf(port("state", "any")),
        )
        // Compared with the step-up slice, this slice takes lower_support and contact_window
        // instead of obstacle and height, and adds collision_half_length and
        // remaining_contact_fraction. It has no duration_seconds port, and its defaults use press
        // and slope durations.
        this += spec(
            "step_down_template_slice",
            "utility",
            listOf(
                port("motion", "any"),
                port("lower_support", "any"),
                port("contact_window", "any"),
                candidate,
                port("latch", "any"),
                port("start_ground", "vector3"),
                port("target_ground", "vector3"),
                port("edge_world", "vector3"),
                port("edge_distance", "float"),
                port("height_delta", "float"),
                port("path_version", "int"),
                port("front_effector_id", "any"),
                port("rear_effector_id", "any"),
                port("speed_hint", "float"),
                port("target_hold_ticks_remaining", "int"),
                port("contact_window_active", "boolean"),
                port("movement_window_active", "boolean"),
                port("collision_half_length", "float"),
                port("remaining_contact_fraction", "float"),
            ),
            listOf(port("slice", "any")),
            defaults(
                "press_duration_sec" to 0.3,
                "slope_duration_sec" to 0.3,
                "max_step_drop" to 0.6,
                "source" to "locomotion.step_down.biped",
            ),
        )
        // Mirrors step_up_template_command_output, with enabled as its only default.
        this += spec(
            "step_down_template_command_output",
            "output",
            listOf(port("slice", "any")),
            listOf(port("active", "boolean")),
            defaults("enabled" to true),
        )
        // The step-down template readers below mirror the step-up readers port for port.
        this += spec(
            "step_down_template_path",
            "utility",
            listOf(port("slice", "any")),
            listOf(path),
        )
        // Takes the slice and an "any" side and returns the foot_lock type.
        this += spec(
            "step_down_template_foot_lock",
            "utility",
            listOf(port("slice", "any"), port("side", "any")),
            listOf(port("lock", "foot_lock")),
        )
        // Takes the slice and an "any" side and returns ik_target_command.
        this += spec(
            "step_down_template_ik_target",
            "utility",
            listOf(port("slice", "any"), port("side", "any")),
            listOf(port("target", "ik_target_command")),
        )
        // Returns an "any" envelope, like its step-up counterpart.
        this += spec(
            "step_down_template_mesh_envelope",
            "utility",
            listOf(port("slice", "any")),
            listOf(port("envelope", "any")),
        )
        // Returns an "any" state and declares no defaults.
        this += spec(
            "step_down_template_stair_path_state",
            "utility",
            listOf(port("slice", "any")),
            listOf(port("state", "any")),
        )
        // mode and threshold are both input ports and defaults, "compare_only" and 0.05.
        this += spec(
            "template_comparison",
            "utility",
            listOf(
                port("facade", "any"),
                port("template", "any"),
                port("facade_path", "path"),
                port("template_path", "path"),
                port("mode", "any"),
                port("threshold", "float"),
            ),
            listOf(port("comparison", "any")),
            defaults("mode" to "compare_only", "threshold" to 0.05, "source" to "stair_template_comparison"),
        )
        // Takes the comparison output of template_comparison and defaults lifetime_seconds to
        // 0.25.
        this += spec(
            "template_comparison_debug",
            "utility",
            listOf(port("comparison", "any")),
            listOf(port("debug", "any")),
            defaults("source" to "stair_template_overlay", "lifetime_seconds" to 0.25),
        )
        // Every spec of category "output" declares a single boolean output named "active".
        this += spec(
            "ik_target_output",
            "output",
            listOf(port("target", "ik_target_command")),
            listOf(port("active", "boolean")),
            defaults("enabled" to true, "clear" to false, "clear_on_disable" to true, "clear_missing" to true, "side" to "", "source" to ""),
        )
        // vertical_owner defaults to "pelvis", the same string as pelvis_offset's
        // pelvis_bone_name.
        this += spec(
            "support_geometry_output",
            "output",
            listOf(port("geometry", "any")),
            listOf(port("active", "boolean")),
            defaults("enabled" to true, "vertical_owner" to "pelvis", "source" to ""),
        )
        // The min and max defaults are 0.0 and 10.0.
        this += spec(
            "play_rate_output",
            "output",
            listOf(port("command", "play_rate_command"), port("play_rate", "float")),
            listOf(port("active", "boolean")),
            defaults("enabled" to true, "clear" to false, "clear_on_disable" to true, "scope" to "", "min" to 0.0, "max" to 10.0, "source" to "", "priority" to 0),
        )
        // Takes a command plus two separate float ports, scale and stride_scale. mode defaults to
        // "manual".
        this += spec(
            "stride_scale_output",
            "output",
            listOf(
                port("command", "stride_scale_command"),
                port("scale", "float"),
                port("stride_scale", "float"),
            ),
            listOf(port("active", "boolean")),
            defaults("enabled" to true, "clear" to false, "clear_on_disable" to true, "scope" to "", "mode" to "manual", "min_scale" to 0.0, "max_scale" to 4.0, "source" to "", "priority" to 0),
        )
        // The scope, blend_alpha, source and priority defaults match sample_time_override.
        this += spec(
            "sample_time_output",
            "output",
            listOf(
                port("command", "sample_time_command"),
                port("sample_time", "float"),
                port("phase", "float"),
            ),
            listOf(port("active", "boolean")),
            defaults("enabled" to true, "clear" to false, "clear_on_disable" to true, "scope" to "", "blend_alpha" to 1.0, "source" to "", "priority" to 0),
        )
        // Takes a command plus separate height_delta and target_height floats.
        this += spec(
            "entity_height_override_output",
            "output",
            listOf(
                port("command", "entity_height_command"),
                port("height_delta", "float"),
                port("target_height", "float"),
            ),
            listOf(port("active", "boolean")),
            defaults("enabled" to true, "clear" to false, "clear_on_disable" to true, "keep_top" to true, "smooth_seconds" to 0.0, "source" to "", "priority" to 0),
        )
        // prediction defaults to "server", and network_prediction_output below defaults authority
        // to "server".
        this += spec(
            "gameplay_event_output",
            "output",
            listOf(port("event", "gameplay_event_command"), port("payload", "any")),
            listOf(port("active", "boolean")),
            defaults("enabled" to true, "emit" to true, "tag" to "", "prediction" to "server", "source" to ""),
        )
        this += spec(
            "network_prediction_output",
            "output",
            listOf(port("channel", "prediction_channel"), port("names", "any")),
            listOf(port("active", "boolean")),
            defaults("enabled" to true, "authority" to "server", "preserve_local" to false, "timeout_seconds" to 0.0, "source" to ""),
        )
        // The color default is an Int literal, so json() stores it as a JSON integer.
        this += spec(
            "debug_draw_output",
            "output",
            listOf(port("debug", "debug_geometry"), port("points", "any")),
            listOf(port("active", "boolean")),
            defaults("enabled" to true, "emit" to true, "color" to -1, "lifetime_seconds" to 0.0, "source" to ""),
        )
        // stage defaults to "graph", and there are separate reason and throttle_key defaults.
        this += spec(
            "telemetry_output",
            "output",
            listOf(port("event", "telemetry_event"), port("values", "any")),
            listOf(port("active", "boolean")),
            defaults("enabled" to true, "emit" to true, "stage" to "graph", "reason" to "", "throttle_key" to "", "lifetime_seconds" to 0.0, "source" to ""),
        )
        // Reuses the shared path port. "active" is both a defaults key (false) and the output port
        // name.
        this += spec(
            "locomotion_state_output",
            "output",
            listOf(port("state", "locomotion_state"), path, port("metadata", "any")),
            listOf(port("active", "boolean")),
            defaults("enabled" to true, "clear" to false, "clear_on_disable" to true, "active" to false, "phase" to "", "progress" to 0.0, "source" to ""),
        )
        // Marked legacy. It passes no defaults, so its default_params is an empty object.
        this += spec("mesh_offset_output", "output", listOf(port("envelope", "any")), listOf(port("active", "boolean")), legacy = true)
        // Legacy and with no inputs. Its only defaults are group_name and enabled.
        this += spec("sync_phase_output", "output", outputs = listOf(port("active", "boolean")), defaultParams = defaults("group_name" to "", "enabled" to true), legacy = true)
    }

    /**
     * Matches only the full prefixed key: "sparkcore:raycast" finds its spec, while the bare
     * "raycast" or any unknown id returns null. No prefix is added here.
     */
    fun getNodeSpec(implId: String): NodeSpecDto? = specs[implId]
    /**
     * Builds a new list on each call, sorted by plain String comparison of implId. For example,
     * "sparkcore:axis_mask_apply" comes before "sparkcore:axis_mask_make". The keys are unique, so
     * no two entries tie.
     */
    fun getAllNodeSpecs(): List<NodeSpecDto> = specs.values.sortedBy { it.implId }
}
