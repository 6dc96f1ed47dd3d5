/*
 * Reasons an animation is admitted to or kept out of batch evaluation, as returned by
 * classifyAnimationBatchAdmission. Each reason carries a snake_case label equal to its lowercased
 * constant name.
 */
package cn.tallenia.spark_core.animation.anim

internal enum class AnimationBatchAdmissionReason(val label: String) {
    ELIGIBLE("eligible"),
    BATCH_DISABLED("batch_disabled"),
    DIRECT_ANIMATION_DISABLED("direct_animation_disabled"),
    NOT_ANIMATABLE("not_animatable"),
    PLAYER("player"),
    HIGH_FREQUENCY("high_frequency"),
    NOT_ENTITY("not_entity"),
    WRONG_MODE("wrong_mode"),
    GRAPH_CONTROLLER_MISSING("graph_controller_missing"),
    IK_SNAPSHOT("ik_snapshot"),
    ADAPTIVE_CADENCE("adaptive_cadence"),
    TELEPORT_RESET("teleport_reset"),
    GRAPH_UNAVAILABLE("graph_unavailable"),
    GRAPH_SWITCH_WARMUP("graph_switch_warmup"),
    RIG_PASS("rig_pass"),
    WORLD_QUERY_REQUIRES_SERIAL("world_query_requires_serial"),
    UPDATE_COMMAND("update_command"),
    DEBUG_HOOK("debug_hook"),
    SCRIPT_CALLBACK("script_callback"),
    SCRIPT_PROVIDER("script_provider"),
    PREDICT_IK_TAKEOVER("predict_ik_takeover"),
    QUERY_SERIAL_ONLY("query_serial_only"),
    QUERY_SNAPSHOT_NOT_READY("query_snapshot_not_ready"),
}
