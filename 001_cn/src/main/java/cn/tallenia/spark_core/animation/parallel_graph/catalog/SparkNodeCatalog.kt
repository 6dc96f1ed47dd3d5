/*
 * Defines a fixed catalog of animation-graph node specs keyed by implementation id. Each spec
 * pairs a category string, typed input and output ports, a Gson JsonObject of default parameters,
 * a list of required parameter names and a map that pairs alternate parameter spellings. The
 * catalog is filled once, when the object initializes, by nodeSpec calls inside buildMap, and is
 * only read after that. getNodeSpec and getAllNodeSpecs look here before PrimitiveNodeCatalog, so
 * a local id hides the same id there. exportNodeSpecsJson serializes the merged, id-sorted list.
 */
package cn.tallenia.spark_core.animation.parallel_graph.catalog

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/**
 * As a Kotlin object, its properties initialize once and in declaration order during JVM class
 * initialization. The JVM runs that on one thread while other threads wait, so every first caller
 * of getNodeSpec sees the finished map. Everything from gson through defaultParamBuilders is built
 * at that moment, including every default JsonObject.
 */
public object SparkNodeCatalog {

    /**
     * Built with no options, so toJson writes compact single-line text, escapes HTML-sensitive
     * characters such as < and >, and skips object members whose value is JSON null.
     */
    private val gson: Gson = GsonBuilder().create()
    /**
     * Gson's shared JsonNull singleton, used as the default for parameters that have no value yet.
     * It is declared above nodeSpecMap so that it has already been assigned when the map's
     * initializer reads it.
     */
    val jsonNull: JsonElement = JsonNull.INSTANCE

