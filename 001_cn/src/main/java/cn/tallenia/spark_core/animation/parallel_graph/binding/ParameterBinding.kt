/*
 * Turns a raw parameter value from a graph definition into a binding object, then yields a value
 * from a GraphContext each time resolve is called. parse is the entry point. Non-strings and
 * strings without a leading "$" become Literal. "$" expressions are sent by prefix to a subtype.
 * Most subtypes hold a closure built once at parse time that reads one context field. So parsing
 * happens once and resolution happens on every evaluation, with no state shared between bindings
 * beyond the context passed in. Under most prefixes an unrecognised field does not fail; it yields
 * a binding that resolves to null.
 */
package cn.tallenia.spark_core.animation.parallel_graph.binding

import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.variable.BindableVar
import cn.tallenia.spark_core.animation.parallel_graph.variable.TemplateSlotDef
import cn.tallenia.spark_core.animation.parallel_graph.variable.VarType
import net.minecraft.world.phys.Vec3

/**
 * 参数绑定系统 - 将图参数绑定到各种数据源
 */
sealed class ParameterBinding {

    /** 直接字面量值 */
    data class Literal(val value: Any) : ParameterBinding() {
        /**
         * Ignores the context entirely, so a literal resolves to the same non-null object on every
         * call.
         */
        override fun resolve(context: GraphContext): Any {
            return value
        }
    }

    /** 引用图参数: $paramName */
    data class GraphParam(val paramName: String) : ParameterBinding() {
        override fun resolve(context: GraphContext): Any? {
            // Looks the name up in the context's graph parameters each call, so a value changed in
            // the context between evaluations is picked up without reparsing.
            return context.getGraphParameter(paramName)
        }
    }

    /** 脚本绑定节点: $script.<paramName> */
    data class ScriptBinding(val paramName: String) : ParameterBinding() {
        /**
         * parse passes the whole path including its "script." prefix, so "$script.speed" reads the
         * graph parameter named "script.speed", not "speed".
         */
        override fun resolve(context: GraphContext): Any? {
            return context.getGraphParameter(paramName)
        }
    }

    /** 输入数据: $input.* */
    data class InputBinding(
        val field: String,
        val accessor: (GraphContext) -> Any?
    ) : ParameterBinding() {
        /**
         * Delegates to the closure chosen in parseInputBinding; field is kept only as data and
         * plays no part in resolution.
         */
        override fun resolve(context: GraphContext): Any? {
            return accessor(context)
        }
    }

    /** 实体数据: $entity.* */
    data class EntityField(
        val fieldName: String,
        val accessor: (GraphContext) -> Any?
    ) : ParameterBinding() {
        /**
         * Delegates to the closure chosen in parseEntityField; fieldName is not consulted here.
         */
        override fun resolve(context: GraphContext): Any? {
            return accessor(context)
        }
    }

    /** Cache 数据: $cache.* */
    data class CacheValue(
        val key: String,
        val accessor: (GraphContext) -> Any?
    ) : ParameterBinding() {
        /**
         * Delegates to the closure chosen in parseCacheValue; key is not consulted here.
         */
        override fun resolve(context: GraphContext): Any? {
            return accessor(context)
        }
    }

    /** Warp 数据: $warp.* */
    data class WarpTarget(val targetName: String) : ParameterBinding() {
        /**
         * One name is special-cased to a dedicated snapshot field; every other name is used as an
         * index into the warp target snapshot. So "$warp.rootMotionTargetYaw" never reaches that
         * map, even if it holds an entry of the same name.
         */
        override fun resolve(context: GraphContext): Any? {
            if (targetName == "rootMotionTargetYaw") {
                return context.rootMotionTargetYawSnapshot
            }
            return context.warpTargetsSnapshot[targetName]
        }
    }

    /** GAS 数据: $gas.* */
    data class GasBinding(
        val expression: String,
        val accessor: (GraphContext) -> Any?
    ) : ParameterBinding() {
        /**
         * Delegates to the closure chosen in parseGasBinding; tag and ability checks come back as
         * 1.0f or 0.0f rather than booleans.
         */
        override fun resolve(context: GraphContext): Any? {
            return accessor(context)
        }
    }

