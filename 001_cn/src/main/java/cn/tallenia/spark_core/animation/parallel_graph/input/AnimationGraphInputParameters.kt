/*
 * Defines the fixed set of input parameter keys that animation graphs read, and seeds them into a
 * graph's Gson parameter object. The constants are the JSON keys, and STANDARD_PARAMETERS pairs a
 * subset of them with a type, a default value and a networked flag. ensureIn walks that list and
 * writes an entry for each missing key through toJson and toJsonPrimitive. standardParameterObject
 * runs the same pass on a new empty object. The caller's JsonObject is changed in place, and the
 * returned flag reports whether anything was written.
 */
package cn.tallenia.spark_core.animation.parallel_graph.input

import cn.tallenia.spark_core.animation.parallel_graph.definition.ParameterType
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/**
 * Holds only constants and stateless functions. The only shared data is STANDARD_PARAMETERS, a
 * read-only list built once when the object is first used.
 */
object AnimationGraphInputParameters {
    /**
     * Each constant is the exact JSON key under which a parameter is stored and looked up.
     * Changing a value therefore breaks any stored graph that uses the old key. Keys mix
     * camelCase, snake_case and dotted forms and must be kept exactly as written.
     */
    const val SPEED = "speed"
    const val INPUT_MAGNITUDE = "inputMagnitude"
    const val INPUT_YAW = "inputYaw"
    /**
     * Per its description, positive means forward and negative means backward.
     * LOCOMOTION_BLEND_LEFT uses positive for left and negative for right.
     */
    const val LOCOMOTION_BLEND_FORWARD = "locomotion_blend_forward"
    const val LOCOMOTION_BLEND_LEFT = "locomotion_blend_left"
    const val AIM_YAW = "aimYaw"
    const val AIM_PITCH = "aimPitch"
    const val TARGET_HEIGHT_PITCH = "targetHeightPitch"
    const val TARGET_HEIGHT_ALIGN_ACTIVE = "targetHeightAlignActive"
    const val ROOT_MOTION_BODY_YAW = "root_motion_body_yaw"
    const val VERTICAL_MOVEMENT = "verticalMovement"
    /**
     * The IS_ and JUMP_ flags are FLOAT entries in the list below, not a boolean type. Their
     * descriptions treat 1 as true and 0 as false.
     */
    const val IS_ON_GROUND = "isOnGround"
    const val IS_SPRINTING = "isSprinting"
    const val IS_CROUCHING = "isCrouching"
    const val IS_SWIMMING = "isSwimming"
    const val IS_FLYING = "isFlying"
    const val IS_CLIMBING = "isClimbing"
    const val IS_FALLING = "isFalling"
    const val ON_DAMAGED = "onDamaged"
    const val JUMP_INPUT_ACTIVE = "jumpInputActive"
    const val IS_JUMPING = "isJumping"
    const val JUMP_STARTED = "jumpStarted"
    const val JUMP_FALLING = "jumpFalling"
    const val JUMP_LANDED = "jumpLanded"
    /**
     * Stored as a float; its description gives 0 for a segmented jump and 1 for a single-clip
     * jump.
     */
    const val JUMP_ANIMATION_MODE = "jumpAnimationMode"
    const val LOCOMOTION_INTENT_ACTIVE = "locomotion_intent_active"
    const val LOCOMOTION_RECENTLY_MOVING = "locomotion_recently_moving"
    const val LOCOMOTION_DESIRED_YAW = "locomotion_desired_yaw"
    const val LOCOMOTION_SHOULD_USE_MOVING_ROTATION = "locomotion_should_use_moving_rotation"
    const val LOCOMOTION_RELEASE_TICKS = "locomotion_release_ticks"
    const val LOCOMOTION_INTENT_MAGNITUDE = "locomotion_intent_magnitude"
    const val LOCOMOTION_STOP_ACTIVE = "locomotion_stop_active"
    const val LOCOMOTION_STOP_ELAPSED_TICKS = "locomotion_stop_elapsed_ticks"
    /**
     * LAST_MOVEMENT_DIRECTION, LAST_HIPS_DIRECTION, MOVEMENT_DIRECTION and HIPS_DIRECTION are the
     * STRING entries that default to "FORWARD".
     */
    const val LOCOMOTION_LAST_MOVEMENT_DIRECTION = "locomotion_last_movement_direction"
    const val LOCOMOTION_LAST_HIPS_DIRECTION = "locomotion_last_hips_direction"
    const val LOCOMOTION_LAST_ROTATION_YAW_OFFSET = "locomotion_last_rotation_yaw_offset"
    const val LOCOMOTION_ROOT_MOTION_VISUAL_YAW = "locomotion_root_motion_visual_yaw"
    const val LOCOMOTION_ROOT_MOTION_VISUAL_YAW_ACTIVE = "locomotion_root_motion_visual_yaw_active"
    const val LOCOMOTION_BACKWARD_WALK_MODE = "locomotion_backward_walk_mode"
    const val LOCOMOTION_IDLE_FACING_YAW = "locomotion_idle_facing_yaw"
    const val LOCOMOTION_IDLE_FACING_FORWARD = "locomotion_idle_facing_forward"
    const val LOCOMOTION_IDLE_FACING_LEFT = "locomotion_idle_facing_left"
    const val LOCOMOTION_IDLE_FACING_LOCAL_YAW = "locomotion_idle_facing_local_yaw"
    /**
     * Dotted keys under the spark.locomotion prefix sit alongside snake_case ones. Of this group,
     * only FACING_OWNER, HEAD_FACING_OWNER, HEAD_LOOK_ANIMATION_WEIGHT and HEAD_LOOK_BODY_RATIO
     * appear in STANDARD_PARAMETERS, so ensureIn does not seed the other three.
     */
    const val LOCOMOTION_FACING_OWNER = "spark.locomotion.facing_owner"
    const val LOCOMOTION_HEAD_LOOK_ENABLED = "spark.locomotion.head_look_enabled"
    const val LOCOMOTION_HEAD_FACING_OWNER = "spark.locomotion.head_facing_owner"
    const val LOCOMOTION_HEAD_LOOK_MODE = "spark.locomotion.head_look_mode"
    const val LOCOMOTION_HEAD_LOOK_ANIMATION_WEIGHT = "spark.locomotion.head_look_animation_weight"
    const val LOCOMOTION_HEAD_LOOK_BODY_GROUP = "spark.locomotion.head_look_body_group"
    /**
     * Per its description, 0 turns only the head, and 0.25 gives the body a quarter of the look
     * yaw.
     */
    const val LOCOMOTION_HEAD_LOOK_BODY_RATIO = "spark.locomotion.head_look_body_ratio"
    const val LOCOMOTION_BACKWARD_LATERAL_BLEND = "locomotion_backward_lateral_blend"
    const val LOCOMOTION_WALK_BACK_POSE_ALPHA = "locomotion_walk_back_pose_alpha"
    /**
     * Its description says 0 means an explicit stop, while leaving it unset at runtime uses the
     * animation's own displacement.
     */
    const val LOCOMOTION_TARGET_SPEED_PER_TICK = "locomotion_target_speed_per_tick"
    const val LOCOMOTION_HAS_INPUT = "locomotion_has_input"
    const val LOCOMOTION_HAS_VELOCITY = "locomotion_has_velocity"
    const val LOCOMOTION_MOVING = "locomotion_moving"
    const val LOCOMOTION_SHOULD_MOVE = "locomotion_should_move"
    const val LOCOMOTION_ACCELERATION_FORWARD = "locomotion_acceleration_forward"
    const val LOCOMOTION_ACCELERATION_LEFT = "locomotion_acceleration_left"
    const val LOCOMOTION_VELOCITY_BLEND_FORWARD = "locomotion_velocity_blend_forward"
    const val LOCOMOTION_VELOCITY_BLEND_BACKWARD = "locomotion_velocity_blend_backward"
    const val LOCOMOTION_VELOCITY_BLEND_LEFT = "locomotion_velocity_blend_left"
    const val LOCOMOTION_VELOCITY_BLEND_RIGHT = "locomotion_velocity_blend_right"
    const val LOCOMOTION_VIEW_RELATIVE_VELOCITY_YAW = "locomotion_view_relative_velocity_yaw"
    const val LOCOMOTION_MOVEMENT_DIRECTION = "locomotion_movement_direction"
    const val LOCOMOTION_HIPS_DIRECTION = "locomotion_hips_direction"
    const val ROTATION_YAW_OFFSET_FORWARD = "spark_rotation_yaw_offset_forward"
    const val ROTATION_YAW_OFFSET_BACKWARD = "spark_rotation_yaw_offset_backward"
    const val ROTATION_YAW_OFFSET_LEFT = "spark_rotation_yaw_offset_left"
    const val ROTATION_YAW_OFFSET_RIGHT = "spark_rotation_yaw_offset_right"
    const val ROTATION_YAW_OFFSET = "spark_rotation_yaw_offset"
    /**
     * Its description calls this an alias that carries RotationYawOffset under a second key name.
     */
    const val ROTATION_YAW_OFFSET_COMPAT = "RotationYawOffset"
    /**
     * The three gait keys are FLOAT entries whose descriptions code 1 as walk, 2 as run and 3 as
     * sprint.
     */
    const val DESIRED_GAIT = "desired_gait"
    const val ALLOWED_GAIT = "allowed_gait"
    const val ACTUAL_GAIT = "actual_gait"
    const val GAIT_AMOUNT = "gait_amount"
    const val LOCOMOTION_TRANSITION_ACTIVE = "locomotion_transition_active"
    /**
     * Float code per its description: 0 none, 1 start, 2 stop, 3 pivot, 4 quick_stop.
     */
    const val LOCOMOTION_TRANSITION_TYPE = "locomotion_transition_type"
    const val LOCOMOTION_TRANSITION_DIRECTION_YAW = "locomotion_transition_direction_yaw"
    /**
     * This rate and TURN_PLAY_RATE pass 1.0f as their default, so a freshly seeded value is 1.0
     * rather than the 0.0 that other float entries get.
     */
    const val LOCOMOTION_TRANSITION_PLAY_RATE = "locomotion_transition_play_rate"
    const val LOCOMOTION_TRANSITION_AGE = "locomotion_transition_age"
    const val TURN_REQUEST = "turn_request"
    const val TURN_LAYER_WEIGHT = "turn_layer_weight"
    const val TURN_PLAY_RATE = "turn_play_rate"
    /**
     * Described as incremented each time a new non-empty turn_request appears.
     */
    const val TURN_REQUEST_GENERATION = "turn_request_generation"
    const val IS_PLAYING_TURN = "is_playing_turn"
    /**
     * ROTATION_MODE, OVERLAY_MODE_ID and LOCOMOTION_ACTION_ID are the only INT entries, each
     * defaulting to 0. The matching _TAG keys are strings.
     */
    const val ROTATION_MODE = "rotation_mode"
    const val OVERLAY_MODE_ID = "overlay_mode_id"
    const val OVERLAY_MODE_TAG = "overlay_mode_tag"
    const val LOCOMOTION_ACTION_ID = "locomotion_action_id"
    const val LOCOMOTION_ACTION_TAG = "locomotion_action_tag"