    /**
     * buildMap runs the lambda with a MutableMap receiver, which lets each bare nodeSpec call
     * below resolve to the extension and put into this map. The result keeps insertion order and
     * is exposed only as a read-only Map. Because nodeSpec uses put, registering the same id twice
     * would keep only the later spec. Ids are namespaced strings that getNodeSpec matches exactly.
     */
    private val nodeSpecMap: Map<String, NodeSpecDto> = buildMap {
        // Graph-level settings have no ports and the category settings. The single required name,
        // graph_id, is also a key of the default block, and its placeholder default is a non-empty
        // string. The shared_* members come in groups of target, kind and value, plus a space
        // member for directions. Each target defaults to clear, and any member with no default
        // value holds JSON null.
        nodeSpec("sparkcore:graph_settings", "settings", emptyList(), emptyList(), json = buildJsonObject {
            addProperty("graph_id", "spark_core:unknown")
            // Both log intervals default to 1.0 ticks and are stored as Double, so they serialize
            // as 1.0 rather than 1.
            addProperty("position_log_interval_ticks", 1.0)
            addProperty("rotation_log_interval_ticks", 1.0)
            addProperty("shared_owner_target", "clear")
            addProperty("shared_owner_value", "owner")
            addProperty("shared_locomotion_direction_target", "clear")
            addProperty("shared_locomotion_direction_kind", "world")
            // This member and the other JSON null defaults stay visible in default_params for
            // getNodeSpec callers, but the default gson drops them from exportNodeSpecsJson
            // output.
            add("shared_locomotion_direction_value", jsonNull)
            add("shared_locomotion_direction_space", jsonNull)
            addProperty("shared_locomotion_speed_target", "clear")
            addProperty("shared_locomotion_speed_kind", "metersPerSecond")
            add("shared_locomotion_speed_value", jsonNull)
            addProperty("shared_locomotion_facing_target", "clear")
            addProperty("shared_locomotion_facing_kind", "world")
            addProperty("shared_locomotion_facing_value", "f0001f0000000000000000000000000000000000000000,f00000f000000000000000000000000000000000000000")
            add("shared_locomotion_facing_space", jsonNull)
        }, required = listOf("graph_id"), treatEmptyStringRequiredPropertyAsMissing = true)
        // The clip source has one trigger input typed any and one pose output. Its defaults mix
        // snake_case keys such as animation_name and play_speed with camelCase keys such as
        // sourceModelIndex and inertialInterrupt. The required entry is animationName, which is
        // not itself a default key. The rename map pairs it with animation_name, the key the
        // defaults hold, so connecting the two goes through param_aliases.
        nodeSpec("sparkcore:clip", "source", listOf(port("trigger", "any")), listOf(port("pose", "pose")), json = buildJsonObject {
            addProperty("animation_name", "")
            addProperty("sourceModelIndex", 0.0)
            addProperty("sourceModelPath", "")
            addProperty("sourceModelType", "character")
            // Playback defaults are speed 1.0, mode once, and 0.1 for both the in and the out
            // transition time.
            addProperty("play_speed", 1.0)
            addProperty("playback_mode", "once")
            addProperty("in_transition_time", 0.1)
            addProperty("out_transition_time", 0.1)
            // inertialInterrupt and enableInertialInterrupt are separate keys, both true by
            // default, and each has its own rename pair.
            addProperty("inertialInterrupt", true)
            addProperty("enableInertialInterrupt", true)
            addProperty("transitionMode", "INHERIT")
            addProperty("requestTransitionMode", false)
            // The explicit-frame group, from useExplicitFrame through teleportToExplicitTime, is
            // off for a clip. sequence_evaluator below reuses these keys with useExplicitFrame and
            // teleportToExplicitTime switched on.
            addProperty("useExplicitFrame", false)
            addProperty("explicitFrame", 0.0)
            addProperty("explicitFrameRate", 30.0)
            addProperty("fixedSampleTime", true)
            addProperty("fixedSamplePhase", 0.0)
            addProperty("teleportToExplicitTime", false)
            addProperty("reinitializationBehavior", "NONE")
            // start_position, sync_group and clip_tag default to JSON null. The sync defaults that
            // follow, NormalizedTime and Any, reappear unchanged in sequence_evaluator,
            // blend_space_player and sync.
            add("start_position", jsonNull)
            add("sync_group", jsonNull)
            addProperty("sync_method", "NormalizedTime")
            addProperty("sync_role", "Any")
            addProperty("override_position_as_leader", false)
            addProperty("sync_marker_remap", false)
            add("clip_tag", jsonNull)
            addProperty("trigger_name", "default")
            addProperty("strip_root_motion_pose_yaw", false)
            addProperty("strip_root_motion_pose_yaw_bone", "spine")
        }, required = listOf("animationName"), propertyRenames = mapOf(
            "animationName" to "animation_name",
            "sourceModelIndex" to "source_model_index",
            "sourceModelPath" to "source_model_path",
            "sourceModelType" to "source_model_type",
            "playSpeed" to "play_speed",
            "playback_mode" to "playbackMode",
            "inTransitionTime" to "in_transition_time",
            "outTransitionTime" to "out_transition_time",
            "inertialInterrupt" to "inertial_interrupt",
            "enableInertialInterrupt" to "enable_inertial_interrupt",
            "transitionMode" to "transition_mode",
            "requestTransitionMode" to "request_transition_mode",
            "useExplicitFrame" to "use_explicit_frame",
            "explicitFrame" to "explicit_frame",
            "explicitFrameRate" to "explicit_frame_rate",
            "fixedSampleTime" to "fixed_sample_time",
            "fixedSamplePhase" to "fixed_sample_phase",
            "teleportToExplicitTime" to "teleport_to_explicit_time",
            "reinitializationBehavior" to "reinitialization_behavior",
            "startPosition" to "start_position",
            "syncGroup" to "sync_group",
            "syncMethod" to "sync_method",
            "syncRole" to "sync_role",
            "overridePositionAsLeader" to "override_position_as_leader",
            "syncMarkerRemap" to "sync_marker_remap",
            "clipTag" to "clip_tag",
            "trigger_name" to "triggerName",
            "stripRootMotionPoseYaw" to "strip_root_motion_pose_yaw",
            "stripRootMotionPoseYawBone" to "strip_root_motion_pose_yaw_bone"
        ))
        // The action slot is a pure source with no inputs and one pose output. Required slotId
        // reaches the default key slot_id only through the rename pair, and that default is an
        // empty string.
        nodeSpec("sparkcore:action_slot", "source", emptyList(), listOf(port("pose", "pose")), json = buildJsonObject {
            addProperty("slot_id", "")
        }, required = listOf("slotId"), propertyRenames = mapOf("slotId" to "slot_id"))
        // The section jump sits on a pose path, taking and emitting pose. Both required names are
        // camelCase, and a rename pairs each with the snake_case key the defaults hold: actionId
        // with action_id and sectionName with section_name. pack_id and trigger_key default to
        // JSON null, and trigger_edge to false.
        nodeSpec("sparkcore:action_section_jump", "modifier", listOf(port("pose", "pose")), listOf(port("pose", "pose")), json = buildJsonObject {
            addProperty("action_id", "")
            add("pack_id", jsonNull)
            addProperty("section_name", "")
            addProperty("trigger_edge", false)
            add("trigger_key", jsonNull)
        }, required = listOf("actionId", "sectionName"), propertyRenames = mapOf(
            "actionId" to "action_id",
            "packId" to "pack_id",
            "sectionName" to "section_name",
            "triggerEdge" to "trigger_edge",
            "triggerKey" to "trigger_key"
        ))
        // The sequence evaluator is a source with no input ports. Its defaults repeat the clip's
        // model, sampling, sync and root-motion-yaw keys but drop the playback, transition,
        // inertial and trigger keys. The rename map repeats the clip's pairs for the keys that
        // remain.
        nodeSpec("sparkcore:sequence_evaluator", "source", emptyList(), listOf(port("pose", "pose")), json = buildJsonObject {
            addProperty("animation_name", "")
            addProperty("sourceModelIndex", 0.0)
            addProperty("sourceModelPath", "")
            addProperty("sourceModelType", "character")
            // Unlike the clip, explicit-frame sampling and teleporting to the explicit time both
            // default to true here.
            addProperty("useExplicitFrame", true)
            addProperty("explicitFrame", 0.0)
            addProperty("explicitFrameRate", 30.0)
            addProperty("fixedSampleTime", true)
            addProperty("fixedSamplePhase", 0.0)
            addProperty("teleportToExplicitTime", true)
            addProperty("reinitializationBehavior", "NONE")
            add("start_position", jsonNull)
            add("sync_group", jsonNull)
            addProperty("sync_method", "NormalizedTime")
            addProperty("sync_role", "Any")
            addProperty("override_position_as_leader", false)
            addProperty("sync_marker_remap", false)
            add("clip_tag", jsonNull)
            addProperty("strip_root_motion_pose_yaw", false)
            addProperty("strip_root_motion_pose_yaw_bone", "spine")
        }, required = listOf("animationName"), propertyRenames = mapOf(
            "animationName" to "animation_name",
            "sourceModelIndex" to "source_model_index",
            "sourceModelPath" to "source_model_path",
            "sourceModelType" to "source_model_type",
            "useExplicitFrame" to "use_explicit_frame",
            "explicitFrame" to "explicit_frame",
            "explicitFrameRate" to "explicit_frame_rate",
            "fixedSampleTime" to "fixed_sample_time",
            "fixedSamplePhase" to "fixed_sample_phase",
            "teleportToExplicitTime" to "teleport_to_explicit_time",
            "reinitializationBehavior" to "reinitialization_behavior",
            "startPosition" to "start_position",
            "syncGroup" to "sync_group",
            "syncMethod" to "sync_method",
            "syncRole" to "sync_role",
            "overridePositionAsLeader" to "override_position_as_leader",
            "syncMarkerRemap" to "sync_marker_remap",
            "clipTag" to "clip_tag",
            "stripRootMotionPoseYaw" to "strip_root_motion_pose_yaw",
            "stripRootMotionPoseYawBone" to "strip_root_motion_pose_yaw_bone"
        ))
        // A constant source with a single float output named value and a matching value default of
        // 0.0. It has no required names or renames.
        nodeSpec("sparkcore:value", "source", emptyList(), listOf(port("value", "float")), json = buildJsonObject {
            addProperty("value", 0.0)
        })
        // Takes a boolean condition and outputs a float weight. weight starts at 0.0 and
        // transition_time at 0.3.
        nodeSpec("sparkcore:dynamic_weight", "modifier", listOf(port("condition", "boolean")), listOf(port("weight", "float")), json = buildJsonObject {
            addProperty("weight", 0.0)
            addProperty("transition_time", 0.3)
        })
        // not carries one boolean port in each direction and an invert flag that defaults to true.
        nodeSpec("sparkcore:not", "modifier", listOf(port("value", "boolean")), listOf(port("result", "boolean")), json = buildJsonObject {
            addProperty("invert", true)
        })
        // The nodes from add through or share one shape: two or three typed inputs, a single
        // result output, and constant_* defaults with no required names or renames. add's 0.0
        // addend and multiply's 1.0 multiplier are the additive and multiplicative identities.
        // Subtracting subtract's default 0.0 also leaves a value unchanged.
        nodeSpec("sparkcore:add", "modifier", listOf(port("a", "float"), port("b", "float")), listOf(port("result", "float")), json = buildJsonObject {
            addProperty("constant_addend", 0.0)
        })
        nodeSpec("sparkcore:subtract", "modifier", listOf(port("a", "float"), port("b", "float")), listOf(port("result", "float")), json = buildJsonObject {
            addProperty("constant_subtrahend", 0.0)
        })
        nodeSpec("sparkcore:multiply", "modifier", listOf(port("a", "float"), port("b", "float")), listOf(port("result", "float")), json = buildJsonObject {
            addProperty("constant_multiplier", 1.0)
        })
        // clamp and float_in_range both take value, min and max float ports and default their
        // constant range to 0.0..1.0. clamp outputs a float, while float_in_range outputs a
        // boolean.
        nodeSpec("sparkcore:clamp", "modifier", listOf(port("value", "float"), port("min", "float"), port("max", "float")), listOf(port("result", "float")), json = buildJsonObject {
            addProperty("constant_min", 0.0)
            addProperty("constant_max", 1.0)
        })
        // max defaults its second operand, constant_op_b, to 0.0. greater uses the same key and
        // number, while and and or use that key with false.
        nodeSpec("sparkcore:max", "modifier", listOf(port("a", "float"), port("b", "float")), listOf(port("result", "float")), json = buildJsonObject {
            addProperty("constant_op_b", 0.0)
        })
        nodeSpec("sparkcore:float_in_range", "modifier", listOf(port("value", "float"), port("min", "float"), port("max", "float")), listOf(port("result", "boolean")), json = buildJsonObject {
            addProperty("constant_min", 0.0)
            addProperty("constant_max", 1.0)
        })
        // select takes a boolean condition and two float branches, but only the false branch has a
        // default: constant_false_value 0.0.
        nodeSpec("sparkcore:select", "modifier", listOf(port("condition", "boolean"), port("true_value", "float"), port("false_value", "float")), listOf(port("result", "float")), json = buildJsonObject {
            addProperty("constant_false_value", 0.0)
        })
        nodeSpec("sparkcore:greater", "modifier", listOf(port("a", "float"), port("b", "float")), listOf(port("result", "boolean")), json = buildJsonObject {
            addProperty("constant_op_b", 0.0)
        })
        nodeSpec("sparkcore:and", "modifier", listOf(port("a", "boolean"), port("b", "boolean")), listOf(port("result", "boolean")), json = buildJsonObject {
            addProperty("constant_op_b", false)
        })
        nodeSpec("sparkcore:or", "modifier", listOf(port("a", "boolean"), port("b", "boolean")), listOf(port("result", "boolean")), json = buildJsonObject {
            addProperty("constant_op_b", false)
        })
        // The state machine source takes a trigger and outputs a pose. The whole machine is stored
        // as one JSON text in the required machine parameter, not as nested JsonObject members.
        nodeSpec("sparkcore:state_machine", "source", listOf(port("trigger", "any")), listOf(port("pose", "pose")), json = buildJsonObject {
            // The raw string keeps its backslashes, so the stored text is JSON whose inGraph and
            // outGraph fields are themselves JSON-encoded strings, and reading a state graph takes
            // two parses. The default holds one state, id 1 named Idle, with no transitions and no
            // any-state handles. Each of its two graphs has a clip node named node_evaluate_pose
            // playing idle and a node_sequence_output node with empty settings.
            addProperty("machine", """{"states":[{"id":"1","name":"Idle","inTransitionTime":0.1,"outTransitionTime":0.1,"inGraph":"{\"graph\":{\"nodes\":[{\"pin\":false,\"position\":null,\"declaredSize\":null,\"actualSize\":null,\"current\":{\"id\":\"sparkcore:clip!\",\"revision\":7},\"inputs\":[{\"type\":\"trigger\",\"bind\":null}],\"settings\":{\"clip\":{\"source_model_type\":\"character\",\"clip_duration_ticks\":20.0,\"animation_name\":\"idle\",\"play_speed\":1.0,\"playback_mode\":\"once\",\"in_transition_time\":0.1,\"out_transition_time\":0.1,\"stripRootMotionPoseYaw\":false,\"strip_root_motion_pose_yaw_bone\":\"spine\"}},\"id\":\"node_evaluate_pose\"},{\"pin\":false,\"position\":null,\"declaredSize\":null,\"actualSize\":null,\"current\":{\"id\":\"sparkcore:transition_pose_evaluator!\",\"revision\":1},\"inputs\":[],\"settings\":{\"transition_pose_evaluator\":{}},\"id\":\"node_sequence_output\"}],\"bridge_links\":[]}}","outGraph":"{\"graph\":{\"nodes\":[{\"pin\":false,\"position\":null,\"declaredSize\":null,\"actualSize\":null,\"current\":{\"id\":\"sparkcore:clip!\",\"revision\":7},\"inputs\":[{\"type\":\"trigger\",\"bind\":null}],\"settings\":{\"clip\":{\"source_model_type\":\"character\",\"clip_duration_ticks\":20.0,\"animation_name\":\"idle\",\"play_speed\":1.0,\"playback_mode\":\"once\",\"in_transition_time\":0.1,\"out_transition_time\":0.1,\"stripRootMotionPoseYaw\":false,\"strip_root_motion_pose_yaw_bone\":\"spine\"}},\"id\":\"node_evaluate_pose\"},{\"pin\":false,\"position\":null,\"declaredSize\":null,\"actualSize\":null,\"current\":{\"id\":\"sparkcore:transition_pose_evaluator!\",\"revision\":1},\"inputs\":[],\"settings\":{\"transition_pose_evaluator\":{}},\"id\":\"node_sequence_output\"}],\"bridge_links\":[]}}"}],"transitions":[],"any_state_handles":[]}""")
        }, required = listOf("machine"), propertyRenames = mapOf("trigger_name" to "triggerName"))
        // A pose source with no inputs and an empty default block. The graphs embedded in the
        // state machine default above each contain a node whose current id starts with this id.
        nodeSpec("sparkcore:transition_pose_evaluator", "source", emptyList(), listOf(port("pose", "pose")), json = buildJsonObject { })
        // The two-pose blend takes poseA, poseB and a float alpha and outputs a pose. Alpha
        // defaults bound it to 0.0..1.0, with scale 1.0, bias 0.0 and no smoothing.
        // linear_rotation_bones is a fresh empty JsonArray that no other spec shares. Here each
        // rename runs from the snake_case default key to a camelCase name.
        nodeSpec("sparkcore:blend_2", "blend", listOf(port("poseA", "pose"), port("poseB", "pose"), port("alpha", "float")), listOf(port("pose", "pose")), json = buildJsonObject {
            addProperty("alpha_source", "weight")
            addProperty("alpha_curve_name", "")
            addProperty("alpha_scale", 1.0)
            addProperty("alpha_bias", 0.0)
            addProperty("alpha_min", 0.0)
            addProperty("alpha_max", 1.0)
            addProperty("alpha_smooth_time", 0.0)
            addProperty("always_update_children", true)
            addProperty("reset_child_on_activation", false)
            addProperty("root_motion_source", "auto")
            add("linear_rotation_bones", JsonArray())
        }, propertyRenames = mapOf(
            "alpha_source" to "alphaSource",
            "alpha_curve_name" to "alphaCurveName",
            "alpha_scale" to "alphaScale",
            "alpha_bias" to "alphaBias",
            "alpha_min" to "alphaMin",
            "alpha_max" to "alphaMax",
            "alpha_smooth_time" to "alphaSmoothTime",
            "always_update_children" to "alwaysUpdateChildren",
            "reset_child_on_activation" to "resetChildOnActivation",
            "root_motion_source" to "rootMotionSource",
            "linear_rotation_bones" to "linearRotationBones"
        ))
        // A one-dimensional blend over pose0 and pose1, keyed to a parameter named move_forward.
        // input_min -1.0 and input_max 1.0 span an input range of width 2.0, and wrapping and both
        // smoothing times are off.
        nodeSpec("sparkcore:blend_1d", "blend", listOf(port("pose0", "pose"), port("pose1", "pose")), listOf(port("pose", "pose")), json = buildJsonObject {
            addProperty("blend_param", "move_forward")
            addProperty("wrap_input", false)
            addProperty("input_min", -1.0)
            addProperty("input_max", 1.0)
            addProperty("blend_param_smooth_time", 0.0)
            addProperty("weight_smooth_time", 0.0)
        }, propertyRenames = mapOf(
            "blend_param" to "blendParam",
            "wrap_input" to "wrapInput",
            "input_min" to "inputMin",
            "input_max" to "inputMax",
            "blend_param_smooth_time" to "blendParamSmoothTime",
            "weight_smooth_time" to "weightSmoothTime"
        ))
        // The blend space player has no input ports. Its required name, blend_space_id, is the
        // same key the defaults use, and that default is JSON null, so the defaults alone name no
        // blend space. notify_trigger_weight_threshold defaults to 0.5.
        nodeSpec("sparkcore:blend_space_player", "blend", emptyList(), listOf(port("pose", "pose")), json = buildJsonObject {
            add("blend_space_id", jsonNull)
            addProperty("play_speed", 1.0)
            addProperty("in_transition_time", 0.1)
            addProperty("out_transition_time", 0.1)
            add("clip_tag", jsonNull)
            addProperty("notify_trigger_mode", "WeightBasedSelection")
            addProperty("notify_trigger_weight_threshold", 0.5)
            add("sync_group", jsonNull)
            addProperty("sync_method", "NormalizedTime")
            addProperty("sync_role", "Any")
            addProperty("override_position_as_leader", false)
            addProperty("sync_marker_remap", false)
            addProperty("strip_root_motion_pose_yaw", false)
            addProperty("strip_root_motion_pose_yaw_bone", "spine")
        }, required = listOf("blend_space_id"), propertyRenames = mapOf(
            "blend_space_id" to "blendSpaceId",
            "play_speed" to "playSpeed",
            "in_transition_time" to "inTransitionTime",
            "out_transition_time" to "outTransitionTime",
            "clip_tag" to "clipTag",
            "notify_trigger_mode" to "notifyTriggerMode",
            "notify_trigger_weight_threshold" to "notifyTriggerWeightThreshold",
            "sync_group" to "syncGroup",
            "sync_method" to "syncMethod",
            "sync_role" to "syncRole",
            "override_position_as_leader" to "overridePositionAsLeader",
            "sync_marker_remap" to "syncMarkerRemap",
            "strip_root_motion_pose_yaw" to "stripRootMotionPoseYaw",
            "strip_root_motion_pose_yaw_bone" to "stripRootMotionPoseYawBone"
        ))
        // An enum pose selector with eight pose inputs, pose0 to pose7. default_port names the
        // first of them, enum_value starts at 0.0 and blend_time is JSON null.
        nodeSpec("sparkcore:blend_pose_by_enum", "blend", listOf(port("pose0", "pose"), port("pose1", "pose"), port("pose2", "pose"), port("pose3", "pose"), port("pose4", "pose"), port("pose5", "pose"), port("pose6", "pose"), port("pose7", "pose")), listOf(port("pose", "pose")), json = buildJsonObject {
            addProperty("enum_value", 0.0)
            addProperty("default_port", "pose0")
            add("blend_time", jsonNull)
            addProperty("always_update_children", false)
        }, propertyRenames = mapOf(
            "enum_value" to "enumValue",
            "default_port" to "defaultPort",
            "blend_time" to "blendTime",
            "always_update_children" to "alwaysUpdateChildren"
        ))
        // Eight pose inputs have eight matching weight keys, each defaulting to 1.0, so the
        // defaults weight every input equally. Each key pairs with a camelCase spelling, for
        // example pose3_weight with pose3Weight.
        nodeSpec("sparkcore:multi_way_blend", "blend", listOf(port("pose0", "pose"), port("pose1", "pose"), port("pose2", "pose"), port("pose3", "pose"), port("pose4", "pose"), port("pose5", "pose"), port("pose6", "pose"), port("pose7", "pose")), listOf(port("pose", "pose")), json = buildJsonObject {
            addProperty("pose0_weight", 1.0)
            addProperty("pose1_weight", 1.0)
            addProperty("pose2_weight", 1.0)
            addProperty("pose3_weight", 1.0)
            addProperty("pose4_weight", 1.0)
            addProperty("pose5_weight", 1.0)
            addProperty("pose6_weight", 1.0)
            addProperty("pose7_weight", 1.0)
        }, propertyRenames = mapOf(
            "pose0_weight" to "pose0Weight",
            "pose1_weight" to "pose1Weight",
            "pose2_weight" to "pose2Weight",
            "pose3_weight" to "pose3Weight",
            "pose4_weight" to "pose4Weight",
            "pose5_weight" to "pose5Weight",
            "pose6_weight" to "pose6Weight",
            "pose7_weight" to "pose7Weight"
        ))
        // A two-pose blend whose only parameter, v9_blend_profile_id, defaults to JSON null. It
        // has no required names or renames.
        nodeSpec("sparkcore:blend_with_profile", "blend", listOf(port("poseA", "pose"), port("poseB", "pose")), listOf(port("pose", "pose")), json = buildJsonObject {
            add("v9_blend_profile_id", jsonNull)
        })
        // The ports cover the base pose and only layer 0, while the defaults describe four layers,
        // 0 to 3, each with weight 1.0, mask full and mask_inverted false. The float port
        // layer0_weight and the default key layer0_weight share a name.
        nodeSpec("sparkcore:layered_blend", "blend", listOf(port("basePose", "pose"), port("layer0", "pose"), port("layer0_weight", "float")), listOf(port("pose", "pose")), json = buildJsonObject {
            addProperty("layer0_weight", 1.0)
            addProperty("layer1_weight", 1.0)
            addProperty("layer2_weight", 1.0)
            addProperty("layer3_weight", 1.0)
            addProperty("layer0_mask", "full")
            addProperty("layer1_mask", "full")
            addProperty("layer2_mask", "full")
            addProperty("layer3_mask", "full")
            addProperty("layer0_mask_inverted", false)
            addProperty("layer1_mask_inverted", false)
            addProperty("layer2_mask_inverted", false)
            addProperty("layer3_mask_inverted", false)
            addProperty("mesh_space_rotation_blend", false)
            addProperty("mesh_space_scale_blend", false)
            addProperty("root_motion_source", "auto")
        }, propertyRenames = mapOf(
            "layer0_weight" to "layer0Weight",
            "layer1_weight" to "layer1Weight",
            "layer2_weight" to "layer2Weight",
            "layer3_weight" to "layer3Weight",
            "layer0_mask" to "layer0Mask",
            "layer1_mask" to "layer1Mask",
            "layer2_mask" to "layer2Mask",
            "layer3_mask" to "layer3Mask",
            "layer0_mask_inverted" to "layer0MaskInverted",
            "layer1_mask_inverted" to "layer1MaskInverted",
            "layer2_mask_inverted" to "layer2MaskInverted",
            "layer3_mask_inverted" to "layer3MaskInverted",
            "mesh_space_rotation_blend" to "meshSpaceRotationBlend",
            "mesh_space_scale_blend" to "meshSpaceScaleBlend",
            "root_motion_source" to "rootMotionSource"
        ))
        // The layer mixer has ports base and entry0 but defaults for sixteen entry slots. The
        // block holds entry_count 1.0, eight keys for each of the sixteen slots and two trailing
        // keys: 1 + 128 + 2 = 131 members.
        nodeSpec("sparkcore:layer_mixer", "blend", listOf(port("base", "pose"), port("entry0", "pose")), listOf(port("pose", "pose")), json = buildJsonObject {
            addProperty("entry_count", 1.0)
            // Each pass writes the eight keys for one slot. For index 3 they are entry3_layer,
            // entry3_additive, entry3_weight_mode, entry3_condition, entry3_weight,
            // entry3_max_weight, entry3_mask and entry3_mask_inverted. Changing this bound without
            // the matching loop in the rename map would leave slot keys without a rename pair.
            for (index in 0 until 16) {
                addProperty("entry${index}_layer", 0.0)
                addProperty("entry${index}_additive", false)
                addProperty("entry${index}_weight_mode", "UseChildWeight")
                addProperty("entry${index}_condition", "")
                addProperty("entry${index}_weight", 1.0)
                addProperty("entry${index}_max_weight", 1.0)
                addProperty("entry${index}_mask", "full")
                addProperty("entry${index}_mask_inverted", false)
            }
            addProperty("root_motion_source", "auto")
            addProperty("force_update_entries", false)
        }, propertyRenames = buildMap<String, String> {
            // Renames for the 16 mixer entry slots
            put("entry_count", "entryCount")
            // Mirrors the default loop, giving each of the 128 slot keys a camelCase pair, for
            // example entry15_max_weight with entry15MaxWeight. With entry_count and the two
            // trailing keys, the map has 131 entries, one per default key.
            for (index in 0 until 16) {
                put("entry${index}_layer", "entry${index}Layer")
                put("entry${index}_additive", "entry${index}Additive")
                put("entry${index}_weight_mode", "entry${index}WeightMode")
                put("entry${index}_condition", "entry${index}Condition")
                put("entry${index}_weight", "entry${index}Weight")
                put("entry${index}_max_weight", "entry${index}MaxWeight")
                put("entry${index}_mask", "entry${index}Mask")
                put("entry${index}_mask_inverted", "entry${index}MaskInverted")
            }
            put("root_motion_source", "rootMotionSource")
            put("force_update_entries", "forceUpdateEntries")
        })
        // Orientation warp on an inputPose-to-pose path. direction_mode defaults to
        // MOVE_DIRECTION, and look_direction is JSON null. warp_bones and spine_weights are
        // comma-joined strings with two items each, and the blend in and out times are both 0.15.
        nodeSpec("sparkcore:orientation_warp", "modifier", listOf(port("inputPose", "pose")), listOf(port("pose", "pose")), json = buildJsonObject {
            addProperty("move_direction", "F000000000000000000000000000000000000000")
            add("look_direction", jsonNull)
            addProperty("direction_mode", "MOVE_DIRECTION")
            addProperty("rotation_interp_speed", 6.0)
            addProperty("max_rotation_rate", 180.0)
            addProperty("direction_change_threshold", 0.1)
            addProperty("warp_yaw", true)
            addProperty("warp_intensity", 1.0)
            addProperty("warp_bones", "spine,chest")
            addProperty("spine_weights", "0.15,0.25")
            addProperty("blend_in_time", 0.15)
            addProperty("blend_out_time", 0.15)
        }, propertyRenames = mapOf(
            "move_direction" to "moveDirection",
            "look_direction" to "lookDirection",
            "direction_mode" to "directionMode",
            "rotation_interp_speed" to "rotationInterpSpeed",
            "max_rotation_rate" to "maxRotationRate",
            "direction_change_threshold" to "directionChangeThreshold",
            "warp_yaw" to "warpYaw",
            "warp_intensity" to "warpIntensity",
            "warp_bones" to "warpBones",
            "spine_weights" to "spineWeights",
            "blend_in_time" to "blendInTime",
            "blend_out_time" to "blendOutTime"
        ))
        // A pose modifier whose defaults name the pelvis, foot and thigh bones, set
        // stride_scale_mode to AUTO with manual_stride_scale 1.0, and put direction_space at
        // FLOOR_SPACE. Direction-like values are kept as opaque strings, not arrays. Every default
        // key has a camelCase rename pair.
        nodeSpec("sparkcore:stride_warp", "modifier", listOf(port("inputPose", "pose")), listOf(port("pose", "pose")), json = buildJsonObject {
            addProperty("locomotion_direction", "F000000000000000000000000000000000000000")
            addProperty("locomotion_speed", 1.0)
            addProperty("animated_speed", 1.0)
            addProperty("stride_scale_mode", "AUTO")
            addProperty("manual_stride_scale", 1.0)
            addProperty("pelvis_bone", "pelvis")
            addProperty("pelvis_ik_foot_solver", "lower_limbs_only")
            addProperty("left_foot_bone", "leftFoot")
            addProperty("right_foot_bone", "rightFoot")
            addProperty("left_thigh_bone", "leftLeg")
            addProperty("right_thigh_bone", "rightLeg")
            addProperty("stride_warping_blend_alpha", 1.0)
            addProperty("floor_normal_direction", "F000000000000000000000000000000000000000")
            addProperty("gravity_direction", "F000000000000000000000000000000000000000")
            addProperty("direction_space", "FLOOR_SPACE")
            addProperty("compensate_ik_using_fk_thigh_rotation", false)
            addProperty("clamp_ik_using_fk_limits", false)
            addProperty("orient_stride_direction_using_floor_normal", true)
            addProperty("min_root_motion_speed_threshold", 0.01)
        }, propertyRenames = mapOf(
            "locomotion_direction" to "locomotionDirection",
            "locomotion_speed" to "locomotionSpeed",
            "animated_speed" to "animatedSpeed",
            "stride_scale_mode" to "strideScaleMode",
            "manual_stride_scale" to "manualStrideScale",
            "pelvis_bone" to "pelvisBone",
            "pelvis_ik_foot_solver" to "pelvisIKFootSolver",
            "left_foot_bone" to "leftFootBone",
            "right_foot_bone" to "rightFootBone",
            "left_thigh_bone" to "leftThighBone",
            "right_thigh_bone" to "rightThighBone",
            "stride_warping_blend_alpha" to "strideWarpingBlendAlpha",
            "floor_normal_direction" to "floorNormalDirection",
            "gravity_direction" to "gravityDirection",
            "direction_space" to "directionSpace",
            "compensate_ik_using_fk_thigh_rotation" to "compensateIKUsingFKThighRotation",
            "clamp_ik_using_fk_limits" to "clampIKUsingFKLimits",
            "orient_stride_direction_using_floor_normal" to "orientStrideDirectionUsingFloorNormal",
            "min_root_motion_speed_threshold" to "minRootMotionSpeedThreshold"
        ))
        // A pose modifier configured only by v9_config_id, which defaults to JSON null.
        nodeSpec("sparkcore:molang_modifier", "modifier", listOf(port("inputPose", "pose")), listOf(port("pose", "pose")), json = buildJsonObject {
            add("v9_config_id", jsonNull)
        })
        // Has no ports in either direction. play_rate_clamp is one comma-joined string, 0.5,2.0,
        // and previous_time starts at -1.0. As with clip, a rename pairs animationName with the
        // animation_name key the defaults hold.
        nodeSpec("sparkcore:advance_time_by_distance", "modifier", emptyList(), emptyList(), json = buildJsonObject {
            addProperty("animation_name", "")
            addProperty("distance_traveled", 0.0)
            addProperty("curve_type", "LINEAR")
            addProperty("play_rate_clamp", "0.5,2.0")
            addProperty("previous_time", -1.0)
        }, propertyRenames = mapOf(
            "animationName" to "animation_name",
            "distance_traveled" to "distanceTraveled",
            "curve_type" to "curveType",
            "play_rate_clamp" to "playRateClamp",
            "previous_time" to "previousTime"
        ))
        // The only spec with category subgraph. Its required sub_graph_id is a default key holding
        // an empty string, and param_bindings is also an empty string here rather than an object.
        nodeSpec("sparkcore:sub_graph", "subgraph", listOf(port("basePose", "pose")), listOf(port("pose", "pose")), json = buildJsonObject {
            addProperty("sub_graph_id", "")
            addProperty("param_bindings", "")
        }, required = listOf("sub_graph_id"), propertyRenames = mapOf(
            "sub_graph_id" to "subGraphId",
            "param_bindings" to "paramBindings"
        ))
        // The generic IK modifier stores its chain as JSON text in an ordinary string literal, so
        // the escaped quotes become plain quotes in the stored value. That text describes one FBIK
        // root on spine and one pass with 10 pull and 10 push iterations. The required name,
        // chain, is the only default key, and there are no renames.
        nodeSpec("sparkcore:ik", "modifier", listOf(port("inputPose", "pose")), listOf(port("pose", "pose")), json = buildJsonObject {
            addProperty("chain", "{\"id\":\"ik_chain\",\"type\":\"ik_chain\",\"tip\":\"tip\",\"roots\":[{\"type\":\"ik_fbik_root\",\"name\":\"spine\"}],\"passes\":[{\"type\":\"ik_fbik_pass\",\"propagationMode\":\"PARENT_TO_CHILD\",\"pullChainIterations\":10,\"pushChainIterations\":10}]}")
        }, required = listOf("chain"))
        // A FABRIK variant with the same chain parameter shape, but with an empty tip, an empty
        // roots list and an empty id.
        nodeSpec("sparkcore:fabrik_ik", "modifier", listOf(port("inputPose", "pose")), listOf(port("pose", "pose")), json = buildJsonObject {
            addProperty("chain", "{\"type\":\"fabrik_chain\",\"tip\":\"\",\"roots\":[],\"id\":\"\"}")
        }, required = listOf("chain"))
        // Writing the leg chain as a raw string gives the same plain-quote JSON text as the
        // escaped form above. pole_target_bone appears both inside the chain text and as its own
        // default, empty in both places.
        nodeSpec("sparkcore:leg_ik", "modifier", listOf(port("inputPose", "pose")), listOf(port("pose", "pose")), json = buildJsonObject {
            addProperty("chain", """{"type":"leg_chain","tip":"leftFoot","hip_bone":"leftLeg","knee_bone":"leftLegjnt1","pole_target_bone":"","roots":[],"id":""}""")
            addProperty("vertical_only_target", true)
            addProperty("pelvis_bone", "pelvis")
            addProperty("pole_target_bone", "")
            addProperty("pole_target_follow_chain", true)
        }, required = listOf("chain"), propertyRenames = mapOf(
            "vertical_only_target" to "verticalOnlyTarget",
            "pelvis_bone" to "pelvisBone",
            "pole_target_bone" to "poleTargetBone",
            "pole_target_follow_chain" to "poleTargetFollowChain"
        ))
        // The look-at defaults are the head bone, LOCAL target space, FORWARD look axis, UP up
        // axis and a 45.0 degree limit. Both required names are default keys.
        nodeSpec("sparkcore:look_at", "modifier", listOf(port("inputPose", "pose")), listOf(port("pose", "pose")), json = buildJsonObject {
            addProperty("bone_name", "head")
            addProperty("target_position", "F000000000000000000000000000000000000000")
            addProperty("target_space", "LOCAL")
            addProperty("look_axis", "FORWARD")
            addProperty("up_axis", "UP")
            addProperty("rotation_mode", "BONE")
            addProperty("max_angle_deg", 45.0)
            addProperty("interp_speed", 0.0)
        }, required = listOf("bone_name", "target_position"), propertyRenames = mapOf(
            "bone_name" to "boneName",
            "target_position" to "targetPosition",
            "target_space" to "targetSpace",
            "look_axis" to "lookAxis",
            "up_axis" to "upAxis",
            "rotation_mode" to "rotationMode",
            "max_angle_deg" to "maxAngleDeg",
            "interp_speed" to "interpSpeed"
        ))
        // The one spec outside the sparkcore namespace. Because ids are compared as strings, it
        // sorts before every sparkcore id in getAllNodeSpecs. Required body_bone defaults to
        // spine, and the body and head weights are 0.28 and 0.60.
        nodeSpec("dbe_npc:target_height_align", "modifier", listOf(port("inputPose", "pose")), listOf(port("pose", "pose")), json = buildJsonObject {
            addProperty("body_bone", "spine")
            addProperty("head_bone", "head")
            addProperty("body_weight", 0.28)
            addProperty("head_weight", 0.60)
            addProperty("max_up_angle_deg", 10.0)
            addProperty("max_down_angle_deg", 18.0)
            addProperty("interp_speed", 0.22)
        }, required = listOf("body_bone"), propertyRenames = mapOf(
            "body_bone" to "bodyBone",
            "head_bone" to "headBone",
            "body_weight" to "bodyWeight",
            "head_weight" to "headWeight",
            "max_up_angle_deg" to "maxUpAngleDeg",
            "max_down_angle_deg" to "maxDownAngleDeg",
            "interp_speed" to "interpSpeed"
        ))
        // Root motion defaults are weight 1.0, rotation scale 1.0 and root bone root, with all
        // four axis keys set to translate.
        nodeSpec("sparkcore:root_motion", "modifier", listOf(port("inputPose", "pose")), listOf(port("pose", "pose")), json = buildJsonObject {
            addProperty("root_motion_weight", 1.0)
            addProperty("rotation_scale", 1.0)
            addProperty("vanilla_movement_retention", true)
            addProperty("root_bone", "root")
            addProperty("axis_x", "translate")
            addProperty("axis_y", "translate")
            addProperty("axis_z", "translate")
            addProperty("axis_yaw", "translate")
        }, propertyRenames = mapOf(
            "root_motion_weight" to "rootMotionWeight",
            "rotation_scale" to "rotationScale",
            "vanilla_movement_retention" to "vanillaMovementRetention",
            "root_bone" to "rootBone",
            "axis_x" to "axisX",
            "axis_y" to "axisY",
            "axis_z" to "axisZ",
            "axis_yaw" to "axisYaw"
        ))
        // table_get opens the utility group, whose ports are mostly typed any. Its defaults name a
        // table key, hold table_value as the two-character JSON text {}, and leave the key and
        // default values empty.
        nodeSpec("sparkcore:table_get", "utility", listOf(port("table", "any"), port("key", "any"), port("default", "any")), listOf(port("value", "any")), json = buildJsonObject {
            addProperty("table_key", "novx:binding_table")
            addProperty("table_value", "{}")
            addProperty("key_value", "")
            addProperty("default_value", "")
        })
        // Passes one any-typed value through. value_source is port, write_when_port_available_only
        // is true, and tags, write_conditions and source_modes default to empty strings.
        nodeSpec("sparkcore:graph_param_write", "utility", listOf(port("value", "any")), listOf(port("value", "any")), json = buildJsonObject {
            addProperty("source_id", "spark_core:unknown_source")
            addProperty("param_key", "value")
            addProperty("value_type", "string")
            addProperty("value_source", "port")
            addProperty("constant_value", "")
            addProperty("write_when_port_available_only", true)
            addProperty("sparse_update", true)
            addProperty("tags", "")
            addProperty("write_conditions", "")
            addProperty("source_modes", "")
        })
        // Takes owner, enabled and clear ports and outputs one request. owner_mode and owner_value
        // both start as static_target, and smoothing_rate_radians_per_second is JSON null.
        nodeSpec("sparkcore:locomotion_facing_owner", "utility", listOf(port("owner", "any"), port("enabled", "boolean"), port("clear", "boolean")), listOf(port("request", "any")), json = buildJsonObject {
            addProperty("graph_id", "spark_core:unknown")
            addProperty("source_node_id", "")
            addProperty("target", "character_feet")
            addProperty("direction_kind", "world")
            addProperty("direction_value", "")
            addProperty("direction_space", "")
            addProperty("priority", 0.0)
            addProperty("smoothing", 0.0)
            addProperty("clear_on_graph_complete", true)
            addProperty("owner_mode", "static_target")
            addProperty("owner_value", "static_target")
            add("smoothing_rate_radians_per_second", jsonNull)
        })
        // Takes a pose and a float animation_weight. head_bone_names holds a single name, the yaw
        // axis is y and the pitch axis is x.
        nodeSpec("sparkcore:head_look_control", "utility", listOf(port("inputPose", "pose"), port("animation_weight", "float")), listOf(port("pose", "pose")), json = buildJsonObject {
            addProperty("head_bone_names", "head")
            addProperty("yaw_axis", "y")
            addProperty("pitch_axis", "x")
            addProperty("pitch_offset", 0.0)
            addProperty("preserve_existing_head_angles", true)
        })
        // table_set takes a table, key and value and outputs the table; every default is an empty
        // string.
        nodeSpec("sparkcore:table_set", "utility", listOf(port("table", "any"), port("key", "any"), port("value", "any")), listOf(port("table", "any")), json = buildJsonObject {
            addProperty("table_key", "")
            addProperty("key_key", "")
            addProperty("value_key", "")
            addProperty("key_value", "")
            addProperty("value_value", "")
        })
        // Most nodes from here through path_sample pair an input port with a *_key and a *_value
        // default. For example, this node's items port gets items_key and items_value, and all
        // four ports here follow that pattern.
        nodeSpec("sparkcore:list_filter", "utility", listOf(port("items", "any"), port("expected", "any"), port("min", "any"), port("max", "any")), listOf(port("items", "any")), json = buildJsonObject {
            addProperty("items_key", "")
            addProperty("expected_key", "")
            addProperty("min_key", "")
            addProperty("max_key", "")
            addProperty("items_value", "")
            addProperty("expected_value", "")
            addProperty("min_value", "")
            addProperty("max_value", "")
            // filter_mode defaults to equals. list_sort below uses sort_mode ascending with unique
            // true.
            addProperty("filter_mode", "equals")
        })
        nodeSpec("sparkcore:list_sort", "utility", listOf(port("items", "any")), listOf(port("items", "any")), json = buildJsonObject {
            addProperty("items_key", "")
            addProperty("items_value", "")
            addProperty("sort_mode", "ascending")
            addProperty("key_path", "")
            addProperty("unique", true)
        })
        // list_first pairs both of its ports, items and fallback, with empty key and value
        // defaults.
        nodeSpec("sparkcore:list_first", "utility", listOf(port("items", "any"), port("fallback", "any")), listOf(port("value", "any")), json = buildJsonObject {
            addProperty("items_key", "")
            addProperty("fallback_key", "")
            addProperty("items_value", "")
            addProperty("fallback_value", "")
        })
        nodeSpec("sparkcore:path_length", "utility", listOf(port("path", "any")), listOf(port("result", "any")), json = buildJsonObject {
            addProperty("path_key", "")
            addProperty("path_value", "")
        })
        nodeSpec("sparkcore:path_project_progress", "utility", listOf(port("path", "any"), port("point", "any")), listOf(port("progress", "float")), json = buildJsonObject {
            addProperty("path_key", "")
            addProperty("point_key", "")
            addProperty("path_value", "")
            addProperty("point_value", "")
        })
        // The swing_height port's defaults are named height_key and height_value rather than after
        // the port.
        nodeSpec("sparkcore:path_sample", "utility", listOf(port("path", "any"), port("progress", "float"), port("swing_height", "float")), listOf(port("sample", "any")), json = buildJsonObject {
            addProperty("path_key", "")
            addProperty("progress_key", "")
            addProperty("height_key", "")
            addProperty("path_value", "")
            addProperty("progress_value", "")
            addProperty("height_value", "")
        })
        // The planner profile reducer takes three any ports and outputs a profile. Apart from
        // profile_key, every numeric limit defaults to 0.0 and every string to empty.
        nodeSpec("sparkcore:predict_ik_planner_profile", "reducer", listOf(port("profile", "any"), port("planner_key", "any"), port("body_plan", "any")), listOf(port("profile", "any")), json = buildJsonObject {
            addProperty("profile_key", "predict_ik_default_profile")
            addProperty("planner_key_key", "")
            addProperty("body_plan_key", "")
            addProperty("profile_scope", "")
            addProperty("r_ext_max", 0.0)
            addProperty("r_ext_comfort", 0.0)
            addProperty("min_foot_dist", 0.0)
            addProperty("max_planted_foot_dist_semantic", 0.0)
            addProperty("max_planted_foot_dist_actual", 0.0)
            addProperty("max_leg_stretch_distance", 0.0)
            addProperty("max_physical_overstretch_distance", 0.0)
            addProperty("lift_height", 0.0)
            addProperty("query_length_scale", 0.0)
            addProperty("query_end_offset", 0.0)
            addProperty("query_vertical_offset", 0.0)
            addProperty("planner_key_value", "")
            addProperty("body_plan_value", "")
        })
        // A support profile sensor with anchor and forward-direction inputs. forward_mode is
        // empty, and log_fallback_warnings starts true.
        nodeSpec("sparkcore:predict_ik_support_profile", "sensor", listOf(port("anchor_ground", "any"), port("forward_dir_world", "any")), listOf(port("profile", "any")), json = buildJsonObject {
            addProperty("forward_mode", "")
            addProperty("max_drop_below_previous", 0.0)
            addProperty("max_below_pelvis", 0.0)
            addProperty("log_fallback_warnings", true)
            addProperty("anchor_ground_value", "")
            addProperty("forward_dir_world_value", "")
        })
        // A support selection reducer with eight any ports. Each port gets a *_key and a *_value
        // default, sixteen entries in all. Three empty strings and two 0.0 distances,
        // total_max_reach and leg_length, follow.
        nodeSpec("sparkcore:predict_ik_support_select", "reducer", listOf(port("planner_profile", "any"), port("planner_key", "any"), port("effector_id", "any"), port("support_ground_anchor", "any"), port("start_ground", "any"), port("current_foot_world", "any"), port("forward_dir_world", "any"), port("preferred_distance", "any")), listOf(port("selection", "any")), json = buildJsonObject {
            addProperty("planner_profile_key", "")
            addProperty("planner_key_key", "")
            addProperty("effector_id_key", "")
            addProperty("support_ground_anchor_key", "")
            addProperty("start_ground_key", "")
            addProperty("current_foot_world_key", "")
            addProperty("forward_dir_world_key", "")
            addProperty("preferred_distance_key", "")
            addProperty("planner_profile_value", "")
            addProperty("planner_key_value", "")
            addProperty("effector_id_value", "")
            addProperty("support_ground_anchor_value", "")
            addProperty("start_ground_value", "")
            addProperty("current_foot_world_value", "")
            addProperty("forward_dir_world_value", "")
            addProperty("preferred_distance_value", "")
            addProperty("support_kind", "")
            addProperty("selection_priority", "")
            addProperty("fallback_reason", "")
            addProperty("total_max_reach", 0.0)
            addProperty("leg_length", 0.0)
        })
        // Each of the three ports has a *_mode and a *_value default. preferred_distance_value is
        // the only numeric value, 0.0.
        nodeSpec("sparkcore:predict_ik_support_target", "utility", listOf(port("profile", "any"), port("support", "any"), port("preferred_distance", "any")), listOf(port("target", "any")), json = buildJsonObject {
            addProperty("profile_mode", "")
            addProperty("profile_value", "")
            addProperty("support_mode", "")
            addProperty("support_value", "")
            addProperty("preferred_distance_mode", "")
            addProperty("preferred_distance_value", 0.0)
        })
        // Takes eight any inputs and outputs one path_result. After eight distance and scale
        // defaults at 0.0 and one boolean, each input port gets a *_mode and *_value pair. The
        // route_previous, planning_failure and state_* entries have no matching port.
        nodeSpec("sparkcore:predict_ik_step_path", "sensor", listOf(port("profile", "any"), port("support", "any"), port("support_ground_anchor", "any"), port("start_ground", "any"), port("current_foot_world", "any"), port("forward_dir_world", "any"), port("target_ground", "any"), port("preferred_distance", "any")), listOf(port("path_result", "any")), json = buildJsonObject {
            addProperty("max_step_distance", 0.0)
            addProperty("preferred_step_distance", 0.0)
            addProperty("route_segment_step_distance", 0.0)
            addProperty("max_stride", 0.0)
            addProperty("low_step_stride_scale", 0.0)
            addProperty("support_min_stance_stride_scale", 0.0)
            addProperty("support_switch_min_progress", 0.0)
            addProperty("lift_height", 0.0)
            addProperty("prefer_world_forward_direction", true)
            addProperty("profile_mode", "")
            addProperty("profile_value", "")
            addProperty("support_mode", "")
            addProperty("support_value", "")
            addProperty("support_ground_anchor_mode", "")
            addProperty("support_ground_anchor_value", "")
            addProperty("start_ground_mode", "")
            addProperty("start_ground_value", "")
            addProperty("current_foot_world_mode", "")
            addProperty("current_foot_world_value", "")
            addProperty("forward_dir_world_mode", "")
            addProperty("forward_dir_world_value", "")
            addProperty("target_ground_mode", "")
            addProperty("target_ground_value", "")
            addProperty("preferred_distance_mode", "")
            addProperty("preferred_distance_value", 0.0)
            addProperty("route_axis_y", 0.0)
            addProperty("route_previous_mode", "")
            addProperty("route_previous_value", "")
            addProperty("planning_failure_mode", "")
            addProperty("planning_failure_value", "")
            addProperty("state_route_previous_key", "")
            addProperty("state_planning_failure_key", "")
            addProperty("state_route_previous_value", "")
            addProperty("state_planning_failure_value", "")
        })
        // Takes one motion input and outputs one sensor. It has ten distance and height defaults
        // at 0.0 and two booleans at true.
        nodeSpec("sparkcore:stair_probe", "sensor", listOf(port("motion", "any")), listOf(port("sensor", "any")), json = buildJsonObject {
            addProperty("base_horizontal_distance", 0.0)
            addProperty("low_max_horizontal_distance", 0.0)
            addProperty("velocity_look_ahead", 0.0)
            addProperty("step_up_max_height", 0.0)
            addProperty("forward_probe_height", 0.0)
            addProperty("forward_distance", 0.0)
            addProperty("sensor_half_width", 0.0)
            addProperty("min_ground_drop", 0.0)
            addProperty("recent_step_up_drop_threshold", 0.0)
            addProperty("max_ground_drop", 0.0)
            addProperty("use_root_motion_direction", true)
            addProperty("cast_step_up", true)
        })
        // Combines motion and sensor inputs into a state output. enabled, grounding_enabled and
        // low_stair_enabled start true, apply_drive_scale_to_takeover starts false, and the
        // thresholds start at 0.0.
        nodeSpec("sparkcore:stair_takeover_path", "reducer", listOf(port("motion", "any"), port("sensor", "any")), listOf(port("state", "any")), json = buildJsonObject {
            addProperty("enabled", true)
            addProperty("debug_label", "")
            addProperty("grounding_enabled", true)
            addProperty("grounding_behavior", "")
            addProperty("expected_height", 0.0)
            addProperty("normal_horizontal_distance", 0.0)
            addProperty("low_horizontal_distance", 0.0)
            addProperty("low_stair_enabled", true)
            addProperty("low_stair_height_threshold", 0.0)
            addProperty("low_stair_consecutive_step_threshold", 0.0)
            addProperty("low_stair_minimum_adjusted_height", 0.0)
            addProperty("low_stair_path_expiry_ticks", 0.0)
            addProperty("apply_drive_scale_to_takeover", false)
            addProperty("motion_value", "")
            addProperty("sensor_value", "")
        })
        // Takes a sensor and outputs a state, with duration 0.0 and an empty sensor_value.
        nodeSpec("sparkcore:recent_step_up_reducer", "reducer", listOf(port("sensor", "any")), listOf(port("state", "any")), json = buildJsonObject {
            addProperty("duration", 0.0)
            addProperty("sensor_value", "")
        })
        // mesh_buffer_envelope turns a state into an envelope. mesh_comp_output, category output,
        // turns an envelope into a boolean active. Each has one empty *_value default named after
        // its input port.
        nodeSpec("sparkcore:mesh_buffer_envelope", "modifier", listOf(port("state", "any")), listOf(port("envelope", "any")), json = buildJsonObject {
            addProperty("state_value", "")
        })
        nodeSpec("sparkcore:mesh_comp_output", "output", listOf(port("envelope", "any")), listOf(port("active", "boolean")), json = buildJsonObject {
            addProperty("envelope_value", "")
        })
        // Required bone_name defaults to empty, and the translation, rotation and scale modes all
        // start at ignore.
        nodeSpec("sparkcore:modify_bone", "modifier", listOf(port("inputPose", "pose")), listOf(port("pose", "pose")), json = buildJsonObject {
            addProperty("bone_name", "")
            addProperty("translation_mode", "ignore")
            addProperty("rotation_mode", "ignore")
            addProperty("scale_mode", "ignore")
        }, required = listOf("bone_name"), propertyRenames = mapOf(
            "bone_name" to "boneName",
            "translation_mode" to "translationMode",
            "rotation_mode" to "rotationMode",
            "scale_mode" to "scaleMode"
        ))
        // curve_map is the JSON text {}, while curve_names and curve_values are empty strings.
        // apply_mode is add.
        nodeSpec("sparkcore:modify_curve", "modifier", listOf(port("inputPose", "pose")), listOf(port("pose", "pose")), json = buildJsonObject {
            addProperty("curve_map", "{}")
            addProperty("curve_names", "")
            addProperty("curve_values", "")
            addProperty("apply_mode", "add")
        }, propertyRenames = mapOf(
            "curve_map" to "curveMap",
            "curve_names" to "curveNames",
            "curve_values" to "curveValues",
            "apply_mode" to "applyMode"
        ))
        // Reroute passes one any-typed port through, with a single JSON null placeholder
        // parameter. final_pose at the end uses the same placeholder.
        nodeSpec("sparkcore:reroute", "modifier", listOf(port("in", "any")), listOf(port("out", "any")), json = buildJsonObject {
            add("_unused_setting", jsonNull)
        })
        // Passes a pose through, with the same four sync defaults as clip and blend_space_player;
        // sync_group is JSON null.
        nodeSpec("sparkcore:sync", "modifier", listOf(port("pose", "pose")), listOf(port("pose", "pose")), json = buildJsonObject {
            add("sync_group", jsonNull)
            addProperty("sync_method", "NormalizedTime")
            addProperty("sync_role", "Any")
            addProperty("override_position_as_leader", false)
        }, propertyRenames = mapOf(
            "sync_group" to "syncGroup",
            "sync_method" to "syncMethod",
            "sync_role" to "syncRole",
            "override_position_as_leader" to "overridePositionAsLeader"
        ))
        // A sensor with no inputs. speed_scale is 35.0, and eight boolean rotation and head-look
        // switches follow.
        nodeSpec("sparkcore:entity_motion_snapshot", "sensor", emptyList(), listOf(port("snapshot", "any")), json = buildJsonObject {
            addProperty("speed_scale", 35.0)
            addProperty("enable_owner_rotation", true)
            addProperty("rate_orientation_warp", false)
            addProperty("copy_entity_rotation_to_owner", true)
            addProperty("preserve_vanilla_head_look", true)
            addProperty("enable_entity_mesh_space_rotation", true)
            addProperty("rate_mesh_compensation", false)
            addProperty("freeze_owner_rotation", false)
            addProperty("preserve_vanilla_body_rotation", false)
        })
        // move_intent_resolver consumes the snapshot. mc_tick_gate below takes a boolean trigger
        // whose default value is false.
        nodeSpec("sparkcore:move_intent_resolver", "reducer", listOf(port("snapshot", "any")), listOf(port("result", "any")), json = buildJsonObject {
            addProperty("snapshot_value", "")
        })
        nodeSpec("sparkcore:mc_tick_gate", "reducer", listOf(port("trigger", "boolean")), listOf(port("result", "any")), json = buildJsonObject {
            addProperty("trigger_value", false)
        })
        // Takes one any-typed value and outputs a trigger. The *_key defaults hold parameter names
        // such as ActionRequestName and ActionEventName, and trigger_on_initial is false.
        nodeSpec("sparkcore:action_trigger", "reducer", listOf(port("value", "any")), listOf(port("trigger", "any")), json = buildJsonObject {
            addProperty("trigger_name", "default")
            addProperty("parameter_key", "action")
            addProperty("parameter_mode", "auto")
            addProperty("trigger_on_initial", false)
            addProperty("request_name_key", "ActionRequestName")
            addProperty("request_id_key", "ActionRequestId")
            addProperty("request_nonce_key", "ActionRequestNonce")
            addProperty("request_payload_key", "ActionRequestPayload")
            addProperty("event_key", "ActionEventName")
            addProperty("event_id_key", "ActionEventId")
            addProperty("event_payload_key", "ActionEventPayload")
        }, propertyRenames = mapOf(
            "trigger_name" to "triggerName",
            "parameter_key" to "parameterKey",
            "parameter_mode" to "parameterMode",
            "trigger_on_initial" to "triggerOnInitial",
            "request_name_key" to "requestNameKey",
            "request_id_key" to "requestIdKey",
            "request_nonce_key" to "requestNonceKey",
            "request_payload_key" to "requestPayloadKey",
            "event_key" to "eventKey",
            "event_id_key" to "eventIdKey",
            "event_payload_key" to "eventPayloadKey"
        ))
        // Enter and exit times are 0.1, max_weight is 1.0 and exit_mode is ImmediateBlend.
        // exit_remaining, both thresholds, min_active_time and max_duration are 0.0, and
        // exit_clip_tag is JSON null.
        nodeSpec("sparkcore:active_animation", "modifier", listOf(port("inputPose", "pose")), listOf(port("pose", "pose")), json = buildJsonObject {
            addProperty("enter_time", 0.1)
            addProperty("exit_time", 0.1)
            addProperty("max_weight", 1.0)
            addProperty("exit_mode", "ImmediateBlend")
            add("exit_clip_tag", jsonNull)
            addProperty("exit_remaining", 0.0)
            addProperty("exit_time_threshold", 0.0)
            addProperty("min_active_time", 0.0)
            addProperty("max_duration", 0.0)
        }, propertyRenames = mapOf(
            "enter_time" to "enterTime",
            "exit_time" to "exitTime",
            "max_weight" to "maxWeight",
            "exit_mode" to "exitMode",
            "exit_clip_tag" to "exitClipTag",
            "exit_remaining" to "exitRemaining",
            "exit_time_threshold" to "exitTimeThreshold",
            "min_active_time" to "minActiveTime",
            "max_duration" to "maxDuration"
        ))
        // Takes a base pose and an any-typed action and outputs a pose. max_weight is 1.0 and
        // root_motion_source is auto, the same source default as blend_2, layered_blend and
        // layer_mixer.
        nodeSpec("sparkcore:action_blend", "blend", listOf(port("base", "pose"), port("action", "any")), listOf(port("pose", "pose")), json = buildJsonObject {
            addProperty("max_weight", 1.0)
            addProperty("root_motion_source", "auto")
        }, propertyRenames = mapOf(
            "max_weight" to "maxWeight",
            "root_motion_source" to "rootMotionSource"
        ))
        // Takes a trigger and outputs a boolean result. trigger_key is action, and sync_group_name
        // is empty.
        nodeSpec("sparkcore:sync_group_phase_reset", "reducer", listOf(port("trigger", "any")), listOf(port("result", "boolean")), json = buildJsonObject {
            addProperty("trigger_key", "action")
            addProperty("sync_group_name", "")
        }, propertyRenames = mapOf(
            "trigger_key" to "triggerKey",
            "sync_group_name" to "syncGroupName"
        ))
        // Two float ports, with op_a and op_b both 0.0. Unlike the arithmetic nodes above, these
        // keys have no constant_ prefix.
        nodeSpec("sparkcore:select_higher", "modifier", listOf(port("a", "float"), port("b", "float")), listOf(port("result", "float")), json = buildJsonObject {
            addProperty("op_a", 0.0)
            addProperty("op_b", 0.0)
        })
        // Ports typed ik_env appear only here, in rigpass_output and in ik_foot_info. The trace
        // offsets are 0.2 and 2.0, and the sweep radius is 0.25.
        nodeSpec("sparkcore:rigpass_ik_env", "source", emptyList(), listOf(port("ikEnv", "ik_env")), json = buildJsonObject {
            addProperty("trace_start_offset", 0.2)
            addProperty("trace_end_offset", 2.0)
            addProperty("sweep_radius", 0.25)
        }, propertyRenames = mapOf(
            "trace_start_offset" to "traceStartOffset",
            "trace_end_offset" to "traceEndOffset",
            "sweep_radius" to "sweepRadius"
        ))
        // Passes ik_env through with pass_id predict_ik_env and priority 100.0.
        nodeSpec("sparkcore:rigpass_output", "output", listOf(port("ikEnv", "ik_env")), listOf(port("ikEnv", "ik_env")), json = buildJsonObject {
            addProperty("pass_id", "predict_ik_env")
            addProperty("priority", 100.0)
        })
        // Reads an ik_env and an effector id, with an empty key and value pair for the effector.
        nodeSpec("sparkcore:ik_foot_info", "utility", listOf(port("ik_env", "ik_env"), port("effector_id", "any")), listOf(port("info", "any")), json = buildJsonObject {
            addProperty("effector_id_key", "")
            addProperty("effector_id_value", "")
        })
        // Category output: takes inputPose and outputs a pose, with only the JSON null placeholder
        // as a parameter.
        nodeSpec("sparkcore:final_pose", "output", listOf(port("inputPose", "pose")), listOf(port("pose", "pose")), json = buildJsonObject {
            add("_unused_setting", jsonNull)
        })
    }

