/*
 * Prepares networked graph parameters and decides how the local player merges them. Incoming maps
 * are deep-copied into ordered, read-only form, and each parameter name is classified:
 * server-authored names are always accepted, while predicted names and prefixes keep the local
 * value. The trace helpers pick out locomotion parameters, format values with a fixed locale, and
 * label why a local value was kept.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import cn.tallenia.spark_core.animation.parallel_graph.input.GraphParameterChangeMetadata
import java.util.Collections
import java.util.Locale
import kotlin.math.abs

/**
 * Copies entries in the source's iteration order into a LinkedHashMap and wraps it read-only; the
 * cast to Any holds because a non-null value never maps to null.
 */
fun immutableOrderedNetworkParameters(source: Map<String, Any>): Map<String, Any> {
    val snapshot = LinkedHashMap<String, Any>(source.size)
    for ((name, value) in source) {
        snapshot[name] = immutableNetworkValue(value) as Any
    }
    return Collections.unmodifiableMap(snapshot)
}

/**
 * Recursively copies containers: maps keep insertion order, sets become LinkedHashSets, other
 * collections and object arrays become read-only lists, primitive arrays are cloned, and
 * Pair/Triple are rebuilt from copied parts. Any other value, including null, is returned as is.
 * Set is tested before Collection so a set stays a set.
 */
private fun immutableNetworkValue(value: Any?): Any? = when (value) {
    is Map<*, *> -> {
        val copy = LinkedHashMap<Any?, Any?>(value.size)
        for ((key, nestedValue) in value) {
            copy[immutableNetworkValue(key)] = immutableNetworkValue(nestedValue)
        }
        Collections.unmodifiableMap(copy)
    }
    is Set<*> -> Collections.unmodifiableSet(LinkedHashSet(value.map { immutableNetworkValue(it) }))
    is Collection<*> -> Collections.unmodifiableList(value.map { immutableNetworkValue(it) })
    is Array<*> -> Collections.unmodifiableList(value.map { immutableNetworkValue(it) })
    is ByteArray -> value.copyOf()
    is ShortArray -> value.copyOf()
    is IntArray -> value.copyOf()
    is LongArray -> value.copyOf()
    is FloatArray -> value.copyOf()
    is DoubleArray -> value.copyOf()
    is BooleanArray -> value.copyOf()
    is CharArray -> value.copyOf()
    is Pair<*, *> -> Pair(immutableNetworkValue(value.first), immutableNetworkValue(value.second))
    is Triple<*, *, *> -> Triple(
        immutableNetworkValue(value.first),
        immutableNetworkValue(value.second),
        immutableNetworkValue(value.third),
    )
    else -> value
}

/**
 * A name derived from a source parameter, per GraphParameterChangeMetadata, is preserved when its
 * source is. Otherwise server-authored names win over the predicted list and the prefixes. For
 * example, "spark.locomotion.facing_owner" matches the spark.locomotion. prefix but returns false
 * because the server-authored check comes first.
 */
fun shouldPreserveLocalPredictedNetworkedParam(name: String): Boolean {
    val sourceName = GraphParameterChangeMetadata.sourceParameterName(name)
    return when {
        sourceName?.let(::shouldPreserveLocalPredictedNetworkedParam) == true -> true
        name in LOCAL_PLAYER_SERVER_AUTHORED_LOCOMOTION_PARAMS -> false
        name in LOCAL_PLAYER_PREDICTED_NETWORK_PARAMS -> true
        name.startsWith("spark_force_foot_lock_") -> true
        name.startsWith("spark.stair_path.") -> true
        name.startsWith("spark.predict_ik.") -> true
        name.startsWith("spark.locomotion.") -> true
        name.startsWith("spark.mesh_recovery.") -> true
        else -> false
    }
}

/**
 * Exact names plus the spark.locomotion. prefix, so "aimYaw" is predicted locally but not traced.
 */