    /**
     * List order sets the order in which ensureIn inserts missing keys. Most entries pass only a
     * name, display name and description, so they become FLOAT with default 0.0f and networked
     * true. displayName and description are never written to JSON. Nothing checks that
     * defaultValue fits type, so each STRING or INT entry must pass a matching default by hand.
     */
    val STANDARD_PARAMETERS = listOf(
        StandardParameter(SPEED, "移动速度", "归一化移动速度，疾跑可高于 1"),
        StandardParameter(INPUT_MAGNITUDE, "输入强度", "权威移动输入强度，会同步到观察端"),
        StandardParameter(INPUT_YAW, "移动方向", "世界空间移动方向 yaw"),
        StandardParameter(LOCOMOTION_BLEND_FORWARD, "想前后移动", "大于 0 是前，小于 0 是后"),
        StandardParameter(LOCOMOTION_BLEND_LEFT, "想左右移动", "大于 0 是左，小于 0 是右"),
        StandardParameter(AIM_YAW, "瞄准Yaw", "视角或头部 yaw"),
        StandardParameter(AIM_PITCH, "瞄准Pitch", "视角或头部 pitch"),
        StandardParameter(TARGET_HEIGHT_PITCH, "目标高低角度", "当前锁定或攻击目标相对角色的垂直角度"),
        StandardParameter(TARGET_HEIGHT_ALIGN_ACTIVE, "目标高低对齐启用", "存在有效锁定或攻击目标时为 1"),
        StandardParameter(ROOT_MOTION_BODY_YAW, "RootMotion 身体Yaw", "RootMotion 位移和远端表现使用的身体朝向"),
        StandardParameter(VERTICAL_MOVEMENT, "垂直速度", "实体垂直移动速度"),
        StandardParameter(IS_ON_GROUND, "是否在地面", "布尔语义，1 表示是，0 表示否"),
        StandardParameter(IS_SPRINTING, "是否疾跑", "布尔语义，1 表示是，0 表示否"),
        StandardParameter(IS_CROUCHING, "是否下蹲", "布尔语义，1 表示是，0 表示否"),
        StandardParameter(IS_SWIMMING, "是否游泳", "布尔语义，1 表示是，0 表示否"),
        StandardParameter(IS_FLYING, "是否飞行", "布尔语义，1 表示是，0 表示否"),
        StandardParameter(IS_CLIMBING, "是否攀爬", "布尔语义，1 表示是，0 表示否"),
        StandardParameter(IS_FALLING, "是否下落", "布尔语义，1 表示是，0 表示否"),
        StandardParameter(ON_DAMAGED, "受伤触发", "受伤后的短脉冲，1 表示本帧触发"),
        StandardParameter(JUMP_INPUT_ACTIVE, "跳跃输入", "布尔语义，1 表示是，0 表示否"),
        StandardParameter(IS_JUMPING, "正在跳跃", "本次跳跃流程仍然有效"),
        StandardParameter(JUMP_STARTED, "刚起跳", "只在起跳触发帧为 1"),
        StandardParameter(JUMP_FALLING, "跳跃空中", "跳跃流程中且当前不在地面"),
        StandardParameter(JUMP_LANDED, "刚落地", "接近地面或真正接地的落地触发帧为 1"),
        StandardParameter(JUMP_ANIMATION_MODE, "跳跃动画模式", "0 为分段跳跃，1 为单片段跳跃"),
        StandardParameter(LOCOMOTION_INTENT_ACTIVE, "移动意图", "当前帧是否有移动意图"),
        StandardParameter(LOCOMOTION_RECENTLY_MOVING, "最近移动", "移动释放后的短保持窗口"),
        StandardParameter(LOCOMOTION_DESIRED_YAW, "期望移动Yaw", "AI/输入系统给出的期望移动朝向"),
        StandardParameter(LOCOMOTION_SHOULD_USE_MOVING_ROTATION, "移动转向", "是否允许移动系统驱动身体转向"),
        StandardParameter(LOCOMOTION_RELEASE_TICKS, "移动释放帧", "移动意图释放后的帧数"),
        StandardParameter(LOCOMOTION_INTENT_MAGNITUDE, "移动意图强度", "转向系统使用的移动意图强度"),
        StandardParameter(LOCOMOTION_STOP_ACTIVE, "ALS 停步保持", "松开移动后 Stop/HipsDirection 保持窗口"),
        StandardParameter(LOCOMOTION_STOP_ELAPSED_TICKS, "ALS 停步帧", "Stop/HipsDirection 保持窗口已持续帧数"),
        StandardParameter(LOCOMOTION_LAST_MOVEMENT_DIRECTION, "ALS 上次移动方向", "Stop/Idle 保持用 MovementDirection", "FORWARD", ParameterType.STRING),
        StandardParameter(LOCOMOTION_LAST_HIPS_DIRECTION, "ALS 上次髋部方向", "Stop/Idle 保持用 HipsDirection", "FORWARD", ParameterType.STRING),
        StandardParameter(LOCOMOTION_LAST_ROTATION_YAW_OFFSET, "ALS 上次朝向偏移", "Stop/Idle 保持用最后 RotationYawOffset"),
        StandardParameter(LOCOMOTION_ROOT_MOTION_VISUAL_YAW, "RootMotion 视觉Yaw", "RootMotion 普通移动松键 handoff 使用的上一帧视觉世界朝向"),
        StandardParameter(LOCOMOTION_ROOT_MOTION_VISUAL_YAW_ACTIVE, "RootMotion 视觉Yaw有效", "上一帧 RootMotion 普通移动视觉朝向是否可用于松键 handoff"),
        StandardParameter(LOCOMOTION_BACKWARD_WALK_MODE, "后退行走模式", "0 为默认后退，1 为备用后退"),
        StandardParameter(LOCOMOTION_IDLE_FACING_YAW, "待机朝向Yaw", "释放移动后保留的待机朝向"),
        StandardParameter(LOCOMOTION_IDLE_FACING_FORWARD, "待机前后轴", "释放移动后保留的前后轴"),
        StandardParameter(LOCOMOTION_IDLE_FACING_LEFT, "待机左右轴", "释放移动后保留的左右轴"),
        StandardParameter(LOCOMOTION_IDLE_FACING_LOCAL_YAW, "待机本地Yaw", "释放移动后保留的本地 yaw"),
        StandardParameter(LOCOMOTION_FACING_OWNER, "朝向所有权", "图请求的身体朝向所有权：auto / movement / view / aiming", "auto", ParameterType.STRING),
        StandardParameter(LOCOMOTION_HEAD_FACING_OWNER, "头部朝向所有权", "图请求的头部/视线朝向所有权：auto / movement / view / aiming", "auto", ParameterType.STRING),
        StandardParameter(LOCOMOTION_HEAD_LOOK_ANIMATION_WEIGHT, "头部动画占比", "头部在镜头和动画之间的混合比例，0 是纯镜头，1 是纯动画"),
        StandardParameter(LOCOMOTION_HEAD_LOOK_BODY_RATIO, "身体转向比例", "头部看向时分给身体的 yaw 比例，0 是只转头，0.25 是身体吃四分之一"),
        StandardParameter(LOCOMOTION_BACKWARD_LATERAL_BLEND, "后退横向混合", "后退行混合空间使用的横向轴"),
        StandardParameter(LOCOMOTION_WALK_BACK_POSE_ALPHA, "后退姿态权重", "walk_back 姿态替换权重"),
        StandardParameter(LOCOMOTION_TARGET_SPEED_PER_TICK, "RootMotion 目标速度", "RootMotion 接管平面移动时每 tick 期望水平位移；运行时未设置时使用动画原始位移，0 表示显式停止"),
        StandardParameter(LOCOMOTION_HAS_INPUT, "是否有输入", "1 是有移动输入或意图，0 是没有"),
        StandardParameter(LOCOMOTION_HAS_VELOCITY, "是否有实际速度", "1 是还有水平速度，0 是基本停止"),
        StandardParameter(LOCOMOTION_MOVING, "是否正在移动", "移动系统判断的当前移动状态"),
        StandardParameter(LOCOMOTION_SHOULD_MOVE, "是否应保持移动", "包含移动释放和 RootMotion 保持窗口"),
        StandardParameter(LOCOMOTION_ACCELERATION_FORWARD, "前后加速度", "大于 0 是向前加速，小于 0 是向后加速"),
        StandardParameter(LOCOMOTION_ACCELERATION_LEFT, "左右加速度", "大于 0 是向左加速，小于 0 是向右加速"),
        StandardParameter(LOCOMOTION_VELOCITY_BLEND_FORWARD, "实际向前移动", "越接近 1 越偏前"),
        StandardParameter(LOCOMOTION_VELOCITY_BLEND_BACKWARD, "实际向后移动", "越接近 1 越偏后"),
        StandardParameter(LOCOMOTION_VELOCITY_BLEND_LEFT, "实际向左移动", "越接近 1 越偏左"),
        StandardParameter(LOCOMOTION_VELOCITY_BLEND_RIGHT, "实际向右移动", "越接近 1 越偏右"),
        StandardParameter(LOCOMOTION_VIEW_RELATIVE_VELOCITY_YAW, "ALS 视角相对速度Yaw", "VelocityYaw - ViewYaw"),
        StandardParameter(LOCOMOTION_MOVEMENT_DIRECTION, "ALS 移动方向", "Forward / Backward / Left / Right", "FORWARD", ParameterType.STRING),
        StandardParameter(LOCOMOTION_HIPS_DIRECTION, "ALS 髋部方向", "Forward / Backward / LeftForward / LeftBackward / RightForward / RightBackward", "FORWARD", ParameterType.STRING),
        StandardParameter(ROTATION_YAW_OFFSET_FORWARD, "ALS 朝向偏移前", "RotationYawOffset Forward"),
        StandardParameter(ROTATION_YAW_OFFSET_BACKWARD, "ALS 朝向偏移后", "RotationYawOffset Backward"),
        StandardParameter(ROTATION_YAW_OFFSET_LEFT, "ALS 朝向偏移左", "RotationYawOffset Left"),
        StandardParameter(ROTATION_YAW_OFFSET_RIGHT, "ALS 朝向偏移右", "RotationYawOffset Right"),
        StandardParameter(ROTATION_YAW_OFFSET, "ALS 朝向偏移", "Spark curve/parameter: RotationYawOffset"),
        StandardParameter(ROTATION_YAW_OFFSET_COMPAT, "UE RotationYawOffset", "UE/ALS compatible RotationYawOffset alias"),
        StandardParameter(DESIRED_GAIT, "期望步态", "ALS DesiredGait，1 walk / 2 run / 3 sprint"),
        StandardParameter(ALLOWED_GAIT, "允许步态", "ALS AllowedGait，1 walk / 2 run / 3 sprint"),
        StandardParameter(ACTUAL_GAIT, "实际步态", "ALS ActualGait，1 walk / 2 run / 3 sprint"),
        StandardParameter(GAIT_AMOUNT, "步态连续值", "ALS GaitAmount，供转身和移动层连续调速"),
        StandardParameter(LOCOMOTION_TRANSITION_ACTIVE, "移动过渡激活", "start/stop/pivot/quick stop 过渡是否激活"),
        StandardParameter(LOCOMOTION_TRANSITION_TYPE, "移动过渡类型", "0 none / 1 start / 2 stop / 3 pivot / 4 quick_stop"),
        StandardParameter(LOCOMOTION_TRANSITION_DIRECTION_YAW, "移动过渡方向", "移动过渡动画选择用世界 yaw"),
        StandardParameter(LOCOMOTION_TRANSITION_PLAY_RATE, "移动过渡速率", "移动过渡动画播放速率", 1.0f),
        StandardParameter(LOCOMOTION_TRANSITION_AGE, "移动过渡年龄", "当前移动过渡已持续秒数"),
        StandardParameter(TURN_REQUEST, "原地转身请求", "旧图兼容 turn_request"),
        StandardParameter(TURN_LAYER_WEIGHT, "转身层权重", "旧图兼容 turn_layer_weight"),
        StandardParameter(TURN_PLAY_RATE, "转身播放速率", "旧图兼容 turn_play_rate", 1.0f),
        StandardParameter(TURN_REQUEST_GENERATION, "转身请求代次", "每次产生新的非空 turn_request 时递增"),
        StandardParameter(IS_PLAYING_TURN, "正在播放转身", "曲线检测出的 turn 动画播放状态"),
        StandardParameter(ROTATION_MODE, "旋转模式", "ALS RotationMode 稳定 int id", 0, ParameterType.INT),
        StandardParameter(OVERLAY_MODE_ID, "Overlay 模式ID", "GameplayTag 映射出的稳定 overlay int id", 0, ParameterType.INT),
        StandardParameter(OVERLAY_MODE_TAG, "Overlay 模式Tag", "Overlay GameplayTag 调试/编辑器显示", "spark.overlay.default", ParameterType.STRING),
        StandardParameter(LOCOMOTION_ACTION_ID, "移动动作ID", "GameplayTag 映射出的稳定 locomotion action int id", 0, ParameterType.INT),
        StandardParameter(LOCOMOTION_ACTION_TAG, "移动动作Tag", "LocomotionAction GameplayTag 调试/编辑器显示", "spark.action.none", ParameterType.STRING)
    )

