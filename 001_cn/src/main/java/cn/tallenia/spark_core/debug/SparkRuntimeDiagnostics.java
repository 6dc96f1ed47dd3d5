/*
 * Exposes runtime trace switches backed by JVM system properties that are read again on every
 * call, so nothing is cached. Most switches go through traceEnabled, so the shared runtime_trace
 * property turns them all on at once, and each switch also has its own property. The action switch
 * is built differently.
 */
package cn.tallenia.spark_core.debug;

/**
 * Spark 运行时诊断开关集合。
 */
public final class SparkRuntimeDiagnostics {
    private static final String TRACE_ALL_PROPERTY = "spark_core.runtime_trace";
    private static final String ANIMATION_REQUEST_TRACE_PROPERTY =
            "spark_core.animation_request_trace";
    private static final String ANIMATION_ACTIVE_TRACE_PROPERTY =
            "spark_core.animation_active_trace";
    private static final String PLAYER_INPUT_TRACE_PROPERTY =
            "spark_core.player_input_trace";
    private static final String ACTION_TRACE_PROPERTY =
            "spark_core.action_trace";
    private static final String MESH_RECOVERY_TRACE_PROPERTY =
            "spark_core.mesh_recovery_trace";
    private static final String STEP_TARGET_TRACE_PROPERTY =
            "spark_core.step_target_trace";
    private static final String PHYSICS_DETAIL_TRACE_PROPERTY =
            "spark_core.physics_detail_trace";
    private static final String PERFORMANCE_TRACE_PROPERTY =
            "spark_core.performance_trace";

    private SparkRuntimeDiagnostics() {
    }

    public static boolean animationRequestTraceEnabled() {
        return traceEnabled(ANIMATION_REQUEST_TRACE_PROPERTY);
    }

    public static boolean animationActiveTraceEnabled() {
        return traceEnabled(ANIMATION_ACTIVE_TRACE_PROPERTY);
    }

    public static boolean playerInputTraceEnabled() {
        return traceEnabled(PLAYER_INPUT_TRACE_PROPERTY);
    }

    public static boolean actionTraceEnabled() {
        // The action property is read directly rather than through traceEnabled, yet runtime_trace
        // still enables action tracing because it turns on playerInputTraceEnabled first; player
        // input tracing on its own also enables it.
        return playerInputTraceEnabled()
                || Boolean.parseBoolean(System.getProperty(ACTION_TRACE_PROPERTY, "false"));
    }

    public static boolean meshRecoveryTraceEnabled() {
        return traceEnabled(MESH_RECOVERY_TRACE_PROPERTY);
    }

    public static boolean stepTargetTraceEnabled() {
        return traceEnabled(STEP_TARGET_TRACE_PROPERTY);
    }

    public static boolean physicsDetailTraceEnabled() {
        return traceEnabled(PHYSICS_DETAIL_TRACE_PROPERTY);
    }

    public static boolean performanceTraceEnabled() {
        return traceEnabled(PERFORMANCE_TRACE_PROPERTY);
    }

    /**
     * A property counts only when its value parses as "true", ignoring case; missing or other
     * values read as false. For example, runtime_trace=true with performance_trace unset still
     * makes performanceTraceEnabled return true.
     */
    private static boolean traceEnabled(String property) {
        return Boolean.parseBoolean(System.getProperty(TRACE_ALL_PROPERTY, "false"))
                || Boolean.parseBoolean(System.getProperty(property, "false"));
    }
}