    /**
     * This helper registers one spec under its id. A null value for required or propertyRenames is
     * stored as an empty collection.
     */
    private fun MutableMap<String, NodeSpecDto>.nodeSpec(
        id: String,
        category: String,
        inputs: List<PortSpecDto>,
        outputs: List<PortSpecDto>,
        json: JsonObject,
        required: List<String>? = null,
        propertyRenames: Map<String, String>? = null,
        allowRename: Boolean = false,
        treatEmptyStringRequiredPropertyAsMissing: Boolean = false
    ) {
        // Stores into the map receiver. The category argument becomes NodeSpecDto.type, and json
        // is stored as default_params. legacy and authoring_only are not passed, so they take
        // NodeSpecDto's own defaults.
        put(
            id,
            NodeSpecDto(
                implId = id,
                type = category,
                input_ports = inputs,
                output_ports = outputs,
                default_params = json,
                required_params = required.orEmpty(),
                param_aliases = propertyRenames.orEmpty()
            )
        )
    }

    /**
     * Inverts the optional nullable flag, so port(name, type) gives required = true. Every port
     * call in nodeSpecMap passes only two arguments, so every port registered there is required.
     */
    private fun port(name: String, type: String, nullable: Boolean = false): PortSpecDto {
        return PortSpecDto(name = name, data_type = type, required = !nullable)
    }

