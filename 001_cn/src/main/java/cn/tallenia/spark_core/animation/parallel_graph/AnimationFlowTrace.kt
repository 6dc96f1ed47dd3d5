/*
 * Reports flow tracing as enabled when either JVM system property is set to "true", ignoring case.
 */
package cn.tallenia.spark_core.animation.parallel_graph

object AnimationFlowTrace {
    fun enabled(): Boolean {
        return java.lang.Boolean.getBoolean("spark.anim_flow.trace") ||
            java.lang.Boolean.getBoolean("dbe.anim_flow.trace")
    }
}
