/*
 * Lists eleven binding kinds; unlike the enums above, it defines no serialized names or codec.
 */
package cn.tallenia.spark_core.animation.parallel_graph.binding

enum class BindingType {
    LITERAL,
    GRAPH_PARAM,
    ENTITY_FIELD,
    CACHE_VALUE,
    WARP_TARGET,
    GAS,
    STATE_GRAPH,
    ANIM_CURVE,
    TURN,
    ANIM_META,
    SCRIPT,
}