    /**
     * Applies the builder to a new JsonObject on each call, so no two specs share a default block
     * object. Members keep the order they were added in.
     */
    private fun buildJsonObject(build: JsonObject.() -> Unit): JsonObject =
        JsonObject().apply(build)

    /**
     * Gives JsonObject a put(name, element) spelling that forwards to Gson's add. Adding a name
     * that is already present replaces its value. The helpers from rootParams onward write through
     * this.
     */
    private fun JsonObject.put(name: String, elem: JsonElement) {
        add(name, elem)
    }

    /**
     * Copies items into a new JsonArray in list order; an empty list yields [].
     */
    private fun jsonArray(items: List<JsonElement>): JsonArray = JsonArray().apply {
        items.forEach { add(it) }
    }

    /**
     * Looks in this catalog first and asks PrimitiveNodeCatalog only when the id is absent here.
     * Returns null if neither has it. For example, sparkcore:blend_2 is answered from nodeSpecMap
     * even if PrimitiveNodeCatalog also defines it.
     */
    @JvmStatic
    fun getNodeSpec(implId: String): NodeSpecDto? =
        nodeSpecMap[implId] ?: PrimitiveNodeCatalog.getNodeSpec(implId)

    /**
     * Puts this catalog's specs ahead of PrimitiveNodeCatalog's, and distinctBy keeps the first
     * element per implId, so the local spec wins on a clash. The survivors are sorted by implId in
     * String order: dbe_npc:target_height_align comes before sparkcore:action_blend, and
     * sparkcore:add before sparkcore:and. A new list is built on every call.
     */
    @JvmStatic
    fun getAllNodeSpecs(): List<NodeSpecDto> =
        (nodeSpecMap.values + PrimitiveNodeCatalog.getAllNodeSpecs())
            .distinctBy { it.implId }
            .sortedBy { it.implId }

