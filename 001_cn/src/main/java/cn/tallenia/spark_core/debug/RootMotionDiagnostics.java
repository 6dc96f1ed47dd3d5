/*
 * Reads three root-motion diagnostic switches from JVM system properties on every call, with
 * nothing cached, so setting a property later takes effect on the next check. A switch is on only
 * when its property parses as "true", ignoring case; an unset property or any other text means
 * off.
 */
package cn.tallenia.spark_core.debug;

/**
 * Root Motion 诊断开关。
 */
public final class RootMotionDiagnostics {
    private static final String VERBOSE_PROPERTY = "spark_core.root_motion_verbose";
    private static final String BLEND_SPACE_PROPERTY = "spark_core.root_motion_blend_space_trace";
    private static final String ISSUE_TRACE_PROPERTY = "spark_core.root_motion_issue_trace";
    private static final String ISSUE_TRACE_DEFAULT = "false";

    private RootMotionDiagnostics() {
    }

    public static boolean verboseEnabled() {
        return Boolean.parseBoolean(System.getProperty(VERBOSE_PROPERTY, "false"));
    }

    public static boolean blendSpaceTraceEnabled() {
        return Boolean.parseBoolean(System.getProperty(BLEND_SPACE_PROPERTY, "false"));
    }

    public static boolean issueTraceEnabled() {
        return Boolean.parseBoolean(System.getProperty(ISSUE_TRACE_PROPERTY, ISSUE_TRACE_DEFAULT));
    }
}
