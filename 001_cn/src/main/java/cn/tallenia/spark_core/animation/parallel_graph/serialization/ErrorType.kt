package cn.tallenia.spark_core.animation.parallel_graph.serialization

/**
 * 图校验错误类型。
 */
enum class ErrorType {
    /** 骨骼 ID 不匹配 */
    SKELETON_MISMATCH,
    /** 缺少必需骨骼 */
    MISSING_BONES,
    /** 节点引用不存在 */
    MISSING_NODE,
    /** 端口不存在 */
    PORT_NOT_FOUND,
    /** 类型不匹配 */
    TYPE_MISMATCH,
    /** 循环依赖 */
    CYCLIC_DEPENDENCY,
    /** 缺少必需输出 */
    MISSING_OUTPUT,
    /** 未注册实现的节点 */
    UNREGISTERED_NODE_IMPL,
    /** 缺少必需参数 */
    MISSING_PARAMETER,
    /** 参数类型不匹配 */
    INVALID_PARAMETER_TYPE,

    /** RigPass 配置违反硬约束 */
    RIGPASS_CONSTRAINT_VIOLATION
}