    /**
     * Serializes the merged, sorted list from getAllNodeSpecs with the default gson. The output is
     * compact, and members set to JSON null in default_params, such as sync_group or clip_tag, are
     * left out of the text.
     */
    @JvmStatic
    fun exportNodeSpecsJson(): String = gson.toJson(getAllNodeSpecs())

    /**
     * Takes the required flag directly, the opposite sense of port's nullable flag. makePort(name,
     * type) also yields a required port.
     */
    private fun makePort(
        name: String, dataType: String, required: Boolean = true,
    ): PortSpecDto = PortSpecDto(name = name, data_type = dataType, required = required)

    /**
     * Registers like nodeSpec, but its optional arguments default to empty collections rather than
     * null, and it passes legacy and authoring_only through to NodeSpecDto. Assigning through
     * this[implId] replaces any earlier spec under that id.
     */
    private fun MutableMap<String, NodeSpecDto>.addSpec(
        implId: String,
        type: String,
        inputPorts: List<PortSpecDto>,
        outputPorts: List<PortSpecDto>,
        defaultParams: JsonObject,
        requiredParams: List<String> = emptyList(),
        paramAliases: Map<String, String> = emptyMap(),
        legacy: Boolean = false,
        authoringOnly: Boolean = false,
    ) {
        this[implId] = NodeSpecDto(
            implId = implId,
            type = type,
            input_ports = inputPorts,
            output_ports = outputPorts,
            default_params = defaultParams,
            required_params = requiredParams,
            param_aliases = paramAliases,
            legacy = legacy,
            authoring_only = authoringOnly,
        )
    }

