/*
 * Holds one read-only snapshot of an animation playback state and converts it to and from a
 * loosely typed map. The data class's defaults describe an inactive, looping entry whose
 * terminalRemaining follows remaining unless given. toMap writes every field under camelCase keys
 * plus a payload-kind marker. fromAny takes a snapshot, a map or an ActionPoseBundle's incoming
 * value. Maps are parsed only when they carry that marker, so a toMap result can be read back by
 * fromAny. Parsing tolerates snake_case and older key aliases, string-encoded numbers and
 * out-of-range values by coercing or clamping them.
 */
package cn.tallenia.spark_core.animation.parallel_graph.data

import cn.velvatec.action.graph.data.ActionPoseBundle

/**
 * 活跃动画播放状态的只读快照。
 */
data class ActiveAnimationData(
    val active: Boolean = false,
    val started: Boolean = false,
    val finished: Boolean = false,
    val canExit: Boolean = true,
    val sequence: Long = 0L,
    val name: String = "",
    val source: String = "",
    val actionId: String = "",
    val token: String = "",
    val priority: Int = 0,
    val weight: Float = 0f,
    val boneBlendWeights: Map<String, Float> = emptyMap(),
    val elapsed: Float = 0f,
    val remaining: Float = 0f,
    val progress: Float = 0f,
    val playbackMode: String = PLAYBACK_MODE_LOOP,
    val phase: String = PHASE_INACTIVE,
    val exitReason: String = "",
    val inertialInterrupt: Boolean = false,
    val inTransitionTime: Float = 0f,
    val outTransitionTime: Float = 0f,
    val actionSlotId: String = "",
    val actionSlotGroupId: String = "",
    val terminalRemaining: Float? = remaining,
    val playbackInstanceId: String = "",
) {
    /** 转换为带载荷类型标记的有序 Map。 */
    fun toMap(): Map<String, Any?> {
        // A linked map keeps insertion order, so consumers that walk the entries see the marker
        // first and then the fields in this fixed order. The marker entry is what lets fromAny
        // accept this map again.
        return linkedMapOf(
            "spark_payload" to PAYLOAD_KIND,
            "active" to active,
            "started" to started,
            "finished" to finished,
            "canExit" to canExit,
            "sequence" to sequence,
            "name" to name,
            "source" to source,
            "actionSlotId" to actionSlotId,
            "actionSlotGroupId" to actionSlotGroupId,
            "actionId" to actionId,
            "token" to token,
            "priority" to priority,
            "weight" to weight,
            "boneBlendWeights" to boneBlendWeights,
            "elapsed" to elapsed,
            "remaining" to remaining,
            "terminalRemaining" to terminalRemaining,
            "playbackInstanceId" to playbackInstanceId,
            "progress" to progress,
            "playbackMode" to playbackMode,
            "phase" to phase,
            "exitReason" to exitReason,
            "inertialInterrupt" to inertialInterrupt,
            "inTransitionTime" to inTransitionTime,
            "outTransitionTime" to outTransitionTime
        )
    }

    /**
     * The mode and phase strings are the values that the playbackMode and phase fields take by
     * default or fall back to during parsing.
     */
    companion object {
        const val PLAYBACK_MODE_LOOP: String = "loop"
        const val PLAYBACK_MODE_ONCE: String = "once"
        const val PHASE_INACTIVE: String = "inactive"
        const val PHASE_ENTERING: String = "entering"
        const val PHASE_PLAYING: String = "playing"
        const val PHASE_EXITING: String = "exiting"

        /**
         * fromAny compares the value under this key with PAYLOAD_KIND before it parses a map.
         */
        const val PAYLOAD_KIND_KEY: String = "spark_payload"
        const val PAYLOAD_KIND: String = "active_animation"

        /**
         * Resolves any value to a snapshot or null. A snapshot comes back unchanged, a bundle
         * yields its incoming property, and an unmarked map or any other type gives null.
         */
        @Suppress("UNCHECKED_CAST")
        fun fromAny(raw: Any?): ActiveAnimationData? {
            return when (raw) {
                is ActiveAnimationData -> raw
                is ActionPoseBundle -> raw.incoming
                is Map<*, *> -> {
                    if (!isPlaybackPayload(raw)) {
                        null
                    } else {
                        fromMap(raw)
                    }
                }
                else -> null
            }
        }

        /**
         * The value is compared through toString, so any non-string value whose text matches is
         * also accepted. A missing or null key gives false.
         */
        fun isPlaybackPayload(raw: Map<*, *>): Boolean {
            return raw[PAYLOAD_KIND_KEY]?.toString() == PAYLOAD_KIND
        }

        @Suppress("UNCHECKED_CAST")
        private fun fromMap(raw: Map<*, *>): ActiveAnimationData {
            // Keys are stringified first. If two keys stringify the same, associate keeps the
            // later entry.
            val map = raw.entries.associate { it.key.toString() to it.value }
            val active = coerceBoolean(map["active"])
            val started = coerceBoolean(map["started"])
            val finished = coerceBoolean(map["finished"])
            // This is the only boolean that defaults to true. A value of a type that coerceBoolean
            // does not handle, or no value at all, keeps exiting allowed, but a string such as
            // "no" gives false.
            val canExit = coerceBoolean(map["canExit"] ?: map["can_exit"], true)
            val sequence = coerceLong(map["sequence"] ?: map["seq"])
            val name = map["name"]?.toString() ?: ""
            val source = map["source"]?.toString() ?: ""
            // For each of these aliased text fields the camelCase key wins whenever it is present,
            // even if its value is an empty string, because toString on a non-null value is never
            // null.
            val actionSlotId = map["actionSlotId"]?.toString()
                ?: map["action_slot_id"]?.toString()
                ?: ""
            val actionSlotGroupId = map["actionSlotGroupId"]?.toString()
                ?: map["action_slot_group_id"]?.toString()
                ?: ""
            val actionId = map["actionId"]?.toString()
                ?: map["action_id"]?.toString()
                ?: ""
            val playbackInstanceId = map["playbackInstanceId"]?.toString()
                ?: map["playback_instance_id"]?.toString()
                ?: ""
            val token = map["token"]?.toString() ?: ""
            val priority = coerceInt(map["priority"])
            // Clamped to the unit range, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
            val weight = coerceFloat(map["weight"]).coerceIn(0f, 1f)
            // A value that is not a map yields an empty result. Keys are trimmed, entries with
            // blank keys or null values are dropped, and values are clamped, so {" arm ": "0.7",
            // "": 1, "leg": 2} becomes {arm=0.7, leg=1.0}.
            val boneBlendWeights = (map["boneBlendWeights"] ?: map["bone_blend_weights"])
                ?.let { raw -> (raw as? Map<*, *>)?.entries }
                ?.mapNotNull { entry ->
                    val key = entry.key?.toString()?.trim().orEmpty()
                    val value = entry.value?.let { coerceFloat(it) }
                    if (key.isEmpty() || value == null || !value.isFinite()) null else key to value.coerceIn(0f, 1f)
                }
                ?.toMap()
                ?: emptyMap()
            // Negative times are clamped to zero.
            val elapsed = coerceFloat(map["elapsed"]).coerceAtLeast(0f)
            val remaining = coerceFloat(map["remaining"] ?: map["timeRemaining"] ?: map["time_remaining"]).coerceAtLeast(0f)
            // An explicit key that holds null keeps terminalRemaining null. When neither key
            // exists, the value mirrors remaining, so {"remaining": 3} gives 3 for both fields.
            val terminalRemaining = if (map.containsKey("terminalRemaining") || map.containsKey("terminal_remaining")) {
                (map["terminalRemaining"] ?: map["terminal_remaining"])?.let { coerceFloat(it).coerceAtLeast(0f) }
            } else {
                coerceFloat(map["remaining"] ?: map["timeRemaining"] ?: map["time_remaining"]).coerceAtLeast(0f)
            }
            val progress = coerceFloat(map["progress"]).coerceIn(0f, 1f)
            val playbackMode = map["playbackMode"]?.toString()
                ?: map["playback_mode"]?.toString()
                ?: PLAYBACK_MODE_LOOP
            // A blank phase falls back to inactive, but playbackMode keeps any value that is
            // present, including an empty string.
            val phase = map["phase"]?.toString().orEmpty().ifBlank { PHASE_INACTIVE }
            val exitReason = map["exitReason"]?.toString()
                ?: map["exit_reason"]?.toString()
                ?: ""
            // Four aliases are tried in order, and the first non-null one decides the flag.
            val inertialInterrupt = coerceBoolean(
                map["inertialInterrupt"]
                    ?: map["inertial_interrupt"]
                    ?: map["enableInertialInterrupt"]
                    ?: map["enable_inertial_interrupt"]
            )
            // The transition times accept both in/out and enter/exit spellings and are clamped to
            // be non-negative.
            val inTransitionTime = coerceFloat(
                map["inTransitionTime"]
                    ?: map["in_transition_time"]
                    ?: map["enterTransitionTime"]
                    ?: map["enter_transition_time"]
            ).coerceAtLeast(0f)
            val outTransitionTime = coerceFloat(
                map["outTransitionTime"]
                    ?: map["out_transition_time"]
                    ?: map["exitTransitionTime"]
                    ?: map["exit_transition_time"]
            ).coerceAtLeast(0f)
            return ActiveAnimationData(
                active = active,
                started = started,
                finished = finished,
                canExit = canExit,
                sequence = sequence,
                name = name,
                source = source,
                actionId = actionId,
                token = token,
                priority = priority,
                weight = weight,
                boneBlendWeights = boneBlendWeights,
                elapsed = elapsed,
                remaining = remaining,
                progress = progress,
                playbackMode = playbackMode,
                phase = phase,
                exitReason = exitReason,
                inertialInterrupt = inertialInterrupt,
                inTransitionTime = inTransitionTime,
                outTransitionTime = outTransitionTime,
                actionSlotId = actionSlotId,
                actionSlotGroupId = actionSlotGroupId,
                terminalRemaining = terminalRemaining,
                playbackInstanceId = playbackInstanceId,
            )
        }

        /**
         * Numbers count as true only above 0.5, so 0.5 gives false and 1 gives true. Strings are
         * trimmed and lowercased, so " Yes " gives true while "false" or "2" gives false rather
         * than the default.
         */
        private fun coerceBoolean(value: Any?, default: Boolean = false): Boolean {
            return when (value) {
                is Boolean -> value
                is Number -> value.toDouble() > 0.5
                is String -> value.trim().lowercase() in setOf("1", "true", "yes", "on")
                else -> default
            }
        }

        /**
         * Unparsable strings, NaN and infinities all fall back to the default, so "abc" and
         * Double.NaN both give 0.
         */
        private fun coerceFloat(value: Any?, default: Float = 0f): Float {
            return when (value) {
                is Number -> value.toFloat()
                is String -> value.toFloatOrNull() ?: default
                else -> default
            }.let { if (it.isFinite()) it else default }
        }

        /**
         * Number.toInt truncates, so 2.9 gives 2, but the string "2.9" fails toIntOrNull and gives
         * the default 0.
         */
        private fun coerceInt(value: Any?, default: Int = 0): Int {
            return when (value) {
                is Number -> value.toInt()
                is String -> value.toIntOrNull() ?: default
                else -> default
            }
        }

        /**
         * This follows the same rules as coerceInt, with Long range: fractional numbers are
         * truncated and fractional strings give the default.
         */
        private fun coerceLong(value: Any?, default: Long = 0L): Long {
            return when (value) {
                is Number -> value.toLong()
                is String -> value.toLongOrNull() ?: default
                else -> default
            }
        }
    }
}
