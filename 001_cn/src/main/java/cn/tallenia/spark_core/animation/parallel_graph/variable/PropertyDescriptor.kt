package cn.tallenia.spark_core.animation.parallel_graph.variable

/**
 * 一个属性的核心描述。放进 [PropertyProvider] 之后，
 * [PropertyRegistry] 聚合并赋予其在当前环境中的唯一路径。
 */
data class PropertyDescriptor(
    /** 属性名称，不包含前缀，例如 "speed"。 */
    val path: String,
    val type: VarType,
    /** 标记工具，给编辑器 UI 参考。 */
    val scope: VarScope = VarScope.ENTITY,
    val access: VarAccess = VarAccess.READ_ONLY,
    val source: VarSource = VarSource.STATIC,
    /** 编辑器用的分组标识，不参与运算。 */
    val group: String = "",
    val description: String = "",
    /** 若该 Descriptor 为模板（代表一组同构属性），非空时展开为多个实例。 */
    val templateSlots: List<TemplateSlot> = emptyList(),
) {
    /**
     * An empty slot list means a single plain property; any slot makes it a template expanded into
     * instances.
     */
    val isTemplate: Boolean get() = templateSlots.isNotEmpty()
}