    /**
     * Writes four string members. parallelism is auto, and display_name, graph_id and skeleton_id
     * are empty.
     */
    private fun JsonObject.rootParams() {
        put("display_name", JsonPrimitive(""))
        put("graph_id", JsonPrimitive(""))
        put("skeleton_id", JsonPrimitive(""))
        put("parallelism", JsonPrimitive("auto"))
    }

    /**
     * Writes a clip block with camelCase keys throughout, plus trigger_name. Unlike the clip
     * defaults in nodeSpecMap, it uses a boolean loop member instead of playback_mode and 0.15
     * transition times. The model index and fixed-sample fields are empty strings.
     */
    private fun JsonObject.clipParams() {
        put("animationName", JsonPrimitive(""))
        put("sourceModelIndex", JsonPrimitive(""))
        put("sourceModelPath", JsonPrimitive(""))
        put("sourceModelType", JsonPrimitive(""))
        put("playSpeed", JsonPrimitive(1.0))
        put("loop", JsonPrimitive(true))
        put("inTransitionTime", JsonPrimitive(0.15))
        put("outTransitionTime", JsonPrimitive(0.15))
        put("inertialInterrupt", JsonPrimitive(false))
        put("transitionMode", JsonPrimitive("CROSS_FADE"))
        put("requestTransitionMode", JsonPrimitive("CROSS_FADE"))
        put("useExplicitFrame", JsonPrimitive(false))
        put("explicitFrame", JsonPrimitive(0))
        put("explicitFrameRate", JsonPrimitive(30.0))
        put("fixedSampleTime", JsonPrimitive(""))
        put("fixedSamplePhase", JsonPrimitive(""))
        put("teleportToExplicitTime", JsonPrimitive(true))
        put("reinitializationBehavior", JsonPrimitive("ExplicitTime"))
        put("startPosition", JsonPrimitive(0.0))
        put("syncGroup", JsonPrimitive(""))
        put("syncMethod", JsonPrimitive("DO_NOT_SYNC"))
        put("syncRole", JsonPrimitive("CAN_BE_LEADER"))
        put("overridePositionAsLeader", JsonPrimitive(false))
        put("syncMarkerRemap", JsonPrimitive(""))
        put("clipTag", JsonPrimitive(""))
        put("trigger_name", JsonPrimitive(""))
        put("stripRootMotionPoseYaw", JsonPrimitive(false))
        put("stripRootMotionPoseYawBone", JsonPrimitive(""))
    }