    /** StateGraph 数据: $stateGraph.* */
    data class StateGraphBinding(
        val expression: String,
        val accessor: (GraphContext) -> Any?
    ) : ParameterBinding() {
        /**
         * Delegates to the closure chosen in parseStateGraphBinding; expression still includes the
         * graph id.
         */
        override fun resolve(context: GraphContext): Any? {
            return accessor(context)
        }
    }

    /** 动画曲线: $anim.* */
    data class AnimCurve(val curveName: String) : ParameterBinding() {
        /**
         * A curve missing from context.curves falls back to 0.0f, so this subtype never returns
         * null. For example, "$anim.footL" with no "footL" curve resolves to 0.0f.
         */
        override fun resolve(context: GraphContext): Any {
            return context.curves[curveName] ?: 0.0f
        }
    }

    /** 转身数据: $turn.* */
    data class TurnBinding(
        val field: String,
        val accessor: (GraphContext) -> Any?
    ) : ParameterBinding() {
        /**
         * Delegates to the closure chosen in parseTurnBinding, which may read several graph
         * parameters per call.
         */
        override fun resolve(context: GraphContext): Any? {
            return accessor(context)
        }
    }

    /** 动画元数据: $animMeta.<animationName>.<field> */
    data class AnimMetaBinding(
        val animationName: String,
        val field: String,
        val accessor: (GraphContext) -> Any?
    ) : ParameterBinding() {
        /**
         * Delegates to the closure chosen in parseAnimMetaBinding; it returns null for any field
         * other than animatedSpeed.
         */
        override fun resolve(context: GraphContext): Any? {
            return accessor(context)
        }
    }

    /**
     * Called per evaluation against the current context. Callers must handle null, which every
     * accessor-based subtype can return for unknown fields or absent data.
     */
    abstract fun resolve(context: GraphContext): Any?