    /**
     * Adds every listed parameter that is missing from parameters and returns true if anything
     * changed. An existing object that lacks "networked" gets the listed flag, but its type and
     * default stay as they are. An object that already has "networked" is not touched. A key
     * holding a non-object value is skipped. Example: {"speed": {"type": ...}} gains "networked":
     * true, while a missing "aimYaw" is added as a full entry.
     */
    fun ensureIn(parameters: JsonObject): Boolean {
        // Stays false only if every listed key already exists and none needs the networked
        // backfill. A second call right after a first therefore returns false.
        var changed = false
        STANDARD_PARAMETERS.forEach { parameter ->
            val existing = parameters.get(parameter.name)
            // get returns null only for an absent key. A key that holds JSON null yields JsonNull,
            // which is not null and not an object, so that key is left alone.
            if (existing == null) {
                // toJson builds a new object on each call, so no two keys share one JsonObject
                // instance.
                parameters.add(parameter.name, parameter.toJson())
                changed = true
            } else if (existing.isJsonObject && !existing.asJsonObject.has("networked")) {
                existing.asJsonObject.addProperty("networked", parameter.networked)
                changed = true
            }
        }
        return changed
    }

    /**
     * Builds a new object holding every listed parameter with its default. ensureIn's flag is
     * dropped, since a fresh object is always changed.
     */
    fun standardParameterObject(): JsonObject = JsonObject().also { ensureIn(it) }