    /**
     * Writes a single empty slotId member.
     */
    private fun JsonObject.slotParams() {
        put("slotId", JsonPrimitive(""))
    }

    /**
     * Writes empty action and section names, packId default, an empty trigger, triggerEdge RISING
     * and triggerKey triggered.
     */
    private fun JsonObject.triggerParams() {
        put("actionId", JsonPrimitive(""))
        put("packId", JsonPrimitive("default"))
        put("sectionName", JsonPrimitive(""))
        put("trigger", JsonPrimitive(""))
        put("triggerEdge", JsonPrimitive("RISING"))
        put("triggerKey", JsonPrimitive("triggered"))
    }

    /**
     * Differs from clipParams by dropping the play speed, transition, inertial and trigger members
     * and writing loop as false. It stores fixedSampleTime as the number 0.0 instead of an empty
     * string.
     */
    private fun JsonObject.legacyClipParams() {
        put("animationName", JsonPrimitive(""))
        put("sourceModelIndex", JsonPrimitive(""))
        put("sourceModelPath", JsonPrimitive(""))
        put("sourceModelType", JsonPrimitive(""))
        put("useExplicitFrame", JsonPrimitive(false))
        put("explicitFrame", JsonPrimitive(0))
        put("explicitFrameRate", JsonPrimitive(30.0))
        put("fixedSampleTime", JsonPrimitive(0.0))
        put("fixedSamplePhase", JsonPrimitive(""))
        put("teleportToExplicitTime", JsonPrimitive(true))
        put("reinitializationBehavior", JsonPrimitive("ExplicitTime"))
        put("startPosition", JsonPrimitive(0.0))
        put("loop", JsonPrimitive(false))
        put("syncGroup", JsonPrimitive(""))
        put("syncMethod", JsonPrimitive("DO_NOT_SYNC"))
        put("syncRole", JsonPrimitive("CAN_BE_LEADER"))
        put("overridePositionAsLeader", JsonPrimitive(false))
        put("syncMarkerRemap", JsonPrimitive(""))
        put("clipTag", JsonPrimitive(""))
        put("stripRootMotionPoseYaw", JsonPrimitive(false))
        put("stripRootMotionPoseYawBone", JsonPrimitive(""))
    }