    companion object {
        // Each companion field below is a Unit placeholder that exists only to carry a BindableVar
        // annotation describing one supported path, its value type and its group. The "\$" escape
        // keeps a literal dollar sign in these Kotlin strings.
        @BindableVar(
            path = "\$entity.velocity",
            type = VarType.VECTOR3,
            group = "entity",
            description = "Entity velocity vector"
        )
        private val BIND_ENTITY_VELOCITY = Unit

        @BindableVar(
            path = "\$entity.velocity.normalized",
            type = VarType.VECTOR3,
            group = "entity",
            description = "Velocity direction (unit vector)"
        )
        private val BIND_ENTITY_VELOCITY_NORMALIZED = Unit

        @BindableVar(
            path = "\$entity.horizontalSpeed",
            type = VarType.FLOAT,
            group = "entity",
            description = "Horizontal speed (XZ)"
        )
        private val BIND_ENTITY_HORIZONTAL_SPEED = Unit

        @BindableVar(
            path = "\$entity.lookDirection",
            type = VarType.VECTOR3,
            group = "entity",
            description = "Entity look direction"
        )
        private val BIND_ENTITY_LOOK_DIRECTION = Unit

        @BindableVar(
            path = "\$entity.position",
            type = VarType.VECTOR3,
            group = "entity",
            description = "Entity world position"
        )
        private val BIND_ENTITY_POSITION = Unit

        @BindableVar(
            path = "\$entity.yaw",
            type = VarType.FLOAT,
            group = "entity",
            description = "Entity yaw (deg)"
        )
        private val BIND_ENTITY_YAW = Unit

        @BindableVar(
            path = "\$entity.pitch",
            type = VarType.FLOAT,
            group = "entity",
            description = "Entity pitch (deg)"
        )
        private val BIND_ENTITY_PITCH = Unit

        @BindableVar(
            path = "\$entity.onGround",
            type = VarType.BOOLEAN,
            group = "entity",
            description = "Is entity on ground?"
        )
        private val BIND_ENTITY_ON_GROUND = Unit

        @BindableVar(
            path = "\$input.forward",
            type = VarType.FLOAT,
            group = "input",
            description = "Move forward key (1/0)"
        )
        private val BIND_INPUT_FORWARD = Unit

        @BindableVar(
            path = "\$input.backward",
            type = VarType.FLOAT,
            group = "input",
            description = "Move backward key (1/0)"
        )
        private val BIND_INPUT_BACKWARD = Unit

        @BindableVar(
            path = "\$input.left",
            type = VarType.FLOAT,
            group = "input",
            description = "Move left key (1/0)"
        )
        private val BIND_INPUT_LEFT = Unit

        @BindableVar(
            path = "\$input.right",
            type = VarType.FLOAT,
            group = "input",
            description = "Move right key (1/0)"
        )
        private val BIND_INPUT_RIGHT = Unit

        @BindableVar(
            path = "\$input.jump",
            type = VarType.FLOAT,
            group = "input",
            description = "Jump key (1/0)"
        )
        private val BIND_INPUT_JUMP = Unit

        @BindableVar(
            path = "\$input.sneak",
            type = VarType.FLOAT,
            group = "input",
            description = "Sneak key (1/0)"
        )
        private val BIND_INPUT_SNEAK = Unit

        @BindableVar(
            path = "\$input.sprint",
            type = VarType.FLOAT,
            group = "input",
            description = "Sprint key (1/0)"
        )
        private val BIND_INPUT_SPRINT = Unit

        @BindableVar(
            path = "\$input.forwardAxis",
            type = VarType.FLOAT,
            group = "input",
            description = "Forward axis (-1..1)"
        )
        private val BIND_INPUT_FORWARD_AXIS = Unit

        @BindableVar(
            path = "\$input.leftAxis",
            type = VarType.FLOAT,
            group = "input",
            description = "Left axis (-1..1)"
        )
        private val BIND_INPUT_LEFT_AXIS = Unit

        @BindableVar(
            path = "\$input.magnitude",
            type = VarType.FLOAT,
            group = "input",
            description = "Input magnitude (0..1)"
        )
        private val BIND_INPUT_MAGNITUDE = Unit

        @BindableVar(
            path = "\$cache.headYaw",
            type = VarType.FLOAT,
            group = "cache",
            description = "Head yaw (deg)"
        )
        private val BIND_CACHE_HEAD_YAW = Unit

        @BindableVar(
            path = "\$cache.bodyYaw",
            type = VarType.FLOAT,
            group = "cache",
            description = "Body yaw (deg)"
        )
        private val BIND_CACHE_BODY_YAW = Unit

        @BindableVar(
            path = "\$cache.localYaw",
            type = VarType.FLOAT,
            group = "cache",
            description = "Local yaw (deg)"
        )
        private val BIND_CACHE_LOCAL_YAW = Unit

        @BindableVar(
            path = "\$cache.localYawRad",
            type = VarType.FLOAT,
            group = "cache",
            description = "Local yaw (rad)"
        )
        private val BIND_CACHE_LOCAL_YAW_RAD = Unit

        @BindableVar(
            path = "\$cache.precise_yaw",
            type = VarType.FLOAT,
            group = "cache",
            description = "Precise body yaw (deg)"
        )
        private val BIND_CACHE_PRECISE_YAW = Unit

        @BindableVar(
            path = "\$warp.rootMotionTargetYaw",
            type = VarType.FLOAT,
            group = "warp",
            description = "Root motion target yaw"
        )
        private val BIND_WARP_ROOT_MOTION_TARGET_YAW = Unit

        // Angle-bracket segments are template slots; each TemplateSlotDef names the slot and the
        // dictionary its values are drawn from.
        @BindableVar(
            path = "\$warp.<targetName>",
            type = VarType.FLOAT,
            group = "warp",
            description = "Warp target by name",
            templateSlots = [TemplateSlotDef("targetName", "WarpTargetDictionary")]
        )
        private val BIND_WARP_TARGET = Unit

        // Boolean-like GAS queries are declared FLOAT because the accessors return 1.0f or 0.0f.
        @BindableVar(
            path = "\$gas.hasTag.<tagPath>",
            type = VarType.FLOAT,
            group = "gas",
            description = "Has GAS tag (1.0f if true, 0.0f if false)",
            templateSlots = [TemplateSlotDef("tagPath", "GameplayTagDictionary")]
        )
        private val BIND_GAS_HAS_TAG = Unit

        @BindableVar(
            path = "\$gas.isAbilityActive.<abilityId>",
            type = VarType.FLOAT,
            group = "gas",
            description = "Is ability active (1.0f if true, 0.0f if false)",
            templateSlots = [TemplateSlotDef("abilityId", "AbilityDictionary")]
        )
        private val BIND_GAS_IS_ABILITY_ACTIVE = Unit

        @BindableVar(
            path = "\$gas.activeAbilityCount",
            type = VarType.FLOAT,
            group = "gas",
            description = "Active ability count"
        )
        private val BIND_GAS_ACTIVE_ABILITY_COUNT = Unit

        // The only STRING-typed entry; its value comes straight from the context's current-state
        // lookup.
        @BindableVar(
            path = "\$stateGraph.<graphId>.currentState",
            type = VarType.STRING,
            group = "state_graph",
            description = "StateGraph current state name",
            templateSlots = [TemplateSlotDef("graphId", "StateGraphDictionary")]
        )
        private val BIND_STATE_GRAPH_CURRENT_STATE = Unit

        // Two slots in one path; parseStateGraphBinding splits them at the first dot after the
        // graph id.
        @BindableVar(
            path = "\$stateGraph.<graphId>.hasTag.<tagPath>",
            type = VarType.FLOAT,
            group = "state_graph",
            description = "StateGraph has tag (1/0)",
            templateSlots = [
                TemplateSlotDef("graphId", "StateGraphDictionary"),
                TemplateSlotDef("tagPath", "GameplayTagDictionary")
            ]
        )
        private val BIND_STATE_GRAPH_HAS_TAG = Unit

        @BindableVar(
            path = "\$anim.<curveName>",
            type = VarType.FLOAT,
            group = "anim_curve",
            description = "Animation curve value",
            templateSlots = [TemplateSlotDef("curveName", "AnimCurveDictionary")]
        )
        private val BIND_ANIM_CURVE = Unit

        @BindableVar(
            path = "\$turn.viewYawDelta",
            type = VarType.FLOAT,
            group = "turn",
            description = "View-body yaw delta (deg)"
        )
        private val BIND_TURN_VIEW_YAW_DELTA = Unit

        @BindableVar(
            path = "\$turn.viewYawSpeed",
            type = VarType.FLOAT,
            group = "turn",
            description = "View yaw speed (deg/s)"
        )
        private val BIND_TURN_VIEW_YAW_SPEED = Unit

        @BindableVar(
            path = "\$turn.horizontalSpeed",
            type = VarType.FLOAT,
            group = "turn",
            description = "Horizontal speed (XZ)"
        )
        private val BIND_TURN_HORIZONTAL_SPEED = Unit

        @BindableVar(
            path = "\$turn.isMoving",
            type = VarType.FLOAT,
            group = "turn",
            description = "Is moving (1/0)"
        )
        private val BIND_TURN_IS_MOVING = Unit

        @BindableVar(
            path = "\$turn.rotationMode",
            type = VarType.FLOAT,
            group = "turn",
            description = "Rotation mode (0-2)"
        )
        private val BIND_TURN_ROTATION_MODE = Unit

        @BindableVar(
            path = "\$turn.isPlayingTurn",
            type = VarType.FLOAT,
            group = "turn",
            description = "Is playing turn (1/0)"
        )
        private val BIND_TURN_IS_PLAYING_TURN = Unit

        @BindableVar(
            path = "\$turn.activeTurnRequest",
            type = VarType.FLOAT,
            group = "turn",
            description = "Active turn request (0-4)"
        )
        private val BIND_TURN_ACTIVE_TURN_REQUEST = Unit

        @BindableVar(
            path = "\$turn.ripRotatingLeft",
            type = VarType.FLOAT,
            group = "turn",
            description = "Rotate-in-place left (1/0)"
        )
        private val BIND_TURN_RIP_ROTATING_LEFT = Unit

        @BindableVar(
            path = "\$turn.ripRotatingRight",
            type = VarType.FLOAT,
            group = "turn",
            description = "Rotate-in-place right (1/0)"
        )
        private val BIND_TURN_RIP_ROTATING_RIGHT = Unit

        @BindableVar(
            path = "\$turn.ripPlayRate",
            type = VarType.FLOAT,
            group = "turn",
            description = "Rotate-in-place play rate"
        )
        private val BIND_TURN_RIP_PLAY_RATE = Unit

        @BindableVar(
            path = "\$turn.gaitAmount",
            type = VarType.FLOAT,
            group = "turn",
            description = "Gait amount"
        )
        private val BIND_TURN_GAIT_AMOUNT = Unit

        @BindableVar(
            path = "\$animMeta.<animName>.animatedSpeed",
            type = VarType.FLOAT,
            group = "anim_meta",
            description = "Animation meta animatedSpeed",
            templateSlots = [TemplateSlotDef("animName", "AnimationClipDictionary")]
        )
        private val BIND_ANIM_META_ANIMATED_SPEED = Unit

        /**
         * 从字符串表达式解析 ParameterBinding
         * 语法:
         *   - 数字: 42.5
         *   - 图参数: $paramName
         *   - 实体: $entity.horizontalSpeed, $entity.velocity
         *   - Cache: $cache.headYaw
         *   - Warp: $warp.targetName
         *   - GAS: $gas.hasTag.xxx, $gas.isAbilityActive.xxx
         *   - StateGraph: $stateGraph.graphId.currentState
         *   - 动画: $anim.curveName
         *   - 转身: $turn.viewYawDelta
         */
        fun parse(value: Any): ParameterBinding {
            // 非字符串直接返回字面量
            if (value !is String) {
                // Numbers, vectors, booleans and any other non-string values are wrapped
                // unchanged.
                return Literal(value)
            }

            // 以 \$ 开头表示转义的字面量，去掉转义符
            if (value.startsWith("\\$")) {
                // The Kotlin literal "\\$" is a backslash followed by a dollar sign, so the input
                // \$speed becomes Literal("$speed"); only the backslash is dropped.
                return Literal(value.substring(1))
            }

            // 不以 $ 开头的都是字面量（包括文件路径、普通字符串等）
            if (!value.startsWith("$")) {
                // Any string not starting with "$" is a plain literal, so paths and names in graph
                // data are never treated as bindings.
                return Literal(value)
            }

            // 以 $ 开头的才是绑定表达式
            val path = value.substring(1)

            // 禁止算术表达式，避免在绑定层隐藏计算逻辑
            if (path.contains('*') || path.contains('/') || path.contains('+')) {
                // Only '*', '/' and '+' are checked, anywhere in the path; any other character
                // passes through into the path unchanged.
                throw IllegalArgumentException(
                    "Parameter binding expression '$value' is not supported. " +
                            "Binding only supports simple paths like \$speed / \$entity.velocity / \$cache.headYaw. " +
                            "Use dedicated graph nodes for arithmetic."
                )
            }

            // Every tested prefix ends in a dot, so "anim." cannot match "anim_curve.x" or
            // "animMeta.x" and branch order does not change the result. A bare name such as
            // "$entity" with no dot falls through to GraphParam("entity").
            return when {
                // $script.<paramName> - 脚本绑定
                path.startsWith("script.") -> {
                    // The full path, prefix included, becomes the parameter name.
                    ScriptBinding(path)
                }

                // $entity.* - 实体数据
                path.startsWith("entity.") -> {
                    val field = path.substring("entity.".length)
                    // Only the leading "entity." is stripped, so the remainder may keep inner
                    // dots, as in "velocity.normalized".
                    parseEntityField(field)
                }

                // $input.* - 输入数据
                path.startsWith("input.") -> {
                    val field = path.substring("input.".length)
                    // Remainder after "input." is matched against the alias list in
                    // parseInputBinding.
                    parseInputBinding(field)
                }

                // $cache.* - Cache 数据
                path.startsWith("cache.") -> {
                    val key = path.substring("cache.".length)
                    // Remainder after "cache." is matched in parseCacheValue.
                    parseCacheValue(key)
                }

                // $warp.* - Warp 数据
                path.startsWith("warp.") -> {
                    val targetName = path.substring("warp.".length)
                    // No check on the name here; it is matched against the warp snapshot only at
                    // resolve time.
                    WarpTarget(targetName)
                }

                // $gas.* - GAS 数据
                path.startsWith("gas.") -> {
                    val gasPath = path.substring("gas.".length)
                    // Remainder after "gas." is split further in parseGasBinding.
                    parseGasBinding(gasPath)
                }

                // $stateGraph.* - StateGraph 数据
                path.startsWith("stateGraph.") -> {
                    val sgPath = path.substring("stateGraph.".length)
                    // Remainder after "stateGraph." has the form graphId.rest.
                    parseStateGraphBinding(sgPath)
                }

                // $state_graph.* - StateGraph 数据
                path.startsWith("state_graph.") -> {
                    val sgPath = path.substring("state_graph.".length)
                    // Alias prefix; produces the same binding as "stateGraph.".
                    parseStateGraphBinding(sgPath)
                }

                // $anim.* - 动画曲线
                path.startsWith("anim.") -> {
                    val curveName = path.substring("anim.".length)
                    // The curve name is stored as-is, dots included, and looked up in
                    // context.curves at resolve time.
                    AnimCurve(curveName)
                }

                // $anim_curve.* - 动画曲线
                path.startsWith("anim_curve.") -> {
                    val curveName = path.substring("anim_curve.".length)
                    // Alias prefix; produces the same AnimCurve as "anim.".
                    AnimCurve(curveName)
                }

                // $turn.* - 转身数据
                path.startsWith("turn.") -> {
                    val field = path.substring("turn.".length)
                    // Remainder after "turn." is matched in parseTurnBinding.
                    parseTurnBinding(field)
                }

                // $animMeta.<animName>.<field> - 动画元数据
                path.startsWith("animMeta.") -> {
                    val metaPath = path.substring("animMeta.".length)
                    // Remainder has the form animName.field; the split happens at its last dot.
                    parseAnimMetaBinding(metaPath)
                }

                // $anim_meta.<animName>.<field> - 动画元数据
                path.startsWith("anim_meta.") -> {
                    val metaPath = path.substring("anim_meta.".length)
                    // Alias prefix; produces the same binding as "animMeta.".
                    parseAnimMetaBinding(metaPath)
                }

                // 默认作为图参数
                else -> {
                    // Any other path is a graph parameter name. "$speed" gives
                    // GraphParam("speed"), and an unknown dotted prefix such as "$foo.bar" gives
                    // GraphParam("foo.bar").
                    GraphParam(path)
                }
            }
        }

        // The stored expression is the full gasPath. Tag paths keep their dots, so "hasTag.a.b.c"
        // checks the tag "a.b.c".
        private fun parseGasBinding(gasPath: String): GasBinding {
            return when {
                gasPath.startsWith("hasTag.") -> {
                    val tagPath = gasPath.substring("hasTag.".length)
                    // The condition is captured in a closure and re-checked on every resolve; the
                    // result is a float so numeric graph nodes can consume it.
                    GasBinding(gasPath) { ctx -> if (ctx.hasGameplayTag(tagPath)) 1.0f else 0.0f }
                }
                gasPath.startsWith("isAbilityActive.") -> {
                    val abilityId = gasPath.substring("isAbilityActive.".length)
                    // The ability id is everything after "isAbilityActive.", dots included.
                    GasBinding(gasPath) { ctx -> if (ctx.isAbilityActive(abilityId)) 1.0f else 0.0f }
                }
                // An exact match only; the snapshot count is converted to Float, and any other GAS
                // path resolves to null.
                gasPath == "activeAbilityCount" -> GasBinding(gasPath) { ctx -> ctx.gasSnapshot.activeAbilityCount.toFloat() }
                else -> GasBinding(gasPath) { null }
            }
        }

        // The graph id is the segment before the first dot, so a graph id containing a dot cannot
        // be addressed.
        private fun parseStateGraphBinding(sgPath: String): StateGraphBinding {
            // graphId.currentState 或 graphId.hasTag.xxx
            val dotIndex = sgPath.indexOf('.')
            // A path with no dot, such as "locomotion", has no query part and resolves to null.
            if (dotIndex == -1) return StateGraphBinding(sgPath) { null }

            val graphId = sgPath.substring(0, dotIndex)
            val remaining = sgPath.substring(dotIndex + 1)

            return when {
                // Returns whatever the context reports for that graph's current state, which may
                // be null.
                remaining == "currentState" -> StateGraphBinding(sgPath) { ctx -> ctx.getStateGraphCurrentState(graphId) }
                remaining.startsWith("hasTag.") -> {
                    val tagPath = remaining.substring("hasTag.".length)
                    // The tag path keeps its inner dots; the answer is 1.0f or 0.0f.
                    StateGraphBinding(sgPath) { ctx -> if (ctx.hasStateGraphTag(graphId, tagPath)) 1.0f else 0.0f }
                }
                else -> StateGraphBinding(sgPath) { null }
            }
        }

        // Several spellings map to one snapshot field; for example "crouch", "shift" and "sneak"
        // all read the sneak flag. Key flags become 1.0f or 0.0f, while axes and magnitude are
        // returned as stored.
        private fun parseInputBinding(field: String): InputBinding {
            val accessor: (GraphContext) -> Any? = when (field) {
                "forwardAxis", "forwardImpulse" -> { ctx -> ctx.inputSnapshot.forwardAxis }
                "leftAxis", "leftImpulse" -> { ctx -> ctx.inputSnapshot.leftAxis }
                "forward" -> { ctx -> if (ctx.inputSnapshot.forward) 1.0f else 0.0f }
                "backward", "back" -> { ctx -> if (ctx.inputSnapshot.backward) 1.0f else 0.0f }
                "left" -> { ctx -> if (ctx.inputSnapshot.left) 1.0f else 0.0f }
                "right" -> { ctx -> if (ctx.inputSnapshot.right) 1.0f else 0.0f }
                "jump", "jumping" -> { ctx -> if (ctx.inputSnapshot.jump) 1.0f else 0.0f }
                "sneak", "crouch", "shift" -> { ctx -> if (ctx.inputSnapshot.sneak) 1.0f else 0.0f }
                "sprint", "sprinting" -> { ctx -> if (ctx.inputSnapshot.sprint) 1.0f else 0.0f }
                "magnitude", "inputMagnitude" -> { ctx -> ctx.inputSnapshot.magnitude }
                else -> { _ -> null }
            }
            // The original spelling is kept as field, not the normalised one.
            return InputBinding(field, accessor)
        }

        private fun parseEntityField(field: String): EntityField {
            // Each field reads one context property per resolve. Only horizontalSpeed has a
            // fallback (0.0f); the others pass through null as-is.
            val accessor: (GraphContext) -> Any? = when (field) {
                "velocity" -> { ctx -> ctx.entityVelocity }
                "velocity.normalized" -> { ctx ->
                    ctx.entityVelocity?.let { vel ->
                        val len = kotlin.math.sqrt(vel.x * vel.x + vel.y * vel.y + vel.z * vel.z)
                        // Divides each component by the vector length. For example, (3, 0, 4) has
                        // length 5 and gives (0.6, 0, 0.8). Below 1e-6 it returns Vec3.ZERO
                        // instead of dividing by a near-zero length; a null velocity stays null
                        // through let.
                        if (len < 1e-6) Vec3.ZERO else Vec3(vel.x / len, vel.y / len, vel.z / len)
                    }
                }
                "horizontalSpeed" -> { ctx -> ctx.horizontalSpeed ?: 0.0f }
                "lookDirection" -> { ctx -> ctx.entityLookDirection }
                "position" -> { ctx -> ctx.entityPosition }
                "yaw" -> { ctx -> ctx.entityYawDeg }
                "pitch" -> { ctx -> ctx.entityPitchDeg }
                "onGround" -> { ctx -> ctx.entityOnGround }
                else -> { _ -> null }
            }
            // An unknown field still yields an EntityField, whose accessor returns null.
            return EntityField(field, accessor)
        }

        private fun parseCacheValue(key: String): CacheValue {
            // bodyYaw prefers the cached value and falls back to the context's body yaw only when
            // the cached one is null. The other keys read their properties without a fallback.
            val accessor: (GraphContext) -> Any? = when (key) {
                "bodyYaw" -> { ctx -> ctx.bodyYawDegFromCache ?: ctx.bodyYawDeg }
                "headYaw" -> { ctx -> ctx.headYawDeg }
                "localYawRad" -> { ctx -> ctx.localYawRad }
                "localYaw" -> { ctx -> ctx.localYawDeg }
                "precise_yaw" -> { ctx -> ctx.preciseBodyYawDeg }
                else -> { _ -> null }
            }
            // Unknown keys such as "$cache.foo" yield a CacheValue that resolves to null.
            return CacheValue(key, accessor)
        }

        private fun parseTurnBinding(field: String): TurnBinding {
            // Captured by the isMoving closure; the test is strictly greater than, so a speed of
            // exactly 0.1 counts as not moving.
            val movingSpeedThreshold = 0.1f
            val accessor: (GraphContext) -> Any? = when (field) {
                "viewYawDelta" -> { ctx ->
                    ctx.viewYawDeg?.let { viewYaw ->
                        val bodyYaw = ctx.bodyYawDeg
                        // The raw difference can fall outside ±180. For example, view 170 and body
                        // -170 give 340, which the next steps turn into -20. A single correction
                        // is enough because two yaws in ±180 differ by less than 360.
                        var delta = viewYaw - bodyYaw
                        if (delta > 180f) delta -= 360f
                        if (delta < -180f) delta += 360f
                        delta
                    }
                }
                "viewYawSpeed" -> { ctx -> ctx.viewYawSpeed ?: 0.0f }
                "horizontalSpeed" -> { ctx ->
                    resolveGraphSpeed(ctx) ?: ctx.horizontalSpeed ?: 0.0f
                }
                "isMoving" -> { ctx ->
                    val speed = resolveGraphSpeed(ctx) ?: ctx.horizontalSpeed ?: 0.0f
                    // Uses the same speed chain as horizontalSpeed: graph parameter first, then
                    // the context, then 0.0f.
                    if (speed > movingSpeedThreshold) 1.0f else 0.0f
                }
                "rotationMode" -> { ctx -> ctx.getGraphParameter("rotation_mode") as? Number ?: 0 }
                "isPlayingTurn" -> { ctx ->
                    val value = ctx.getGraphParameter("is_playing_turn") as? Number
                    // Only a Number greater than zero gives 1.0f; a missing, non-numeric, zero or
                    // negative value gives 0.0f.
                    if (value?.toFloat()?.let { it > 0f } == true) 1.0f else 0.0f
                }
                "activeTurnRequest" -> { ctx ->
                    ctx.getGraphParameter("turn_request") as? Number ?: 0
                }
                "ripRotatingLeft" -> { ctx ->
                    val value = ctx.getGraphParameter("rip_rotating_left") as? Number
                    // Same positive-number test as isPlayingTurn, applied to the left
                    // rotate-in-place flag.
                    if (value?.toFloat()?.let { it > 0f } == true) 1.0f else 0.0f
                }
                "ripRotatingRight" -> { ctx ->
                    val value = ctx.getGraphParameter("rip_rotating_right") as? Number
                    // Same test for the right rotate-in-place flag.
                    if (value?.toFloat()?.let { it > 0f } == true) 1.0f else 0.0f
                }
                "ripPlayRate" -> { ctx ->
                    ctx.getGraphParameter("rip_play_rate") as? Number ?: 1.0f
                }
                "gaitAmount" -> { ctx ->
                    ctx.getGraphParameter("gait_amount") as? Number ?: 0.0f
                }
                else -> { _ -> null }
            }
            // Unknown turn fields still yield a TurnBinding, whose accessor returns null.
            return TurnBinding(field, accessor)
        }

        private fun resolveGraphSpeed(ctx: GraphContext): Float? {
            // Tries "speed", then "horizontalSpeed", then "horizontal_speed". A value that is
            // absent or not a Number is skipped, so a string "speed" parameter falls through to
            // the next name.
            return (ctx.getGraphParameter("speed") as? Number)?.toFloat()
                ?: (ctx.getGraphParameter("horizontalSpeed") as? Number)?.toFloat()
                ?: (ctx.getGraphParameter("horizontal_speed") as? Number)?.toFloat()
        }

        // The split is at the last dot, so animation names may contain dots. For example,
        // "npc.walk.animatedSpeed" gives the animation "npc.walk" and the field "animatedSpeed".
        private fun parseAnimMetaBinding(metaPath: String): AnimMetaBinding {
            // 最后一段视为字段名，前面的都是 animationName
            val lastDotIndex = metaPath.lastIndexOf('.')
            if (lastDotIndex == -1) {
                // With no dot there is no field; the whole path becomes the animation name and the
                // binding always resolves to null.
                return AnimMetaBinding(metaPath, "") { null }
            }

            val animName = metaPath.substring(0, lastDotIndex)
            val field = metaPath.substring(lastDotIndex + 1)

            // animatedSpeed is the only field served; any other field resolves to null.
            val accessor: (GraphContext) -> Any? = when (field) {
                "animatedSpeed" -> { ctx -> ctx.getAnimatedSpeed(animName) }
                else -> { _ -> null }
            }

            // Unlike the other subtypes, this stores the parsed pieces separately rather than the
            // original path string.
            return AnimMetaBinding(animName, field, accessor)
        }
    }
}