    /**
     * The default arguments make an entry that passes only three values a networked float
     * parameter with default 0.0f. defaultValue is typed Any so that string and int defaults fit
     * too.
     */
    data class StandardParameter(
        val name: String,
        val displayName: String,
        val description: String,
        val defaultValue: Any = 0.0f,
        val type: ParameterType = ParameterType.FLOAT,
        val networked: Boolean = true
    )

    /**
     * Writes only type, networked and default. The parameter name becomes the object's key in
     * ensureIn and is not stored as a field.
     */
    private fun StandardParameter.toJson(): JsonObject = JsonObject().also { json ->
        json.addProperty("type", type.serializedName)
        json.addProperty("networked", networked)
        /**
         * Example: ROTATION_MODE's Int 0 becomes the JSON number 0, OVERLAY_MODE_TAG's default
         * becomes a JSON string, and a plain entry's 0.0f becomes the number 0.0.
         */
        json.add("default", defaultValue.toJsonPrimitive())
    }

    /**
     * Chooses the Gson primitive by runtime type. Boolean, Number and String keep their JSON kind,
     * and any other value, such as an enum constant, is stored as its toString() text.
     */
    private fun Any.toJsonPrimitive(): JsonPrimitive = when (this) {
        is Boolean -> JsonPrimitive(this)
        is Number -> JsonPrimitive(this)
        is String -> JsonPrimitive(this)
        else -> JsonPrimitive(this.toString())
    }
}