    /**
     * Writes value as the number 0.0. boolValueParams below writes the same key as boolean false.
     */
    private fun JsonObject.valueParams() {
        put("value", JsonPrimitive(0.0))
    }

    /**
     * Writes condition always, true_weight 1.0, false_weight 0.0 and zero enter and exit
     * smoothing.
     */
    private fun JsonObject.weightParams() {
        put("condition", JsonPrimitive("always"))
        put("true_weight", JsonPrimitive(1.0))
        put("false_weight", JsonPrimitive(0.0))
        put("enter_smooth_time", JsonPrimitive(0.0))
        put("exit_smooth_time", JsonPrimitive(0.0))
    }

    private fun JsonObject.boolValueParams() {
        put("value", JsonPrimitive(false))
    }

    /**
     * abParams, abRatioParams, abRangeParams, abOffsetParams and abCompareParams each write the
     * same two members, a and b, at 0.0.
     */
    private fun JsonObject.abParams() {
        put("a", JsonPrimitive(0.0))
        put("b", JsonPrimitive(0.0))
    }

    private fun JsonObject.abRatioParams() {
        put("a", JsonPrimitive(0.0))
        put("b", JsonPrimitive(0.0))
    }

    private fun JsonObject.abRangeParams() {
        put("a", JsonPrimitive(0.0))
        put("b", JsonPrimitive(0.0))
    }

    /**
     * clampParams and rangeValueParams each write value 0.0 with min 0.0 and max 1.0.
     */
    private fun JsonObject.clampParams() {
        put("value", JsonPrimitive(0.0))
        put("min", JsonPrimitive(0.0))
        put("max", JsonPrimitive(1.0))
    }

    private fun JsonObject.abOffsetParams() {
        put("a", JsonPrimitive(0.0))
        put("b", JsonPrimitive(0.0))
    }

    private fun JsonObject.rangeValueParams() {
        put("value", JsonPrimitive(0.0))
        put("min", JsonPrimitive(0.0))
        put("max", JsonPrimitive(1.0))
    }

    /**
     * Writes a boolean condition of false and 0.0 for both branch values.
     */
    private fun JsonObject.selectParams() {
        put("condition", JsonPrimitive(false))
        put("true_value", JsonPrimitive(0.0))
        put("false_value", JsonPrimitive(0.0))
    }

    private fun JsonObject.abCompareParams() {
        put("a", JsonPrimitive(0.0))
        put("b", JsonPrimitive(0.0))
    }

    /**
     * An array-form stride warp block. The directions are three-element arrays: locomotion
     * (0,0,0), floor normal (0,1,0) and gravity (0,-1,0). pelvis_ik_foot_solver is a nested object
     * with enabled false, where the catalog entry uses a string.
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

    /**
     * Writes an empty script, an empty affected_bones list and intensity 1.0.
     */
    private fun JsonObject.instructionExecutorSpec() {
        put("script", JsonPrimitive(""))
        put("affected_bones", JsonPrimitive(""))
        put("intensity", JsonPrimitive(1.0))
    }

    /**
     * play_rate_clamp is a two-element array, 0.75 and 1.25, where the advance_time_by_distance
     * catalog entry stores a comma-joined string.
     */
    private fun JsonObject.distanceMatchingSpec() {
        put("distance_traveled", JsonPrimitive(0.0))
        put("animationName", JsonPrimitive(""))
        put("curve_type", JsonPrimitive("LINEAR"))
        put("play_rate_clamp", jsonArray(listOf(JsonPrimitive(0.75), JsonPrimitive(1.25))))
        put("previous_time", JsonPrimitive(-1.0))
    }

    /**
     * Writes sub_graph_id empty and param_bindings as an empty JSON object.
     */
    private fun JsonObject.subGraphSpec() {
        put("sub_graph_id", JsonPrimitive(""))
        put("param_bindings", buildJsonObject {
        })
    }

    /**
     * Writes an empty chain array and zero target and pole vectors in component space, with
     * influence 1.0. Stretching is off, with start ratio 1.0 and max scale 1.2, and virtual_rig is
     * an empty object.
     */
    private fun JsonObject.twoBoneIkSpec() {
        put("chain", jsonArray(emptyList()))
        put("chain_id", JsonPrimitive(""))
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
        put("max_stretch_scale", JsonPrimitive(1.2))
        put("virtual_ik", JsonPrimitive(false))
        put("virtual_rig", buildJsonObject {
        })
    }

    /**
     * Shares twoBoneIkSpec's chain, target and virtual rig members. It adds an empty
     * joint_constraints object, solve_distance_threshold 1.0 and max_iteration_attempts 20, stored
     * as an integer.
     */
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
        put("solve_distance_threshold", JsonPrimitive(1.0))
        put("max_iteration_attempts", JsonPrimitive(20))
        put("influence", JsonPrimitive(1.0))
        put("virtual_ik", JsonPrimitive(false))
        put("virtual_rig", buildJsonObject {
        })
    }


    // Builders that fill in the default JSON parameter block of a node spec.
    private val defaultParamBuilders: List<JsonObject.() -> Unit> = listOf<JsonObject.() -> Unit>(
        {
            // The first builder writes a leg IK block. Besides chain, target and pole members, it
            // turns the foot-locking and soft-IK switches off and sets ik_solver to ccdik with 32
            // iterations. It also sets unlock speeds and thresholds for the moving, airborne and
            // distance cases.
            put("chain", jsonArray(emptyList()))
            put("chain_id", JsonPrimitive(""))
            put("leg_side", JsonPrimitive("left"))
            put("effector_id", JsonPrimitive(""))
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
            put("soft_ik_ratio", JsonPrimitive(0.9))
            put("allow_stretching", JsonPrimitive(false))
            put("start_stretch_ratio", JsonPrimitive(1.0))
            put("max_stretch_scale", JsonPrimitive(1.2))
            put("ik_solver", JsonPrimitive("ccdik"))
            put("prefer_two_bone", JsonPrimitive(true))
            put("allow_two_bone_with_constraints", JsonPrimitive(false))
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
            put("forced_lock_reach_ratio", JsonPrimitive(0.985))
            put("forced_lock_reach_slack", JsonPrimitive(0.0))
            put("stair_rear_forced_lock_reach_slack", JsonPrimitive(0.03))
        }, // 36
        {
            // An array-form look-at block: look_axis (0,0,1), up_axis (0,1,0), target_space world,
            // max angle 90.0 and alpha 1.0.
            put("bone_name", JsonPrimitive(""))
            put("target_position", jsonArray(listOf(JsonPrimitive(0), JsonPrimitive(0), JsonPrimitive(0))))
            put("target_space", JsonPrimitive("world"))
            put("look_axis", jsonArray(listOf(JsonPrimitive(0), JsonPrimitive(0), JsonPrimitive(1))))
            put("up_axis", jsonArray(listOf(JsonPrimitive(0), JsonPrimitive(1), JsonPrimitive(0))))
            put("rotation_mode", JsonPrimitive("pitch_yaw"))
            put("max_angle_deg", JsonPrimitive(90.0))
            put("interp_speed", JsonPrimitive(0.0))
            put("alpha", JsonPrimitive(1.0))
        }, // 37
        {
            // Writes body bone waist, weights 0.75 and 0.25, 45.0 degree up and down limits and
            // interp_speed 180.0.
            put("body_bone", JsonPrimitive("waist"))
            put("head_bone", JsonPrimitive("head"))
            put("body_weight", JsonPrimitive(0.75))
            put("head_weight", JsonPrimitive(0.25))
            put("max_up_angle_deg", JsonPrimitive(45.0))
            put("max_down_angle_deg", JsonPrimitive(45.0))
            put("interp_speed", JsonPrimitive(180.0))
            put("alpha", JsonPrimitive(1.0))
        }, // 38
        {
            // The axis switches here are booleans, with x and z on and y and yaw off.
            // vanilla_movement_retention is the number 1.0.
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
            // Writes a single empty key member; the next builder writes empty name and names
            // members.
            put("key", JsonPrimitive(""))
        }, // 40
        {
            put("name", JsonPrimitive(""))
            put("names", JsonPrimitive(""))
        }, // 41
        {
            // Writes owner auto, enabled true, clear false, clear_on_disable true and an empty
            // source.
            put("owner", JsonPrimitive("auto"))
            put("enabled", JsonPrimitive(true))
            put("clear", JsonPrimitive(false))
            put("clear_on_disable", JsonPrimitive(true))
            put("source", JsonPrimitive(""))
        }, // 42
        {
            // animation_weight is built from the Float 0.0f, and Gson still writes it as 0.0.
            put("animation_weight", JsonPrimitive(0.0f))
        }, // 43
        {
            put("key", JsonPrimitive(""))
        }, // 44
        {
            // This block sets mode MAP_KEY_BOOLEAN_TRUE with an empty key. The next sets
            // MAP_KEY_NUMERIC with an empty key and descending false.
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
            // Writes progress and swing_height at 0.0, with use_bezier true.
            put("progress", JsonPrimitive(0.0))
            put("swing_height", JsonPrimitive(0.0))
            put("use_bezier", JsonPrimitive(true))
        }, // 50
        {
            // Writes planner_key predict_ik.default, gait_policy biped and
            // anchor_advance_threshold 0.1.
            put("planner_key", JsonPrimitive("predict_ik.default"))
            put("gait_policy", JsonPrimitive("biped"))
            put("anchor_advance_threshold", JsonPrimitive(0.1))
        }, // 51
        {
            // Writes ten numbers, starting with step_length 1.3 and step_height 0.6 and ending
            // with support_merge_gap 0.1.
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
