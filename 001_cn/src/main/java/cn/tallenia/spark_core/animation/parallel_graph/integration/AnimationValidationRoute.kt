/*
 * Two evaluation routes, serial and parallel, each with a lowercase label.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

/** 验证统计所属的动画求值路线。 */
enum class AnimationValidationRoute(val label: String) {
    SERIAL("serial"),
    PARALLEL("parallel"),
}