internal fun isLocomotionSyncTraceParam(name: String): Boolean {
    return name == "speed" ||
        name == "isSprinting" ||
        name == "inputMagnitude" ||
        name == "inputYaw" ||
        name.startsWith("spark.locomotion.")
}

/**
 * Numbers of any type print with four decimals and a dot separator, e.g. 1 becomes "1.0000". Other
 * values use toString.
 */
internal fun formatSyncTraceValue(value: Any?): String {
    return when (value) {
        is Number -> "%.4f".format(Locale.ROOT, value.toDouble())
        is Boolean -> value.toString()
        null -> "null"
        else -> value.toString()
    }
}

/**
 * Both values are coerced by syncTraceNumericValue, so booleans count as 1.0/0.0 and numeric
 * strings are parsed. Local 0.0 against incoming 0.25 gives local_zero_blocks_server_active, and
 * local 0.3 against incoming 0.00005 gives local_active_blocks_server_zero. Only positive values
 * count as active, so local -0.5 against incoming 0 yields local_prediction_preserved.
 */
internal fun describeLocalPredictedSkipReason(name: String, localValue: Any?, incomingValue: Any?): String {
    val localNumeric = localValue.syncTraceNumericValue()
    val incomingNumeric = incomingValue.syncTraceNumericValue()
    return when {
        localNumeric != null && incomingNumeric != null &&
            abs(localNumeric) <= LOCAL_PREDICTED_IDLE_EPSILON &&
            incomingNumeric > LOCAL_PREDICTED_IDLE_EPSILON -> "local_zero_blocks_server_active"
        localNumeric != null && incomingNumeric != null &&
            localNumeric > LOCAL_PREDICTED_IDLE_EPSILON &&
            abs(incomingNumeric) <= LOCAL_PREDICTED_IDLE_EPSILON -> "local_active_blocks_server_zero"
        name == "isSprinting" && localValue is Boolean && incomingValue is Boolean && localValue != incomingValue -> "sprint_bool_mismatch"
        else -> "local_prediction_preserved"
    }
}

/**
 * Returns null for anything not a number, boolean or parseable string, which makes both numeric
 * cases above fail.
 */
private fun Any?.syncTraceNumericValue(): Double? = when (this) {
    is Number -> this.toDouble()
    is Boolean -> if (this) 1.0 else 0.0
    is String -> this.toDoubleOrNull()
    else -> null
}

/**
 * Magnitudes at or below this count as idle in the skip-reason checks.
 */
private const val LOCAL_PREDICTED_IDLE_EPSILON = 0.0001
internal val lastLocalPredictedSyncSkipTrace = LinkedHashMap<String, String>()
/**
 * Names the local player never keeps from prediction. They are checked before the predicted list
 * and prefixes, so they override the spark.locomotion. prefix.
 */
private val LOCAL_PLAYER_SERVER_AUTHORED_LOCOMOTION_PARAMS = setOf(
    "spark.locomotion.facing_owner",
    "spark.locomotion.head_look_enabled",
    "spark.locomotion.head_facing_owner",
    "spark.locomotion.head_look_mode",
    "spark.locomotion.head_look_animation_weight",
    "spark.locomotion.head_look_body_group",
    "locomotion_facing_owner",
)
/**
 * Exact names for which the local predicted value is kept instead of the incoming network value.
 */
private val LOCAL_PLAYER_PREDICTED_NETWORK_PARAMS = setOf(
    "speed",
    "verticalMovement",
    "isOnGround",
    "isCrouching",
    "isSwimming",
    "isFlying",
    "isClimbing",
    "isSprinting",
    "isFalling",
    "inputMagnitude",
    "inputYaw",
    "aimYaw",
    "aimPitch",
    "root_motion_body_yaw",
    "locomotion_target_speed_per_tick",
    "jumpInputActive",
    "isJumping",
    "jumpStarted",
    "jumpFalling",
    "jumpLanded",
    "locomotion_backward_walk_mode",
    "jumpAnimationMode",
)
